/*
 * One variant from the source file together with the read counts measured for it in an alignment,
 * plus its classification. Verifier sets the variant and chromosome when it loads the file. It
 * sets the supporting reads, the coverage and the checked alignment when it measures the variant.
 * getStatus derives the outcome from these fields, and each Status constant carries the label and
 * row colour the table uses.
 */
package genetics.apps.framework.gui.tools.variants.verifier;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class VerifiedVariant {
    private VariantGensearch variant;
    private Chromosome chromosome;
    private int supportingReads;
    /**
     * -1 marks a variant that was never measured, and it lands in the NoCoverage branch of
     * getStatus.
     */
    private int coverage = -1;
    /**
     * The alignments in which this variant was measured. It is empty until setChecked is called,
     * and an empty list is what isChecked reports as unchecked.
     */
    private final List<ReferenceAlignment> checkedAlignments;

    public static enum Status {
        Same("Found", Colors.LIGHT_GREEN),
        Zygosity("Wrong zygosity", Colors.ORANGE),
        NoCoverage("No coverage", Color.lightGray),
        NotPresent("Not found", Colors.LIGHT_RED),
        Invalid("Error", Colors.LIGHT_BLUE);

        private final String name;
        private final Color color;

        private Status(String name, final Color color) {
            this.name = name;
            this.color = color;
        }

        @Override
        public String toString() {
            return name;
        }

        public Color getColor() {
            return color;
        }
    }

    public VerifiedVariant() {
        checkedAlignments = new ArrayList<>();
    }

    public VariantGensearch getVariant() {
        return variant;
    }

    public void setVariant(VariantGensearch variant) {
        this.variant = variant;
    }

    public int getSupportingReads() {
        return supportingReads;
    }

    public void setSupportingReads(int supportingReads) {
        this.supportingReads = supportingReads;
    }

    public int getCoverage() {
        return coverage;
    }

    public void setCoverage(int coverage) {
        this.coverage = coverage;
    }

    public boolean isChecked() {
        return checkedAlignments.size() > 0;
    }

    public void setChecked(ReferenceAlignment aligment) {
        checkedAlignments.add(aligment);
    }

    /**
     * Returns the first checked alignment. On an unchecked variant the empty list throws
     * IndexOutOfBoundsException, so callers test isChecked first, as the popup does.
     */
    public ReferenceAlignment getAlignment() {
        return checkedAlignments.get(0);
    }

    public Chromosome getChromosome() {
        return chromosome;
    }

    public void setChromosome(Chromosome chromosome) {
        this.chromosome = chromosome;
    }

    public boolean hasBeenFound() {
        return supportingReads > 0;
    }

    /**
     * Coverage of 5 or less is checked first and gives NoCoverage whatever the read counts are.
     * Above that, with coverage 40: 38 supporting reads and a file frequency of 0.9 give Same; 20
     * reads and 0.9 give Zygosity; 0 reads on a checked variant give NotPresent. A variant with no
     * supporting reads that was never checked is Invalid.
     */
    public Status getStatus() {
        if (coverage <= 5) {
            return Status.NoCoverage;
        }
        if (hasBeenFound()) {
            if (isSameHomozygosity()) {
                return Status.Same;
            } else {
                return Status.Zygosity;
            }
        } else if (isChecked()) {
            if (coverage > 0) {
                return Status.NotPresent;
            } else {
                return Status.NoCoverage;
            }
        }
        return Status.Invalid;
    }

    public boolean isSameHomozygosity() {
        // Both frequencies at or above 75% or both between 20% and 75% count as the same zygosity
        double foundPerc = ((double) supportingReads) / coverage;
        if (foundPerc >= 0.75 && variant.getFrequency() >= 0.75) {
            return true;
        } else if (foundPerc < 0.75 && foundPerc > 0.2 && variant.getFrequency() < 0.75 && variant.getFrequency() > 0.2) {
            return true;
        }
        return false;
    }

}
