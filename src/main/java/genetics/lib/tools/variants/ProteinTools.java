/*
 * Builds protein sequences from a reference genome and a transcript, and labels amino acids for
 * display. Integer ids for the 20 amino acids, the stop codon, UNKNOWN and EMPTY drive switch
 * lookups for full names, one- and three-letter codes and a chemical class, and that class maps to
 * a colour and a label. getProtein chains getEncodingDNA, which joins each exon's coding bases in
 * transcript order, with convertDNAToProtein, which reads the result three bases at a time through
 * getCodonId. getCodingCodon instead returns the one codon that covers a genomic position, joining
 * bases from two exons when the codon is split.
 */
package genetics.lib.tools.variants;

import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.tools.Utils;

import java.awt.Color;

public class ProteinTools {
    /**
     * Amino-acid ids: UNKNOWN is a codon that could not be read (wrong length, a dash or no table
     * match), 1 to 21 are residues with STOP_CODON at 19, and EMPTY (100) marks missing text.
     */
    public static final int UNKNOWN = 0;
    public static final int PHENYLALANINE = 1;
    public static final int LEUCINE = 2;
    public static final int PROLINE = 3;
    public static final int SERINE = 4;
    public static final int VALINE = 5;
    public static final int THREONINE = 6;
    public static final int ALANINE = 7;
    public static final int ASPARTIC = 8;
    public static final int GLYCINE = 9;
    public static final int GLUTAMIC = 10;
    public static final int ISOLEUCINE = 11;
    public static final int METHIONINE = 12;
    public static final int ASPARAGINE = 13;
    public static final int LYSINE = 14;
    public static final int ARGININE = 15;
    public static final int HISTIDINE = 16;
    public static final int GLUTAMINE = 17;
    public static final int TYROSINE = 18;
    public static final int STOP_CODON = 19;
    public static final int CYSTEINE = 20;
    public static final int TRYPTOPHAN = 21;
    public static final int EMPTY = 100;

    /**
     * Chemical classes returned by getCodonType; its -1 result for UNKNOWN and EMPTY falls outside
     * this range and takes the fallback of the colour and name lookups.
     */
    public static final int NON_POLAR = 0;
    public static final int POLAR = 1;
    public static final int BASIC = 2;    // +
    public static final int ACIDIC = 3;   // -
    public static final int STOP = 4;

    /**
     * Scans exons in index order and uses the first one whose coding range holds pos, then works
     * out where pos sits within its codon so the codon's start and end can be found.
     */
    public static String getCodingCodon(Reference ref, Transcript transcript, int pos) {
        for(int exonIndex = 0; exonIndex < transcript.getExons(); exonIndex++) {
            Exon exon = transcript.getExon(exonIndex);
            if(exon.getCodingStart() <= pos && exon.getCodingStop() >= pos) {
                int exonCodingPosition = pos - exon.getCodingStart();
                int proteinBasePosition = exon.getCdsStart() + exonCodingPosition;
                // The remainder is the offset inside the codon, counted from the exon's CDS start
                // plus the distance into the exon: for example 7 + 5 = 12 gives 0, the first base
                // of a codon, so the codon spans pos to pos+2.
                int codonPosition = proteinBasePosition % 3;

                // The whole codon lies inside this exon's coding range, so one reference read is
                // enough.
                if(exon.getCodingStart() <= pos-codonPosition && exon.getCodingStop() >= (pos+(2-codonPosition))) {
                    return ref.getRandomSequence(pos-codonPosition, pos+(2-codonPosition));
                }
                // Codon starts in the previous exon
                else if(exon.getCodingStart() > pos-codonPosition) {
                    // First the bases of the codon that fall in this exon, from its coding start
                    // up to the codon's last base.
                    String codon = ref.getRandomSequence(exon.getCodingStart(), pos+(2-codonPosition));

                    Exon last = transcript.getExon(exonIndex-1);
                    // The codon has codonPosition - exonCodingPosition bases in the previous exon;
                    // with offset 2 and pos at the exon's coding start that is 2 bases ending at
                    // that exon's coding stop, put in front to keep genomic order.
                    codon = ref.getRandomSequence(last.getCodingStop()-(codonPosition-(pos - exon.getCodingStart())),
                            last.getCodingStop()) + codon;
                    return codon;
                }
                // Codon continues into the next exon
                else {
                    // Bases from the codon start to the end of this exon's coding range; the rest
                    // are taken from the start of the next exon's coding range.
                    String codon = ref.getRandomSequence(pos-codonPosition, exon.getCodingStop());
                    Exon next = transcript.getExon(exonIndex+1);
                    codon += ref.getRandomSequence(next.getCodingStart(),
                            next.getCodingStart() + (2-exonCodingPosition) - (exon.getCodingStop() - pos));
                    return codon;
                }
            }
        }
        // pos lies in no exon's coding range; getCodonId turns this empty string into EMPTY.
        return "";
    }

