/*
 * Draws a scatter plot of individually coloured points with labelled axes, a grey mid line and a
 * title. addDataPoint records each point and widens running extremes. drawGraph uses the bounds
 * given through the setters where they are not NaN, otherwise those extremes, and scales each
 * point linearly into the area inside the margins. clear drops the points and extremes but keeps
 * any bounds set by the setters.
 */
package genetics.lib.gui.graphs.stats;

import genetics.lib.gui.graphs.BaseGraph;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

public class Plot2D extends BaseGraph {

	public class DataPoint {
		double x;
		double y;
		Color color;
	}

	/**
	 * NaN marks a bound as unset, so drawGraph uses the matching calculated extreme.
	 */
	private double minX = Double.NaN;
	private double maxX = Double.NaN;
	private double minY = Double.NaN;
	private double maxY = Double.NaN;
	/**
	 * Start values are chosen so the first added point sets both the minimum and the maximum on
	 * each axis.
	 */
	private double minXCalculated = Double.MAX_VALUE;
	private double maxXCalculated = -Double.MAX_VALUE;
	private double minYCalculated = Double.MAX_VALUE;
	private double maxYCalculated = -Double.MAX_VALUE;
	private String title = "";
	private final static int pointSize = 2;

	private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

	public Plot2D() {
	}

	/**
	 * Extremes are kept up to date on each add, so drawing needs no scan over the points.
	 */
	public void addDataPoint(double x, double y, Color color) {
		DataPoint point = new DataPoint();
		point.x = x;
		point.y = y;
		point.color = color;
		dataPoints.add(point);
		minXCalculated = Math.min(minXCalculated, x);
		maxXCalculated = Math.max(maxXCalculated, x);
		minYCalculated = Math.min(minYCalculated, y);
		maxYCalculated = Math.max(maxYCalculated, y);
	}

	/**
	 * Only the calculated extremes are reset; bounds from setMinX and the others stay in force.
	 */
	public void clear() {
		dataPoints.clear();
		minXCalculated = Double.MAX_VALUE;
		maxXCalculated = -Double.MAX_VALUE;
		minYCalculated = Double.MAX_VALUE;
		maxYCalculated = -Double.MAX_VALUE;
	}

	public void setMinX(double minX) {
		this.minX = minX;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}

	public void setMinY(double minY) {
		this.minY = minY;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	protected void drawGraph(Graphics g) {
		drawBackground(g);

		// Local copies allow falling back to the calculated extremes without overwriting the NaN
		// markers in the fields.
		double minY = this.minY;
		double minX = this.minX;
		double maxY = this.maxY;
		double maxX = this.maxX;
		if (Double.isNaN(minX)) {
			minX = this.minXCalculated;
		}
		if (Double.isNaN(minY)) {
			minY = this.minYCalculated;
		}
		if (Double.isNaN(maxY)) {
			maxY = this.maxYCalculated;
		}
		if (Double.isNaN(maxX)) {
			maxX = this.maxXCalculated;
		}
		// These spans are the divisors in the point mapping below.
		double width = maxX - minX;
		double height = maxY - minY;

		int graphWidth = getWidth() - 2 * this.getHorizontalMargin();
		int graphHeight = getHeight() - 2 * this.getVerticalMargin();

		// draw axis
		g.setColor(Color.BLACK);
		g.drawString(title, this.getHorizontalMargin(), this.getVerticalMargin() / 2);

		g.drawString(BoxPlot.getAxisNumber(maxY), 0, this.getVerticalMargin());
		g.drawString(BoxPlot.getAxisNumber(minY), 0, getHeight() - this.getVerticalMargin());
		// Pixel row halfway between the margins, shared by the mid-value label and the grey line.
		int middle = this.getVerticalMargin() + (getHeight() - 2 * this.getVerticalMargin()) / 2;
		g.drawString(BoxPlot.getAxisNumber((minY + maxY) / 2), 0, middle);

		// X-axis labels sit on the bottom edge: the minimum at x = 0 and the maximum at the right
		// margin.
		g.drawString(BoxPlot.getAxisNumber(minX), 0, getHeight());
		g.drawString(BoxPlot.getAxisNumber(maxX), getWidth() - this.getHorizontalMargin(), getHeight());

		g.drawLine(this.getHorizontalMargin(), this.getVerticalMargin(), this.getHorizontalMargin(),
				getHeight() - this.getVerticalMargin());
		g.drawLine(this.getHorizontalMargin(), getHeight() - this.getVerticalMargin(),
				getWidth() - this.getHorizontalMargin(), getHeight() - this.getVerticalMargin());
		
		// draw mid line
		{
			g.setColor(Color.gray);
			g.drawLine(this.getHorizontalMargin(), middle, getWidth() - this.getHorizontalMargin(), middle);
		}

		// draw datapoints
		for (DataPoint point : dataPoints) {
			double xTemp = point.x - minX;
			double yTemp = point.y - minY;

			// Linear mapping, for example margin 40, width 440, so graphWidth 360, x range 0..10:
			// x = 2.5 gives 40 + 90 = 130. Points outside the bounds are not clamped and can land
			// in the margins.
			int x = (int) (this.getHorizontalMargin() + (xTemp / width * graphWidth));
			int y = (int) (getHeight() - this.getVerticalMargin() - (yTemp / height * graphHeight));
			g.setColor(point.color);
			// Each dot is centred on (x, y) with a diameter of 2 * pointSize.
			g.fillOval(x - pointSize, y - pointSize, 2 * pointSize, 2 * pointSize);
		}

	}
}
