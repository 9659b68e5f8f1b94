/*
 * Keeps only reads whose friend start equals exactly -1, which removes paired reads. Any other
 * value is rejected, including negatives such as -2, and the filter has no setting.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;

/**
 * FilterPaired - Filter paired sequences
 */
public class FilterPaired implements Filter {


    @Override
    public boolean isValid(AlignedRead snippet) {
        return snippet.getFriendStart() == -1;
    }

    @Override
    public String getName() {
        return "Filter paired reads";
    }

    @Override
    public String getConfigName() {
        return null;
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
        return this.getName();
    }
}