    /**
     * UNKNOWN has no case here and returns "ERROR", while EMPTY is the one shown as "Unknown".
     */
    public static String getCodonName(int codon) {
        switch(codon) {
            case PHENYLALANINE: return "Phenylalanine";
            case LEUCINE: return "Leucine";
            case PROLINE: return "Proline";
            case SERINE: return "Serine";
            case VALINE: return "Valine";
            case THREONINE: return "Threonine";
            case ALANINE: return "Alanine";
            case ASPARTIC: return "Aspartic";
            case GLYCINE: return "Glycine";
            case GLUTAMIC: return "Glutamic";
            case ISOLEUCINE: return "Isoleucine";
            case METHIONINE: return "Methionine";
            case ASPARAGINE: return "Asparagine";
            case LYSINE: return "Lysine";
            case ARGININE: return "Arginine";
            case HISTIDINE: return "Histidine";
            case GLUTAMINE: return "Glutamine";
            case TYROSINE: return "Tyrosine";
            case CYSTEINE: return "Cysteine";
            case TRYPTOPHAN: return "Tryptophan";
            case STOP_CODON: return "Stop";
            case EMPTY: return "Unknown";
        }
        return "ERROR";
    }

    /**
     * UNKNOWN and -1 give "?", the same mark convertDNAToProtein adds for a leftover partial
     * codon.
     */
    public static String getCodonVeryShort(int codon) {
        switch(codon) {
            case PHENYLALANINE: return "F";
            case LEUCINE: return "L";
            case PROLINE: return "P";
            case SERINE: return "S";
            case VALINE: return "V";
            case THREONINE: return "T";
            case ALANINE: return "A";
            case ASPARTIC: return "D";
            case GLYCINE: return "G";
            case GLUTAMIC: return "E";
            case ISOLEUCINE: return "I";
            case METHIONINE: return "M";
            case ASPARAGINE: return "N";
            case LYSINE: return "K";
            case ARGININE: return "R";
            case HISTIDINE: return "H";
            case GLUTAMINE: return "Q";
            case TYROSINE: return "Y";
            case CYSTEINE: return "C";
            case TRYPTOPHAN: return "W";
            case STOP_CODON: return "*";
            case EMPTY: return "-";
        }
        return "?";
    }

    /**
     * Stop is written "Ter"; UNKNOWN and any other unlisted id give "ERROR".
     */
    public static String getCodonShort(int codon) {
        switch(codon) {
            case PHENYLALANINE: return "Phe";
            case LEUCINE: return "Leu";
            case PROLINE: return "Pro";
            case SERINE: return "Ser";
            case VALINE: return "Val";
            case THREONINE: return "Thr";
            case ALANINE: return "Ala";
            case ASPARTIC: return "Asp";
            case GLYCINE: return "Gly";
            case GLUTAMIC: return "Glu";
            case ISOLEUCINE: return "Ile";
            case METHIONINE: return "Met";
            case ASPARAGINE: return "Asn";
            case LYSINE: return "Lys";
            case ARGININE: return "Arg";
            case HISTIDINE: return "His";
            case GLUTAMINE: return "Gln";
            case TYROSINE: return "Tyr";
            case CYSTEINE: return "Cys";
            case TRYPTOPHAN: return "Trp";
            case STOP_CODON: return "Ter";
            case EMPTY: return "-";
        }
        return "ERROR";
    }

