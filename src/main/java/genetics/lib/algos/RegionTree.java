/*
 * Answers overlap queries over a fixed set of regions. The constructor copies and sorts the input,
 * then builds an IntervalNode over that sorted list. get passes the query range to the node and
 * sorts what comes back. Nothing is added or removed after construction, so size and getAll always
 * read the same sorted list.
 */
package genetics.lib.algos;

import genetics.lib.data.roi.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overlap queries over a fixed set of regions, backed by an IntervalNode. The regions are also kept
 * in a list sorted by their natural order (start, then stop), which is the order of getAll().
 */
public class RegionTree<T extends Region> {

    private final List<T> regions;
    private final IntervalNode<T> root;

    /**
     * Creates an empty tree
     */
    public RegionTree() {
        this(new ArrayList<T>());
    }

    public RegionTree(List<? extends T> regions) {
        this.regions = new ArrayList<T>(regions);
        // The copy is sorted, not the caller's list, so the input order is left as it was.
        Collections.sort(this.regions);
        root = new IntervalNode<T>(this.regions);
    }

    public int size() {
        return regions.size();
    }

    /**
     * Return all regions sorted by start, then stop
     */
    public List<T> getAll() {
        return regions;
    }

    /**
     * Return the regions overlapping [start, end] (both inclusive), sorted by start, then stop
     */
    public List<T> get(int start, int end) {
        List<T> result = root.query(start, end);
        // Callers get start-then-stop order, whatever order the node returns its matches in.
        Collections.sort(result);
        return result;
    }

    /**
     * Same as get(start, end)
     */
    public List<T> getIntervals(int start, int end) {
        return get(start, end);
    }
}
