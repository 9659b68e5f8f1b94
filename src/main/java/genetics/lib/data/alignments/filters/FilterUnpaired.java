/*
 * Keeps only reads whose friend start is 0 or greater, so a read with -1 is dropped. A value such
 * as -2 is rejected both here and by FilterPaired, while 0 is kept here.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;

/**
 * FilterUnpaired - Filter unpaired sequences
 */
public class FilterUnpaired implements Filter {

    @Override
    public boolean isValid(AlignedRead snippet) {
        return snippet.getFriendStart() >= 0;
    }

    @Override
    public String getName() {
        return "Filter unpaired reads";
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
