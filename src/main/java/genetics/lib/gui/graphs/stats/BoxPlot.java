/*
 * Draws one box-and-whisker plot per named list of doubles, side by side in equal-width columns.
 * addData computes the summary values once through DoubleListStats, stores them with the raw list
 * and asks for a repaint. drawGraph fixes one vertical range shared by all groups, taken from
 * setMin/setMax where set and otherwise from the group extremes, and maps every value to a pixel
 * row through translatedPos. Plot2D reuses getAxisNumber for its labels.
 */
package genetics.lib.gui.graphs.stats;

import genetics.lib.algos.statistics.DoubleListStats;
import genetics.lib.gui.graphs.BaseGraph;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.awt.Graphics;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Boxplot graph
 */
public class BoxPlot extends BaseGraph {

	/**
	 * The list given to addData is stored as is, while the statistics are taken from it at that
	 * moment, so later changes to the list move the drawn points but not the box.
	 */
	private static class DataGroup {
		List<Double> values;
		String name;
		double min;
		double max;
		double median;
		double q1;
		double q3;
	}

	/**
	 * Pixel inset on each side of a box within its column.
	 */
	private static int GROUP_MARGIN = 5;
	public static NumberFormat BIGNUMBER_FORMATTER = new DecimalFormat("###.#");
	public static NumberFormat SMALLNUMBER_FORMATTER = new DecimalFormat("###.##");

	private List<DataGroup> dataGroups = new ArrayList<>();
	/**
	 * NaN means unset; drawGraph then falls back to the extreme over the non-empty groups.
	 */
	private double max = Double.NaN;
	private double min = Double.NaN;
	private boolean drawValues = false;

	public BoxPlot() {
	}

	public void setDrawValues(boolean draw) {
		drawValues = draw;
	}

	public void addData(String name, List<Double> data) {
		DataGroup group = new DataGroup();
		group.name = name;
		group.values = data;
		DoubleListStats stats = new DoubleListStats(data);
		group.median = stats.getMedian();
		group.min = stats.getMin();
		group.max = stats.getMax();
		group.q1 = stats.getQ1();
		group.q3 = stats.getQ3();
		dataGroups.add(group);
		repaint();
	}

	public void setMin(double min) {
		this.min = min;
	}

	public void setMax(double max) {
		this.max = max;
	}

	/**
	 * Values of magnitude 2 or more get one decimal, smaller ones two, for example 12.34 gives
	 * "12.3".
	 */
	static String getAxisNumber(double number) {
		if (number >= 2 || number <= -2) {
			return BIGNUMBER_FORMATTER.format(number);
		} else {
			return SMALLNUMBER_FORMATTER.format(number);
		}
	}

