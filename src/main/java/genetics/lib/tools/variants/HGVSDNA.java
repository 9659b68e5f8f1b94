package genetics.lib.tools.variants;

import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.variants.data.Variant;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

/**
 * Static methods for generating HGVS DNA definitions of variants and also to parse back positions and bases
 *
 */
public class HGVSDNA
{
    /**
     * Generate a variant description
     * 
     * @param var       to be described
     * @param position  position used in the description
     * @param reverse   get the variant name in the reverse strand perspective
     * @return cDNA description of the variant
     */
    public static String getVariantName(VariantGensearch var, int position, boolean reverse)
    {
        // Returns only the part after the start position, such as "A>G", "delA" or "_101delAT".
        // Callers put the "c."/"g." prefix and the position in front.
        return getVariantName(var.getReference(), var.getReality(), position, reverse);
    }

    /**
     * Generate a variant description
     * 
     * @param ref       reference DNA sequence
     * @param reality   reality DNA sequence
     * @param position  fixed position
     * @param reverse   get the variant name in the reverse strand perspective
     * @return variant name in HGVS
     */
    private static String getVariantName(String ref, String reality, int position, boolean reverse) 
    {
        String temp = "";
        if (reality.length() < ref.length()) 
        {
            // deletion
            if (ref.startsWith(reality)) ref = ref.substring(reality.length());
            // The strand is flipped only after the shared prefix is cut off, so only the deleted
            // bases are complemented.
            if (reverse) ref = Utils.reverseComplement(ref);
            // Example: ref "CAT", reality "C", position 100. Cutting "C" leaves "AT", which gives
            // "_101delAT". A single deleted base gives just "delA".
            if (ref.length() == 1) return "del" + ref;
            return "_" + (position + ref.length() - 1) + "del" + ref;
            
        } else if (reality.length() > ref.length()) 
        {
            // insertion
            if (reverse) temp = Utils.reverseComplement(reality.substring(ref.length()));
            else temp = reality.substring(ref.length());
            // Assumes reality starts with ref; everything past the ref length counts as inserted.
            // Example: ref "C", reality "CAG", position 100 gives "_101insAG".
            return "_" + (position + 1) + "ins" + temp;
            
        } else // check if only SNP or MNP
        {
            if (reverse) 
            {
                reality = Utils.reverseComplement(reality);
                ref = Utils.reverseComplement(ref);
            }

            // Multi-base substitutions of equal length become delins of the whole reality. Single
            // bases give "A>G". Two empty strings give an empty suffix.
            if (ref.length() > 1 && !reality.equals(ref)) return "_" + (position + (reality.length()) - 1) + "delins" + reality;
            else if (ref.isEmpty() && reality.isEmpty()) return "";
            else return ref + ">" + reality;
        }
    }
    
    /**
     * @param var           variant to extract description from     
     * @return Simple variant name in the form (delAB or insA)
     */
    public static String getSimpleVariantName(Variant var)
    {
        return getSimpleVariantName(var, false);
    }
    
    /**
     * 
     * @param var           variant to extract description from
     * @param inverse       if true use inverse complement  
     * @return Simple variant name in the form (delAB or insA)
     */
    public static String getSimpleVariantName(Variant var, boolean inverse)
    {
        String reality = var.getReality();
        String ref = var.getReference();
        // For an insertion with a non-empty ref, the ref length is cut from the front of reality
        // and ref is cleared. Example: ref "C", reality "CAG" becomes reality "AG" and ends as
        // "insAG".
        if (reality.length() > ref.length() && ref.length() > 0)
        {
            // cut common begin
            reality = reality.substring(ref.length());
            ref = "";
        }
        // A pure deletion needs reality to be a prefix of ref. Example: ref "CAT", reality "C"
        // gives "delAT".
        if (reality.length() < ref.length() && ref.startsWith(reality))
        {
            // deletion
            String deleted = ref.substring(reality.length());
            if (inverse) deleted = Utils.reverseComplement(deleted);
            return "del" + deleted;
        }

        // Complementing comes after the cut, so an insertion is reported as its inserted bases
        // only.
        if (inverse) 
        {
            reality = Utils.reverseComplement(reality);
            ref = Utils.reverseComplement(ref);
        }

        if (reality.length() > ref.length())
        {
            // insertion
            String temp = reality.substring(ref.length());
            return "ins" + temp;
        }

        // SNP
        if (ref.length() > 1)
        {
            // Any other case with a ref of two or more bases is reported as delins of the whole
            // reality. This includes unequal lengths that share no prefix.
            return "delins" + reality;
        }
        else if (ref.isEmpty())
        {
            // Reached only when ref is empty and reality is not longer, that is, both are empty.
            return "";
        }
        else
        {
            return ref + ">" + reality;
        }
    }
    
    
    /**
     * Get the HGVS genomic variant name g.12345del
     * @param var   variant
     * @return name of the variant
     */
    public static String getGenomicName(VariantGensearch var)
    {
        return getGenomicName(var.getReference(), var.getReality(), var.getPosition());
    }

