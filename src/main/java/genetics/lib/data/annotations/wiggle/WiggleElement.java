/*
 * Holds a mutable range and the number attached to it, as a plain bean with no check that start
 * and stop are in order.
 */
package genetics.lib.data.annotations.wiggle;

/**
 * One value of a wiggle track over the range start to stop
 */
public class WiggleElement {

	private int start;
	private int stop;
	private double value;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStop() {
		return stop;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
