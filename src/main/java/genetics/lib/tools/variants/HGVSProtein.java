package genetics.lib.tools.variants;

import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.resources.variants.data.VariantGensearch;

/**
 * HGVS amino-acid nomenclature  e.g. p.G1
 *
 */
public class HGVSProtein
{
    
    /**
     * Returns "" outside the coding part of an exon and "p.?" for a splice-site consequence. When
     * the amino acid is unchanged it returns "p.(" + ref + codon + "=)".
     */
    public static String getName(Reference reference, Transcript transcript, String chromosome, VariantGensearch variant)
    {
        int position = variant.getPosition();
        for (int i = 0; i < transcript.getExons(); i++)
        {
            Exon exon = transcript.getExon(i);
            if (exon.isPointInside(position)) 
            {
                if (exon.getCodingStart() > position || position > exon.getCodingStop()) return "";
                
                Consequence consequence = VariantTools.getConsequence(reference, transcript, chromosome, variant);
                if (consequence.getType() == VariantTools.ConsequenceType.SPLICE_SITE) return "p.?";
                
                int codingPos;
                if (transcript.isReverse()) codingPos = exon.getCodingStop() - position;
                else codingPos = position - exon.getCodingStart();
                
                codingPos += exon.getCdsStart();
                // Unlike getCodingName, the offset here is 0-based, so bases 0-2 are codon 1 and
                // offset 7 is codon 3.
                int codonIndex = (codingPos / 3) + 1; // 1-based
                
                // indel with empty base pair positions
                if (variant.getReality().isEmpty() && variant.getReference().isEmpty()) return "p." + codonIndex;
                
                String refCodon = getCodonName(consequence.getBaseCodon());
                String readCodon;
    
                // Indels need the shifted sequence to name the new codon, and frameshifts to find
                // the new stop, so they are named from the mutated coding DNA.
                if (consequence.getType() == VariantTools.ConsequenceType.FRAMESHIFT || consequence.getType() == VariantTools.ConsequenceType.INFRAME_DELETION || consequence.getType() == VariantTools.ConsequenceType.INFRAME_INSERTION) 
                {
                    readCodon = getFrameshiftName(reference, transcript, variant, consequence, codingPos);
                }
                else
                {
                    readCodon = getCodonName(consequence.getVariantCodon());
                }
                if (readCodon.equals(refCodon)) return "p.(" + refCodon + codonIndex + "=)";
                else return "p." + refCodon + codonIndex + readCodon;
            }
        }

        // not on protein coding part
        return "";
    }

    private static String getFrameshiftName(Reference reference, Transcript transcript, VariantGensearch variant,
            Consequence consequence, int codingPos)
    {
        // look for the first difference in the codon and output
        String readCodon = "";
        
        // create a new background sequence with the variant applied
        StringBuilder dna = new StringBuilder(ProteinTools.getEncodingDNA(reference, transcript));
        // An insertion inserts the reality bases beyond the shared reference bases after them.
        // Otherwise the ref length minus one bases are removed, so ref "CAT" removes two.
        if (variant.getReality().length() > variant.getReference().length()) dna.insert(codingPos + variant.getReference().length(), variant.getReality().substring(variant.getReference().length()));
        else dna.delete(codingPos, codingPos + variant.getReference().length() - 1);
        
        // The new codon is named only when more than three bases follow codingPos.
        if (codingPos + 3 < dna.length()) 
        {
            String codon = dna.substring(codingPos - codingPos % 3, codingPos - codingPos % 3 + 3);
            readCodon += getCodonName(codon);
        }
        if (consequence.getType() != VariantTools.ConsequenceType.FRAMESHIFT) return readCodon;
        
        String protein = ProteinTools.convertDNAToProtein(dna.toString());
        // search for the stop codon
        int proteinIndex = codingPos / 3;
        int i = 0;
        while (proteinIndex + i < protein.length() && protein.charAt(proteinIndex + i) != '*') i++;
        if (proteinIndex + i >= protein.length()) readCodon += "fs*?";
        else readCodon += "fs*" + (i + 1);
        
        return readCodon;
    }

    private static String getCodonName(String codon)
    {
        int id = ProteinTools.getCodonId(codon);
        
        // special stop case
        if (id == ProteinTools.STOP_CODON) return "*";
        return ProteinTools.getCodonShort(id);
    }

}