    /**
     * Genrate a HGVS variant description starting with g.12345 for the given DNA sequences
     * @param ref       reference DNA sequence
     * @param reality   reality DNA sequence 
     * @param position  genomic position of the variant
     * @return description of the variant
     */
    public static String getGenomicName(String ref, String reality, int position)
    {
        // g. representing a genomic version
        position++; // make 1-based
        // The incoming position is 0-based, and the increment applies to both the prefix and the
        // range end. Example: position 99, ref "CAT", reality "C" gives "g.100_101delAT".
        return getGenomicPosition(position) + getVariantName(ref, reality, position, false);
    }
    
    /**
     * Genrate a HGVS genomic description starting with g.12345
     * @param position  position of the variant
     * @return description of the variant
     */
    public static String getGenomicPosition(int position)
    {
        // g. representing a genomic version
        return "g." + position;
    }
    
    /**
     * Generates the coding name based on exon number of the given gene
     * 
     * @param var           variant to be described
     * @param gene          gene of the variant
     * @param transcript    index of the transcript in the gene
     * @return cDNA HGVS ID of the form  c.-10_5ATAG>A 
     */
    public static String getCodingName(VariantGensearch var, Gene gene, int transcript)
    {
        // "-" means no gene, a position outside the gene span, or a transcript index out of range.
        // "ERROR" means the transcript is not protein coding.
        if (gene == null) return "-";
        
        // is in gene range
        if (gene.getStart() > var.getPosition() || gene.getStop() < var.getPosition() || gene.getTranscripts() <= transcript) return "-";
        
        int position = var.getPosition();
        Transcript trans = gene.getTranscript(transcript);
        if (trans.getType() != Transcript.Type.Protein) return "ERROR";
        
        // The intron branch below treats the first exon starting past the position as the next
        // exon. This expects exons in ascending genomic order on both strands.
        for (int i = 0; i < trans.getExons(); i++) 
        {
            Exon ex = trans.getExon(i);
            
            // first search in all coding exons
            if (ex.getStart() <= position && ex.getStop() >= position) 
            {
            	// coding
                if (ex.getCodingStart() <= position && ex.getCodingStop() >= position) 
                {
                    int codingPos = 0;
                    // reverse strand
                    if (trans.isReverse()) codingPos = ex.getCodingStop() - position;
                    else codingPos = position - ex.getCodingStart();
                    // This is the offset within the exon's coding part plus the exon's CDS offset,
                    // made 1-based. Example on the forward strand: codingStart 1000, cdsStart 0,
                    // position 1004 gives c.5.
                    codingPos = codingPos + ex.getCdsStart() + 1;
                    // deletion/insertion special case
                    if (var.isInsertion() && trans.isReverse()) codingPos--;
                    if (var.isDeletion() && trans.isReverse()) codingPos -= var.getReference().length() - var.getReality().length() - 1;
                    return "c." + codingPos + getVariantName(var, codingPos, trans.isReverse());
                }
                // check if it is an UTR
                if (ex.getUtr5Start() <= position && ex.getUtr5Stop() >= position) 
                {
                    // The 5' UTR is in an exon that also holds the coding start, so it is the
                    // plain distance to that start. Forward example: codingStart 1000, position
                    // 990 gives "c.-10".
                    if (ex.getCodingStart() >= 0) 
                    {
                        int utrPos = 0;
                        if (trans.isReverse()) utrPos = position - ex.getCodingStop();
                        else utrPos = ex.getCodingStart() - position;
                        return "c.-" + utrPos + getVariantName(var, utrPos, trans.isReverse());
                    }
                    // get the full length from the start to utr
                    int utrPos = ex.getStop() - position;
                    
                    // The walk follows the gene's strand toward the coding sequence. It adds this
                    // exon's part, then whole non-coding exons, then the leading non-coding part
                    // of the first coding exon. If no coding exon is reached, the UTR3 and intron
                    // checks below still run for this exon.
                    int direction = gene.isReverse() ? -1 : 1;
                    for (int loop = i + direction; loop < trans.getExons() && loop >= 0; loop = loop + direction) 
                    {
                        Exon temp = trans.getExon(loop);
                        // first coding is found 5' from the cDNA
                        if (temp.getCodingStart() >= 0) 
                        {
                            utrPos += temp.getCodingStart() - temp.getStart() + 1;
        
                            return "c.-" + utrPos + getVariantName(var, utrPos, trans.isReverse());
                        } else
                        {
                            utrPos += temp.getStop() - temp.getStart() + 1;
                        }
                    }
                    
                }
                if (ex.getUtr3Start() <= position && ex.getUtr3Stop() >= position) 
                {
                    // A 1-based distance from the UTR edge next to the stop codon. Forward
                    // example: utr3Start 2001, position 2003 gives "c.*3".
                    if (ex.getCodingStop() >= 0) 
                    {
                        int utrPos = 0;
                        if (trans.isReverse()) utrPos = ex.getUtr3Stop() - position + 1;
                        else utrPos = position - ex.getUtr3Start() + 1;
                        return "c.*" + utrPos + getVariantName(var, utrPos, trans.isReverse());
                    }
                    
                    // get the full length from the utr to end
                    int utrPos = position - ex.getStart();
        
                    // Walks away from the 3' end to the last coding exon. It adds whole non-coding
                    // exons and then that exon's bases past its coding stop.
                    int direction = gene.isReverse() ? 1 : -1;
                    for (int loop = i + direction; loop < trans.getExons() && loop >= 0; loop = loop + direction) 
                    {
                        Exon temp = trans.getExon(loop);
                        // last coding exon before the 3'UTR
                        if (temp.getCodingStop() >= 0) 
                        {
                            utrPos += temp.getStop() - temp.getCodingStop();
        
                            return "c.*" + utrPos + getVariantName(var, utrPos, trans.isReverse());
                        } 
                        else
                        {
                            utrPos += temp.getStop() - temp.getStart() + 1;
                        }
                    }
                }
            }
            
            // try to find the intron
            if (ex.getStart() > position || (ex.getStop() < position && i == trans.getExons() - 1)) 
            {

                // basePos is the nearest exon boundary and intronPos the distance from it. The
                // result is the boundary's coding name plus "+n" or "-n". The sign flips on the
                // reverse strand.
                int basePos = 0;
                int intronPos = 0;
                String dir = "+";
                // intron as this is behind in the end
                if (i == (trans.getExons() - 1) && ex.getStop() < position) 
                {
                    basePos = ex.getStop();
                    intronPos = position - ex.getStop();
                    if (trans.isReverse()) dir = "-";
                } 
                else if (i == 0) 
                {
                    basePos = ex.getStart();
                    if (!trans.isReverse()) dir = "-";
                    intronPos = ex.getStart() - position;
                }
                else
                {
                    // find the closest coding pos
                    if (ex.getStart() - position < position - trans.getExon(i - 1).getStop()) 
                    {
                        intronPos = ex.getStart() - position;
                        basePos = ex.getStart();
                        if (!trans.isReverse()) dir = "-";
                    } 
                    else
                    {
                        ex = trans.getExon(i - 1);
                        basePos = ex.getStop();
                        intronPos = position - ex.getStop();
                        if (trans.isReverse()) dir = "-";
                    }
                }
                
                // deletion special case
                if (trans.isReverse()) 
                {
                    if (var.isDeletion()) intronPos = intronPos - (var.getReference().length() - var.getReality().length() - 1);
                }
                
                // The boundary base is named by calling this method again with a VariantGensearch
                // at basePos. The variant's own suffix is then added.
                String temp = getCodingName(new VariantGensearch(basePos), gene, transcript);
                return temp + dir + intronPos + getVariantName(var, intronPos, trans.isReverse());
            }

        }
        // Fallback when no exon or intron branch returned: "c." plus the suffix at position 0.
        return "c." + getVariantName(var, 0, trans.isReverse());
    }

