/*
 * Holds the Quality array for one reference span from start to end. The array is stored as given,
 * and getStop returns the end field.
 */
package genetics.apps.gnaty.caller;

import genetics.lib.data.alignments.Quality;

/**
 * This calss cointain information about reference steps
 *
 */
public class ReferenceStepContainer {
    final Quality[] qualities;
    final int start, end;

    public ReferenceStepContainer(Quality[] qualities, int start, int end) {
        this.qualities = qualities;
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return end;
    }

    public Quality[] getQuality() {
        return qualities;
    }

}
