package genetics.lib.tools.variants;

import genetics.lib.data.genes.Gene;

/**
 * Effect of a variant on one gene. Instances sort by the numeric code of their type, smallest
 * first. isConsequenceMorePrecise treats a smaller code as more precise.
 */
public class Consequence implements Comparable<Consequence>
{
    private final Gene gene;
    private VariantTools.ConsequenceType type;
    private String baseTriple;
    private String variantTriple;
    private boolean onRoITranscript;
    /**
     * Stays 0 until setExon is called.
     */
    private int exon = 0;

    public Consequence(VariantTools.ConsequenceType type, Gene gene)
    {
        this.type = type;
        this.gene = gene;
    }

    /**
     * @return the type
     */
    public VariantTools.ConsequenceType getType()
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(VariantTools.ConsequenceType type)
    {
        this.type = type;
    }

    /**
     * @return the base triple
     */
    public String getBaseCodon()
    {
        return baseTriple;
    }

    /**
     * @param baseTriple the baseTriple to set
     */
    public void setBaseTriple(String baseTriple)
    {
        this.baseTriple = baseTriple;
    }

    /**
     * @return the variant triple
     */
    public String getVariantCodon()
    {
        return variantTriple;
    }

    /**
     * @param variantTriple the variantTriple to set
     */
    public void setVariantTriple(String variantTriple)
    {
        this.variantTriple = variantTriple;
    }

    /**
     * @param onRoITranscript whether the consequence is on a RoI transcript
     */
    public void setOnRoiTranscript(boolean onRoITranscript)
    {
        this.onRoITranscript = onRoITranscript;
    }

    /**
     * @return whether the consequence is on a RoI transcript
     */
    public boolean isOnRoITranscript()
    {
        return onRoITranscript;
    }

    /**
     * @return the affected gene
     */
    public Gene getAffectedGene()
    {
        return gene;
    }

    /**
     * @return the exon number for which the consequence is annotated 
     */
    public int getExon()
    {
        return exon;
    }

    /**
     * @param exon exon number
     */
    public void setExon(int exon)
    {
        this.exon = exon;
    }

    @Override
    public String toString()
    {
        return getType().getName();
    }

    @Override
    public int compareTo(Consequence other)
    {
        // Compares only the type code. Gene, codons, exon and transcript flag are ignored, so
        // different consequences of the same type compare as 0.
        return type.type - other.type.type;
    }

    public static int getConsequenceType(Consequence cons)
    {
        // A null consequence and a null type both map to NO_CONSEQUENCE's code, so callers can
        // compare codes without checking for null.
        if (cons == null) return VariantTools.ConsequenceType.NO_CONSEQUENCE.type;
    	if (cons.getType() == null) return VariantTools.ConsequenceType.NO_CONSEQUENCE.type;
    	return cons.getType().type;
    }

    /**
     * Returns if the provided consequence is more precise than this instance
     * 
     * @param other     other consequence
     * @return  true if the other consequence is more precise  
     */
    public boolean isConsequenceMorePrecise(Consequence other)
    {
        if (other == null) return false;
    	// A null other, or an other whose code is 0 or below, is never more precise.
    	if (other.getType().type <= 0) return false;
        // When this code is 0 or below and the other code is positive, the types always differ, so
        // the other always wins.
        if (this.getType().type <= 0) return this.getType() != other.getType();
        // an in-frame indel is not replaced by a frameshift
        if (other.getType() == VariantTools.ConsequenceType.FRAMESHIFT && 
            (this.getType() == VariantTools.ConsequenceType.INFRAME_DELETION || 
             this.getType() == VariantTools.ConsequenceType.INFRAME_INSERTION)) return false;
        else if (this.getType() == VariantTools.ConsequenceType.FRAMESHIFT && 
                (other.getType() == VariantTools.ConsequenceType.INFRAME_DELETION || 
                 other.getType() == VariantTools.ConsequenceType.INFRAME_INSERTION)) return this.getType() != other.getType();

        // if it is more precise, the id is smaller
        else if (other.getType().type < this.getType().type) return this.getType() != other.getType();
        // An equal or larger code keeps this consequence.
        return false;
    }

}