    /**
     * A HGVS global position
     * 
     * @param name  HGVS name to be parsed
     * @return position or -1 for invalid names
     */
    public static int parseGlobalHGVS(String name)
    {
        // g.313
        int start = name.indexOf('.');
        // Reads only the first run of digits after the first '.', so "g.100_102del" yields 100.
        while (start < name.length() && (name.charAt(start) < '0' || name.charAt(start) > '9'))
        {
            start++;
        }

        int end = start;
        while (end < name.length() && name.charAt(end) >= '0' && name.charAt(end) <= '9')
        {
            end++;
        }

        String number = name.substring(start, end);
        return Utils.parseInt(number, -1);
    }

    /**
     * @param name  name to be parsed
     * @param reverse if true the number is necessary negative to be substracted
     * @return the number of intron bases e.g. c.78+2C>T returns 2 +2 on the forward strand and -2 on reverse strand
     */
    public static int getIntroCoordinates(String name, boolean reverse)
    {
         // c.84+2T>C
        int index = name.indexOf("c.") + 2;
        // indexOf gives -1 when "c." is missing, which makes index 1, so this catches names
        // without "c.".
        if (index < 2) return 0;
        char temp = name.charAt(index);
        // Skips a UTR marker and a range of digits and '_' in front of the offset sign.
        if (temp == '-' || temp == '*') index++;
        while (index < name.length() && ((name.charAt(index) >= '0' && name.charAt(index) <= '9') || name.charAt(index) == '_'))
        {
            index++;
        }
        
        if (index >= name.length()) return 0;
        // Any other character after the position, such as a base letter, leaves dir 0, so exonic
        // names yield 0. Only the first offset is read: "c.84+2_84+5del" gives 2, and "c.-15-3A>G"
        // gives -3.
        int dir = 0;
        if (name.charAt(index) == '+') dir = 1;
        else if (name.charAt(index) == '-') dir = -1;
        String nameEnd = name.substring(index + 1);
        index = 0;
        while (index < nameEnd.length() && nameEnd.charAt(index) >= '0' && nameEnd.charAt(index) <= '9')
        {
            index++;
        }
        String number = nameEnd.substring(0, index);
        int value;
        try
        {
            value = Integer.parseInt(number);
            if (reverse) value = -value;
        }
        catch (NumberFormatException ex)
        {
            // A sign with no digits after it gives 0.
            return 0;
        }

        return value * dir;
    }

