/*
 * Sorts a copy of the values once in the constructor, then answers min, max, median and quartiles
 * by index. Min, max and median return NaN for an empty list.
 */
package genetics.lib.algos.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DoubleListStats {

    /**
     * Ascending copy, so later changes to the caller's list are not seen.
     */
    private List<Double> values;

    public DoubleListStats(List<Double> values) {
        this.values = new ArrayList<>(values);
        Collections.sort(this.values);
    }

    public double getMin() {
        if (values.size() == 0) {
            return Double.NaN;
        }
        return values.get(0);
    }

    public double getMax() {
        if (values.size() == 0) {
            return Double.NaN;
        }
        return values.get(values.size() - 1);
    }

    public double getMedian() {
        if (values.size() == 0) {
            return Double.NaN;
        }
        if (values.size() % 2 == 1) {
            return values.get(values.size() / 2);
        }
        // An even size averages the two middle values; for example, [1, 2, 4, 7] gives 3.0.
        return (values.get((values.size() / 2) - 1) + values.get(values.size() / 2)) / 2.0;
    }

    public double getQ1() {
        // Index floor(size * 0.25) in ascending order, e.g. size 8 reads index 2; an empty list
        // throws.
        int index = (int) (Math.floor(values.size() * 0.25));
        return values.get(index);

    }

    public double getQ3() {
        // Index floor(size * 0.75), e.g. size 8 reads index 6.
        int index = (int) (Math.floor(values.size() * 0.75));
        return values.get(index);
    }

}
