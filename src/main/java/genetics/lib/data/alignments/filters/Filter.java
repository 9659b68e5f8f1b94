/*
 * Contract for a read filter: isValid keeps or drops one read, and the other methods name it and
 * expose one text setting.
 */
package genetics.lib.data.alignments.filters;

import genetics.lib.data.alignments.AlignedRead;

public interface Filter {

    public boolean isValid(AlignedRead s);
    public String getName();
    public String getCurrentName();
    public String getConfigName();
    public void setConfigOption(String s) throws Exception;
    public String getConfigOption();
}