    /**
     * A HGVS transript dependent coordinate
     * 
     * @param name  HGVS name
     * @param transcript    of the HGVS name
     * @return  position or -1
     */
    private static int parseTranscriptHGVS(String name, Transcript transcript)
    {
        if (transcript == null) return -1;

        // c.513 (coding), c.85+3 (intron), c.-87 (5'UTR) or c.*87 (3'UTR)
        int start = name.indexOf('.');
        if (start + 1 >= name.length()) return -1;

        // 0 means coding, -1 means 5' UTR ("c.-") and 1 means 3' UTR ("c.*").
        int inCoding = 0;
        if (name.charAt(start + 1) == '-')
        {
            start++;
            inCoding = -1;
        }
        else if (name.charAt(start + 1) == '*')
        {
            start++;
            inCoding = 1;
        }

        while (start < name.length() && (name.charAt(start) < '0' || name.charAt(start) > '9'))
        {
            start++;
        }

        int end = start;
        while (end < name.length() && name.charAt(end) >= '0' && name.charAt(end) <= '9')
        {
            end++;
        }

        String number = name.substring(start, end);

        // Converts to a 0-based offset: "c.1", "c.-1" and "c.*1" all become 0.
        int pos = Utils.parseInt(number, -1) - 1;
        if (inCoding == 0)
        {
            // search along the exons
            if (pos >= 0)
            {
                for (int i = 0; i < transcript.getExons(); i++)
                {
                    Exon exon = transcript.getExon(i);
                    // Finds the exon whose CDS range holds the offset and maps it to genomic
                    // coordinates, then adds the intron offset. Forward example: cdsStart 0,
                    // codingStart 1000, "c.5" gives 1004.
                    if (exon.getCdsStop() >= pos && exon.getCdsStart() <= pos)
                    {
                        pos = pos - exon.getCdsStart();
                        if (transcript.isReverse()) return exon.getCodingStop() - pos + getIntroCoordinates(name, true);
                        else return exon.getCodingStart() + pos + getIntroCoordinates(name, false);
                    }
                }
            }
        }
        else if (inCoding == 1) // 3'UTR
        {
            // search from 3' end
            int i = transcript.isReverse() ? 0 : transcript.getExons() - 1;
            int dir = transcript.isReverse() ? 1 : -1;
            while (i < transcript.getExons() && i >= 0)
            {
                Exon exon = transcript.getExon(i);
                if (exon.getUtr3Stop() <= -1)
                {
                    break;
                }
                i += dir;
            }
            i -= dir;
            while (i < transcript.getExons() && i >= 0)
            {
                Exon exon = transcript.getExon(i);
                // Uses up each exon's UTR length going toward the 3' end. Example: lengths 10 and
                // 50 with "c.*15" (offset 14) land at offset 4 in the second exon.
                int utrLength = Math.abs(exon.getUtr3Stop() - exon.getUtr3Start()) + 1;
                if (pos < utrLength) 
                {
                    if (transcript.isReverse()) return exon.getUtr3Stop() - pos + getIntroCoordinates(name, true);
                    else return exon.getUtr3Start() + pos + getIntroCoordinates(name, false);
                }
                pos = pos - utrLength;
                i -= dir;
            }
        }
        else if (inCoding == -1) // 5'UTR
        {
            // search from 5' start
            int i = transcript.isReverse() ? transcript.getExons() - 1 : 0;
            int dir = transcript.isReverse() ? -1 : 1;
            while (i < transcript.getExons() && i >= 0)
            {
                Exon exon = transcript.getExon(i);
                if (exon.getUtr5Stop() <= -1) break;
                i += dir;
            }
            i -= dir;
            while (i < transcript.getExons() && i >= 0)
            {
                Exon exon = transcript.getExon(i);
                int utrLength = Math.abs(exon.getUtr5Stop() - exon.getUtr5Start()) + 1;
                if (pos < utrLength) 
                {
                    // Counts from the UTR edge next to the start codon, so on the forward strand
                    // "c.-1" maps to utr5Stop.
                    if (transcript.isReverse()) return exon.getUtr5Start() + pos + getIntroCoordinates(name, true);
                    else return exon.getUtr5Stop() - pos + getIntroCoordinates(name, false);
                }
                pos = pos - utrLength;
                i -= dir;
            }
        }
        // The offset is past every matching exon, or the number could not be read.
        return -1;
    }
    
