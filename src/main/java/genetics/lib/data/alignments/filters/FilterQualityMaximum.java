/*
 * Keeps reads whose sequence quality is at or below one integer threshold, which is 20 until
 * setConfigOption changes it. With that default, quality 20 passes and 21 is dropped.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.tools.Utils;

public class FilterQualityMaximum implements Filter {

    private int quality = 20;

    @Override
    public boolean isValid(AlignedRead snippet) {

        if (quality > 1) {
            return snippet.getSequenceQuality() <= quality;
        }
        else {
            return snippet.getSequenceQuality() <= quality;
        }
    }

    @Override
    public String getName() {
        return "Maximum quality filter";
    }

    @Override
    public String getConfigName() {
        return "Maximum quality";
    }

    /**
     * The text goes to Utils.parseInt with 20 as its second argument, and getConfigOption and
     * getCurrentName then show the stored value.
     */
    @Override
    public void setConfigOption(String s) throws Exception {
        quality = Utils.parseInt(s, 20);
    }

    @Override
    public String getConfigOption() {
        return quality + "";
    }

    @Override
    public String getCurrentName() {
        return "Maximum " + quality + " quality filter";
    }
}
