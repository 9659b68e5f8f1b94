/*
 * Keeps a read when its mapped span covers enough of its full span; max is the largest fraction of
 * skipped bases allowed, set in the constructor or parsed from text.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.tools.Utils;

/**
 * Skippedreads filter - filters reads with too large a fraction of skipped bases.
 */
public class FilterSkippedReads implements Filter {

    private double max;

    public FilterSkippedReads() {
        this(1.0);
    }

    public FilterSkippedReads(double maxSkipped) {
        max = maxSkipped;
    }

    @Override
    public boolean isValid(AlignedRead snippet) {

        // A max of exactly 1.0, the default, turns the test off and accepts every read without
        // reading its coordinates.
        if (max==1.0) {
            return true;
        }

        double length = snippet.getStop() - snippet.getStart();
        double realLength = snippet.getMappedStop() -snippet.getMappedStart() + 1;

        // Example: start 100 and stop 200 give length 100; mapped 100 to 179 gives realLength 80
        // and ratio 0.8. With max 0.25 the read passes because 0.8 is at least 0.75.
        return realLength/length >= 1.0 - max;
    }

    @Override
    public String getName() {
        return "Maximum skipped bases" ;
    }

    @Override
    public String getConfigName() {
        return "Maximum skipped";
    }

    @Override
    public void setConfigOption(String s) throws Exception {
        max = Utils.parseDouble(s,1.0);
    }

    @Override
    public String getConfigOption() {
        return "" + max;
    }

    @Override
    public String getCurrentName() {
        return "Maximum " + Utils.probabilityString(max) + " skipped bases" ;
    }
}
