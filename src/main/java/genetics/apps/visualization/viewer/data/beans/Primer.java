/*
 * Mutable holder for the start and stop coordinates of a left and a right primer, set through the
 * constructor and later read or replaced one at a time through getters and setters; no ordering or
 * range check is made between the four values.
 */
package genetics.apps.visualization.viewer.data.beans;

public class Primer {

    private int leftStart;
    private int leftStop;
    private int rightStart;
    private int rightStop;

    /**
     * Arguments are taken in the order left start, left stop, right start, right stop, so swapping
     * any two silently stores wrong coordinates.
     */
    public Primer(int leftStart, int leftStop, int rightStart, int rightStop) {
        this.leftStart = leftStart;
        this.leftStop = leftStop;
        this.rightStart = rightStart;
        this.rightStop = rightStop;
    }

    public int getLeftStart() {
        return leftStart;
    }

    public int getLeftStop() {
        return leftStop;
    }

    public int getRightStart() {
        return rightStart;
    }

    public int getRightStop() {
        return rightStop;
    }

    public void setLeftStart(int leftStart) {
        this.leftStart = leftStart;
    }

    public void setLeftStop(int leftStop) {
        this.leftStop = leftStop;
    }

    public void setRightStart(int rightStart) {
        this.rightStart = rightStart;
    }

    public void setRightStop(int rightStop) {
        this.rightStop = rightStop;
    }
}
