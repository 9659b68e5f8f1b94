/*
 * Keeps reads by the base they carry at a variant's position. A read that covers the position and
 * shows the first character of the variant's reality passes. invertFilter flips that test so that
 * only covering reads showing a different base pass.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.HGVSDNA;

public class VariantSequenceFilter implements Filter{

    private final VariantGensearch variant;
    private final int offset;
    private boolean inverted;

    public VariantSequenceFilter(VariantGensearch variant, int offset) {
        inverted = false;
        this.variant = variant;
        this.offset = offset;
    }

    @Override
    public boolean isValid(AlignedRead read) {

        // The read's start and stop are shifted by offset before the range check. Reads outside
        // the half-open range from start+offset up to stop+offset return false whether or not the
        // filter is inverted.
        if (variant.getPosition() >= read.getStart() + offset && variant.getPosition() < read.getStop() + offset)
        {
            // Example: position 150, start 100 and offset 10 give index 40 into the aligned
            // sequence.
            int readPos = variant.getPosition() - read.getStart() - offset;

            if (read.getAlignedSequenceArray()[readPos] == variant.getReality().charAt(0)) {
                return !inverted;
            }
            else {
                return inverted;
            }

        }
        else {
            return false;
        }
    }

    public void invertFilter() {
        inverted = !inverted;
    }

    @Override
    public String getName() {
        return "Variant filter";
    }

    @Override
    public String getConfigName() {
        return "Variant filter";
    }

    @Override
    public void setConfigOption(String s) throws Exception {
    }

    @Override
    public String getConfigOption() {
        return null;
    }

    @Override
    public String getCurrentName() {
        if (inverted) {
            return  "Inverted filter on " + HGVSDNA.getGenomicName(variant);
        }
        else {
            return "Filter on " + HGVSDNA.getGenomicName(variant);
        }
    }
}