    /**
     * Any value outside the five classes, including the -1 from getCodonType, is drawn in red.
     */
    public static Color getCodonTypeColor(int type) {
        switch(type) {
            case NON_POLAR: return new Color(0xff7400);
            case POLAR: return new Color(0x86bc11);
            case ACIDIC: return new Color(0xff0084);
            case BASIC: return new Color(0x4096EE);
            case STOP: return new Color(0x36393D);
        }
        return Color.red;
    }

    public static String getCodonTypeName(int type) {
        switch(type) {
            case NON_POLAR: return "Non polar";
            case POLAR: return "Polar";
            case ACIDIC: return "Acidic";
            case BASIC: return "Basic";
            case STOP: return "Stop codon";
        }
        return "Unknown";
    }

    /**
     * Maps an amino-acid id to its chemical class; UNKNOWN, EMPTY and unlisted ids return -1.
     */
    public static int getCodonType(int codon) {
        switch(codon) {
            case PHENYLALANINE: return NON_POLAR;
            case LEUCINE: return NON_POLAR;
            case PROLINE: return NON_POLAR;
            case SERINE: return POLAR;
            case VALINE: return NON_POLAR;
            case THREONINE: return POLAR;
            case ALANINE: return NON_POLAR;
            case ASPARTIC: return ACIDIC;
            case GLYCINE: return NON_POLAR;
            case GLUTAMIC: return ACIDIC;
            case ISOLEUCINE: return NON_POLAR;
            case METHIONINE: return NON_POLAR;
            case ASPARAGINE: return POLAR;
            case LYSINE: return BASIC;
            case ARGININE: return BASIC;
            case HISTIDINE: return BASIC;
            case GLUTAMINE: return POLAR;
            case TYROSINE: return POLAR;
            case STOP_CODON: return STOP;
            case CYSTEINE: return POLAR;
            case TRYPTOPHAN: return NON_POLAR;
        }
        return -1;
    }