	@Override
	protected void drawGraph(Graphics g) {
		drawBackground(g);
		if (dataGroups.size() == 0) {
			return;
		}
		// Each group gets an equal integer share of the width inside the horizontal margins, for
		// example (500 - 2*50) / 3 = 133, so a few pixels may remain unused at the right.
		int groupWidth = Math.max(1, getWidth() - getHorizontalMargin() * 2) / dataGroups.size();

		// determine min & max
		double groupMin = Double.MAX_VALUE;
		double groupMax = -Double.MAX_VALUE;
		// Groups are scanned only when a bound is unset, and empty groups are skipped; explicit
		// bounds then replace the scanned values below.
		if (Double.isNaN(min) || Double.isNaN(max)) {
			for (DataGroup group : dataGroups) {
				if (group.values.size() > 0) {
					if (Double.isNaN(min))
						groupMin = Math.min(groupMin, group.min);
					if (Double.isNaN(max))
						groupMax = Math.max(groupMax, group.max);
				}
			}
		}
		if (!Double.isNaN(min)) {
			groupMin = min;
		}
		if (!Double.isNaN(max)) {
			groupMax = max;
		}

		// draw axis
		g.setColor(Color.BLACK);
		// Labels for the top, midpoint and bottom values are drawn at x = 0, left of the vertical
		// axis.
		g.drawString(getAxisNumber(groupMax), 0, 0 + getVerticalMargin());
		g.drawString(getAxisNumber((groupMin + groupMax) / 2), 0, getHeight() / 2);
		g.drawString(getAxisNumber(groupMin), 0, getHeight());
		g.drawLine(getHorizontalMargin(), getVerticalMargin(), getHorizontalMargin(), getHeight() - getVerticalMargin());
		g.drawLine(getHorizontalMargin(), getHeight() - getVerticalMargin(), getWidth() - getHorizontalMargin(),
				getHeight() - getVerticalMargin());

		// draw data
		for (int i = 0; i < dataGroups.size(); i++) {
			DataGroup group = dataGroups.get(i);
			int groupStartX = getHorizontalMargin() + i * groupWidth;

			// draw name of group
			g.setColor(Color.black);
			g.drawString(group.name, groupStartX + groupWidth / 2, getHeight());

			// draw boxplot
			int q1Y = translatedPos(group.q1, groupMin, groupMax, getHeight() - 2 * getVerticalMargin());
			// The drawable height excludes both vertical margins; larger values map to smaller y,
			// so q3Y lies above q1Y.
			int q3Y = translatedPos(group.q3, groupMin, groupMax, getHeight() - 2 * getVerticalMargin());
			int yPosMin = translatedPos(group.min, groupMin, groupMax, getHeight() - 2 * getVerticalMargin());
			int yPosMax = translatedPos(group.max, groupMin, groupMax, getHeight() - 2 * getVerticalMargin());
			// minmax line
			g.drawLine(groupStartX + groupWidth / 2, yPosMax, groupStartX + groupWidth / 2, yPosMin);
			// q1q3 box
			g.setColor(Color.white);
			// Filling white after the whisker line hides the whisker inside the box; the box runs
			// from q3Y down to q1Y.
			g.fillRect(groupStartX + GROUP_MARGIN, q3Y, groupWidth - 2 * GROUP_MARGIN, q1Y - q3Y);
			g.setColor(Color.black);
			g.drawRect(groupStartX + GROUP_MARGIN, q3Y, groupWidth - 2 * GROUP_MARGIN, q1Y - q3Y);
			// median
			int yPos = translatedPos(group.median, groupMin, groupMax, getHeight() - 2 * getVerticalMargin());
			// The median is a full-width line across the box, inset by GROUP_MARGIN like the box.
			g.drawLine(groupStartX + GROUP_MARGIN, yPos, groupStartX + groupWidth - GROUP_MARGIN, yPos);
			// min, max
			g.drawLine(groupStartX + GROUP_MARGIN, yPosMin, groupStartX + groupWidth - GROUP_MARGIN, yPosMin);
			g.drawLine(groupStartX + GROUP_MARGIN, yPosMax, groupStartX + groupWidth - GROUP_MARGIN, yPosMax);

			// draw data points
			if (drawValues) {
				// Raw values are 4-pixel dots, all on the column's centre line.
				g.setColor(Colors.DARK_GREEN);
				for (double value : group.values) {
					int pointPos = translatedPos(value, groupMin, groupMax, getHeight() - 2 * getVerticalMargin());
					g.fillOval(groupStartX + groupWidth / 2 - 2, pointPos - 2, 4, 4);
				}
			}
		}
	}

	/**
	 * The value is clamped into [min, max] before scaling, so outliers sit on the edge. Example:
	 * height 300, margin 20, graphHeight 260, range 0..10: value 5 gives 300 - 20 - 130 = 150, and
	 * value 12 is clamped to 10, giving 20.
	 */
	private int translatedPos(double value, double min, double max, double graphHeight) {
		double region = max - min;
		value = Math.max(value, min);
		value = Math.min(value, max);
		value -= min;
		return getHeight() - getVerticalMargin() - (int) (graphHeight * value / region);
	}
}
