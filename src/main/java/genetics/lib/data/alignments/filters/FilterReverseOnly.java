/*
 * Strand filter with no setting: it keeps a read only when isForward is false, so switching it on
 * drops every forward read. Its config methods do nothing or return null.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;

public class FilterReverseOnly implements Filter {

    @Override
    public boolean isValid(AlignedRead snippet) {
        return !snippet.isForward();
    }

    @Override
    public String getName() {
        return "Remove forward sequences";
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