    /**
     * Case-insensitive substring test, so "MT" and "chrMT" match, and so does any name with "mt"
     * anywhere in it.
     */
    public static boolean isChromosomeMT(String chromosome) {
        return chromosome.toLowerCase().contains("mt");
    }
    /**
     * Chooses the mitochondrial table for MT chromosome names and the standard table otherwise.
     */
    public static int getCodonId(String codon, String chromosome) {
        if(isChromosomeMT(chromosome)) {
            return getCodonIdMT(codon);
        }
        return getCodonId(codon);
    }
    /**
     * These overrides must run before getCodonId, which maps ATA to isoleucine and TGA to stop.
     * Only AGA and AGG become stop.
     */
    public static int getCodonIdMT(String codon) {
        if(codon.equals("AGA") || codon.equals("AGG"))
            return STOP_CODON;
        if(codon.equals("ATA"))
            return METHIONINE;
        if(codon.equals("TGA"))
            return TRYPTOPHAN;
        // Any codon not caught above uses the standard table, so ATG stays methionine while AGA
        // and AGG never reach its arginine case.
        return getCodonId(codon);
    }
    public static int getCodonId(String codon) {
        // Missing text (null, empty or holding a space) is EMPTY, kept apart from text that is
        // present but unreadable.
        if(codon == null || codon.isEmpty() || codon.contains(" "))
            return EMPTY;
        // Also catches gap dashes, so "A-G" gives UNKNOWN rather than a residue.
        if(codon.length() != 3 || codon.contains("-")) return UNKNOWN;

        // Serine & Phenylalanine
        if(codon.startsWith("TC"))
            return SERINE;
        if(codon.equals("TTT") || codon.equals("TTC"))
            return PHENYLALANINE;

        // Leucine
        if(codon.equals("TTA") || codon.equals("TTG"))
            return LEUCINE;

        // Tyrosine & Stop codon
        if(codon.equals("TAT") || codon.equals("TAC"))
            return TYROSINE;
        if(codon.equals("TAA") || codon.equals("TAG"))
            return STOP_CODON;

        // Cysteine, Stop codon & Tryptophan
        if(codon.equals("TGT") || codon.equals("TGC"))
            return CYSTEINE;
        // Stop under the standard table; getCodonIdMT has already returned tryptophan for this
        // codon on MT chromosomes.
        if(codon.equals("TGA"))
            return STOP_CODON;
        if(codon.equals("TGG"))
            return TRYPTOPHAN;

        // Leucine
        if(codon.startsWith("CT"))
            return LEUCINE;

        // Proline
        if(codon.startsWith("CC"))
            return PROLINE;

        // Arginine
        if(codon.startsWith("CG"))
            return ARGININE;

        // His & Gln
        if(codon.equals("CAT") || codon.equals("CAC"))
            return HISTIDINE;
        if(codon.equals("CAA") || codon.equals("CAG"))
            return GLUTAMINE;

        // Threonine
        if(codon.startsWith("AC"))
            return THREONINE;

        // Isoleucine & Methionine
        if(codon.startsWith("AT")) {
            // Inside the AT prefix only a final G gives methionine; ATA, ATT, ATC and any other
            // third character give isoleucine.
            if(codon.endsWith("G"))
                return METHIONINE;
            return ISOLEUCINE;
        }

        // Asn & Lys
        if(codon.equals("AAT") || codon.equals("AAC"))
            return ASPARAGINE;
        if(codon.equals("AAA") || codon.equals("AAG"))
            return LYSINE;

        // Serine
        if(codon.equals("AGT") || codon.equals("AGC"))
            return SERINE;

        // Arginine
        if(codon.equals("AGA") || codon.equals("AGG"))
            return ARGININE;

        // Valine
        if(codon.startsWith("GT"))
            return VALINE;

        // Alanine
        if(codon.startsWith("GC"))
            return ALANINE;

        // Aspartic and Glutamic
        if(codon.equals("GAT") || codon.equals("GAC"))
            return ASPARTIC;
        if(codon.equals("GAG") || codon.equals("GAA"))
            return GLUTAMIC;

        // Glycine
        if(codon.startsWith("GG"))
            return GLYCINE;

        // Reached by lowercase text, since every test is case-sensitive, and by unmatched letters;
        // prefix tests ignore the third base, so "TCN" gives SERINE while "TAN" ends here.
        return UNKNOWN;
    }

    /**
     * Joins the coding bases of every exon with a coding start of 0 or more into one string in
     * transcript order.
     */
    public static String getEncodingDNA(Reference reference, Transcript transcript) {
        String dna = "";
        for(int i=0; i < transcript.getExons(); i++) {
            // For a reverse transcript the exons are read last to first and each piece is
            // reverse-complemented, so joining them follows the transcript direction.
            Exon exon = transcript.getExon(transcript.isReverse() ? transcript.getExons()-i-1 : i);

            // Skip non-coding exons
            if(exon.getCodingStart() < 0)
                continue;

            // The end passed is one past the coding stop, unlike the codon end getCodingCodon
            // passes.
            String temp = reference.getRandomSequence(exon.getCodingStart(), exon.getCodingStop()+1);
            if(transcript.isReverse())
                temp = Utils.reverseComplement(temp);
            dna += temp;
        }
        return dna;
    }

    /**
     * Translates with the standard table only, even for mitochondrial DNA; stop codons add "*"
     * without ending the translation.
     */
    public static String convertDNAToProtein(String dna) {
        StringBuilder protein = new StringBuilder();
        // Only whole codons are read: for a length of 10, i takes 0, 3 and 6.
        for(int i=0; i+3<=dna.length(); i+=3) {
            int id = getCodonId(dna.substring(i, i+3));
            protein.append(getCodonVeryShort(id));
        }
        // With a length of 10 the result is three residues plus "?"; an empty string gives an
        // empty protein.
        if(dna.length() % 3 != 0)
            protein.append("?");
        return protein.toString();
    }

    /**
     * Uses the standard codon table throughout, whatever chromosome the transcript lies on.
     */
    public static String getProtein(Reference reference, Transcript transcript) {
        String dna = getEncodingDNA(reference, transcript);
        return convertDNAToProtein(dna);
    }
}