    /**
     * Get the HGVS coordinate 
     * @param name  name to be parsed
     * @param transcript transcript used for parsing the positions
     * @return position or -1 on error
     */
    public static int parseHGVS(String name, Transcript transcript)
    {
        int point = name.indexOf(".");
        // Needs a letter before the first '.'. Only "g." and "c." are parsed; "p." and any other
        // prefix give -1.
        if (point <= 0) return -1;

        // no protein coordinate
        if (name.charAt(point - 1) == 'g') return parseGlobalHGVS(name);
        else if (name.charAt(point - 1) == 'c') return parseTranscriptHGVS(name, transcript);
        return -1;
    }    
    
    /**
     * @param name    of the HGVS c. name
     * @return reference bases
     */
    public static String getReference(String name)
    {
        // deletion/insertion
        if (name.contains("delins")) 
        {
            // "delins" is tested before "ins" and "del" because it contains both. Example:
            // "c.10_12delinsAT" becomes "c.10_12>AT" and yields "NN".
            name = name.replaceAll("delins", ">");
            
            int index = name.lastIndexOf('>');
            // one N per base after the marker
            int nCount = name.length() - index - 1;
            StringBuilder builder = new StringBuilder(nCount);
            for (int i = 0; i < nCount; i++) builder.append("N");
            return builder.toString();
        }
        else if (name.contains("ins")) return "";
        else if (name.contains("del")) return name.substring(name.indexOf("del") + 3);
        else if (name.contains("dup")) return "";
        else if (name.contains("inv")) return "";
        else
        {
            // find the first character that is a letter
            int start = name.indexOf('.');
            // Example: "c.76A>C" skips to the first letter, giving "A>C" and then reference "A". A
            // "del" name returns the text after "del", so "c.10del" gives "".
            if (start >= 0) 
            {
                start++;
                while (start < name.length() && !Character.isLetter(name.charAt(start))) start++;
                name = name.substring(start);
            }
            int middle = name.indexOf('>');
            if (middle >= 0) return name.substring(0, middle);
            else return name;
        }
    }
    
    /**
     * @param name  of the HGVS c. name
     * @return reality bases
     */
    public static String getReality(String name)
    {
        // The '>' split comes first, so substitutions and delins are handled before the del/ins
        // checks. Example: "c.10_12delinsAT" gives "AT" and "c.76A>C" gives "C".
        if (name.contains("delins")) name = name.replaceAll("delins", ">");
        int middle = name.indexOf('>');
        if (middle >= 0) return name.substring(middle + 1);
        else if (name.contains("del")) return "";
        else if (name.contains("ins")) return name.substring(name.indexOf("ins") + 3);
        else if (name.contains("dup")) return "";
        else if (name.contains("inv")) return "";
        else return name;
    }
}
