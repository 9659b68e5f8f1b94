/*
 * Strand filter with no setting: it keeps a read only when isForward is true, so switching it on
 * drops every reverse read. Its config methods do nothing or return null.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;

public class FilterForwardOnly implements Filter {

    @Override
    public boolean isValid(AlignedRead snippet) {
        return snippet.isForward();
    }

    @Override
    public String getName() {
        return "Remove reverse sequences";
    }

    @Override
    public String getConfigName() {
        return null;
    }

    @Override
    public void setConfigOption(String s) {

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
