package genetics.apps.visualization.viewer.data.dataSources.fake;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.alignments.filters.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only region bounds. Quality and sequence are sized from stop - start, and there are never
 * any reads.
 */
public class SequenceFake implements Sequence {

    /**
     * Both bounds start at 0, so derived results are empty until loadRegion is called.
     */
    int regionStart;
    int regionStop;

    @Override
    public String getName() {
        return "Fake Sequence";
    }

    @Override
    public int getLength() {
        // Stays 0 even after a region is loaded.
        return 0;
    }

    @Override
    public int getRegionReads() {
        return 0;
    }

    @Override
    public int getRegionStart() {
        return regionStart;
    }

    @Override
    public int getRegionEnd() {
        return regionStop;
    }

    @Override
    public AlignedRead getRead(int index) {
        return null;
    }

    /**
     * Get ArrayList with a default quality value for every position in the current region.
     *
     * @return ArrayList with one default quality value per position in the current region.
     */
    @Override
    public ArrayList<Quality> getRegionQuality() {
        ArrayList<Quality> temp = new ArrayList<>();
        // Produces stop - start entries. For example, start 100 and stop 110 give 10 entries, and
        // stop <= start gives none.
        for (int i =0;i < (regionStop - regionStart);i++) {
            temp.add(new Quality());
        }
        return temp;
    }

    /**
     * Get a blank sequence covering the current region. The type is ignored.
     *
     * @param type ignored.
     * @return a String of spaces as long as the current region.
     */
    @Override
    public String getRegionReadSequence(int type) {
        // stop must not be less than start, or the capacity is negative and the constructor
        // throws.
        StringBuilder sb = new StringBuilder(regionStop-regionStart);
        for (int i =0;i < (regionStop - regionStart);i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Load from the source in this region.
     *
     * @param start initial position of current region.
     * @param stop  final position of current region.
     */
    @Override
    public void loadRegion(int start, int stop) {
        // Only records the bounds; nothing is read, and the bounds are not checked.
        regionStart = start;
        regionStop = stop;
    }

    @Override
    public void unloadRegion() {

    }

    /**
     * Return if DataSources are ready.
     *
     * @return true if it's ready or false in other case.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean hasDirection() {
        return false;
    }

    @Override
    public void setFilters(Filter[] filter) {

    }

    @Override
    public void setCache(boolean cache) {

    }

    /**
     * Always returns an empty string; there are no reads or coverage.
     *
     * @param start start position of the region to return.
     * @param stop  stop position of the region to return.
     * @param type  ignored.
     * @return an empty string.
     */
    @Override
    public String getRegionRead(int start, int stop, int type) {
        return "";
    }

    @Override
    public void close() {

    }

    @Override
    public void setTrimQualityBorder(int size) {

    }

    @Override
    public void setCoverageOnly(boolean coverage) {

    }

    @Override
    public Filter[] getFilters() {
        // Returns a new empty array on each call.
        return new Filter[]{};
    }

    @Override
    public List<AlignedRead> getAllRegionReads() {
        // The empty list is immutable, so callers cannot add to it.
        return Collections.emptyList();
    }
}
