/*
 * Holds one variant row parsed from an Ensembl BioMart result: the SNP ID, the strand flag and the
 * raw tab-separated line, on top of the allele, position and score fields inherited from Variant.
 */
package genetics.lib.resources.variants.info.ensembl;

import genetics.lib.resources.variants.data.Variant;

public class VariantEnsembl extends Variant {
    private String snpID;
    private boolean forward;
    private String line;

    public VariantEnsembl() {
        super(-1);
    }

    public String getID() {
        return snpID;
    }

    public void setID(String snpID) {
        this.snpID = snpID;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        // Returns the raw result line, so a warning that prints a variant shows the source row;
        // null if setLine was never called.
        return line;
    }
}
