/*
 * Declares a DataSource of aligned reads addressed by region. It has methods to load and unload a
 * region, fetch its reads and per-position Quality tallies, and set filters, caching,
 * coverage-only mode and a quality trim border.
 */
package genetics.lib.data.alignments;

import genetics.lib.data.DataSource;
import genetics.lib.data.alignments.filters.Filter;

import java.util.List;

public interface Sequence extends DataSource {
    int getLength();
    int getRegionReads();
    int getRegionStart();
    List<AlignedRead> getAllRegionReads();
    int getRegionEnd();
    AlignedRead getRead(int i);
    List<Quality> getRegionQuality();
    String getRegionReadSequence(int i);
    String getRegionRead(int i, int j, int k);
    boolean hasDirection();
    void loadRegion(int i, int j);
    void unloadRegion();
    void setFilters(Filter[] filters);
    Filter[] getFilters();
    void setCache(boolean aval);
    void setCoverageOnly(boolean aval);
    void setTrimQualityBorder(int q);
}
