/*
 * Immutable value object: the constructor fixes the three numbers and they are only read
 * afterwards, with no checks on sign or range.
 */
package genetics.apps.framework.gui.tools.statistics.coverage;

/**
 * A coverage peak found by AdvancedStatisticsCalculator: the position of its top, counted from the
 * start of the coverage track, its width in bases and its height (maximum coverage).
 */
public class CoveragePeak {

	private final int position;
	private final int width;
	private final int height;

	/**
	 * Arguments are stored in the order position, width, height; swapping them still compiles,
	 * since all three are int.
	 */
	public CoveragePeak(int position, int width, int height) {
		this.position = position;
		this.width = width;
		this.height = height;
	}

	public int getPosition() {
		return position;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
