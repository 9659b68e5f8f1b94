/*
 * A Region that also carries a chromosome name and a coverage value. CoverageCollector builds
 * these with stop one past the last position and uses start -1 to mark the end of the stream.
 */
package genetics.apps.gnaty.coverage;

import genetics.lib.data.roi.Region;

public class CoverageRegion extends Region {

    private final String chromosome;
    private final int value;

    public CoverageRegion(String chromosome, int value, int start, int stop) {
        super(start, stop);
        this.chromosome = chromosome;
        this.value = value;
    }

    public String getChromosome() {
        return chromosome;
    }

    public int getValue() {
        return value;
    }
}
