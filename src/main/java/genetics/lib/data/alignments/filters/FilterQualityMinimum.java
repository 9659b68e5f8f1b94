/*
 * Keeps reads whose sequence quality reaches a threshold set in the constructor, 20 by default, or
 * later from text through setConfigOption.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.tools.Utils;

/**
 * FilterQualityMinimum - filtering below a given quality.
 */
public class FilterQualityMinimum implements Filter {

    private int quality;

    public FilterQualityMinimum() {
        this(20);
    }

    public FilterQualityMinimum(int phred) {
        quality = phred;
    }

    @Override
    public boolean isValid(AlignedRead snippet) {
        // Inclusive bound: with threshold 20, quality 20 passes and 19 is dropped.
        return snippet.getSequenceQuality() >= quality;
    }

    @Override
    public String getName() {
        return "Minimum quality filter";
    }

    @Override
    public String getConfigName() {
        return "Minimum quality";
    }

    @Override
    public void setConfigOption(String s) throws Exception {
        // Replaces the threshold, including one given to the constructor; Utils.parseInt receives
        // 20 as its second argument.
        quality = Utils.parseInt(s, 20);
    }

    @Override
    public String getConfigOption() {
        return quality + "";
    }

    @Override
    public String getCurrentName() {
        return "Minimum " + quality + " quality filter";
    }
}
