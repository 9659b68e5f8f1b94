/*
 * Plain holder for an alignment's CIGAR, reference start, mismatch and indel counts, and clipped
 * lengths.
 */
package genetics.lib.algos.alignment;

public class SimpleAlignment {
    public int refStart;

    public String cigar;

    public int misMatches;
    public int indels;

    public int skippedLeft;
    public int skippedRight;
}
