package genetics.lib.gui.graphs;

import genetics.lib.tools.Colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.text.DecimalFormat;

/**
 * Plots each data group as a line; when the data has more points than half the drawing width,
 * points are merged into 2 px bins.
 */
public class LineGraph extends NumberGraph {
	public static enum BinningType {
		Maximum,
		Average,
		Total
	}

	/** The minimal size of a point (when too small). */
	private static final int MIN_POINT_SIZE = 2;

	/** The size of the point marking the selected data point. */
	private static final int POINT_RADIUS = 6;

	/** If true, the lower part of the line is filled. */
	private boolean fillLower = true;

	/** The window size for the moving average. */
	private int windowSize = 1;

	/** The X position of the mouse cursor on the canvas when hovering on the graph. */
	private int mousePosition = -1;

	/** Shows the tooltip when the mouse cursor is moved over the graph. */
	private boolean showMouseTooltip = true;

	/** Displays the percentage on the left/right of the selected point. */
	private boolean showLeftRightPercentage = false;

	/** The method used for binning */
	private BinningType binning = BinningType.Maximum;

	/** The format of the percentages. */
	private final DecimalFormat formatPercentage = new DecimalFormat("##.##%");

	/** Gets the value of a bin according to the binning type. */
	private double getBinValue(double[] data, double start, double binSize) {
		if ( binning == BinningType.Average ) return getBinAverageValue(data, start, binSize);
		if ( binning == BinningType.Maximum ) return getBinMaxValue(data, start, binSize);
		return getBinTotalValue(data, start, binSize);
	}

	/** Gets the average value of a bin. */
	private double getBinAverageValue(double[] data, double start, double binSize) {
		double value = 0;
		// A bin covers indexes floor(start) to ceil(start+binSize)-1; start 2.5 with size 2.5
		// reads indexes 2, 3 and 4.
		int index = (int)Math.floor(start);
		int end = (int)Math.ceil(start+binSize);
		for ( int loop=index; (loop<end)&&(loop<data.length); loop++ ) value += data[loop];
		// The divisor is the span width, not the number of indexes read, so a span running past
		// the data end averages in zeros.
		return value / (end-index);
	}

	/** Gets the max value of a bin. */
	private double getBinMaxValue(double[] data, double start, double binSize) {
		// Starting from 0 means a bin of only negative values yields 0.
		double value = 0;
		int index = (int)Math.floor(start);
		int end = (int)Math.ceil(start+binSize);
		for ( int loop=index; (loop<end)&&(loop<data.length); loop++ ) value = Math.max(value, data[loop]);
		return value;
	}

	/** Gets the total value of a bin. */
	private double getBinTotalValue(double[] data, double start, double binSize) {
		double value = 0;
		int index = (int)Math.floor(start);
		int end = (int)Math.ceil(start+binSize);
		for ( int loop=index; (loop<end)&&(loop<data.length); loop++ ) value += data[loop];
		return value;
	}

	/** Paints the graph on the panel. */
	@Override
	protected void drawGraph(Graphics canvas) {
		Graphics2D g = (Graphics2D)canvas;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		drawBackground(g);
		paintScales(g);

		for ( int i=0; i<getGroupCount(); i++ )
			drawGroup(g, getGroup(i));

		// With one group, drawGroup draws that group's own tooltip instead.
		if ( showMouseTooltip && mousePosition>=horizontalMargin && mousePosition<getWidth()-horizontalMargin && getGroupCount() > 1 )
			drawGroupedTooltip(g);
	}
	
	/** Gets the drawing area width. */
	private double getDrawingAreaWidth() {
		return getWidth()-2*horizontalMargin;
	}
	
	/** Returns true if the width of the graph area is less than twice the number of points. */
	private boolean isScaledGraph() {
		// Scaled when there are fewer than 2 px per x unit.
		return getDrawingAreaWidth()/2 < xMax; 
	}
	
	/** Gets the step for the current graph. */
	private double getStep() {
		if ( isScaledGraph() ) return 2;
		// A 600 px area with xMax 100 gives 6 px per point.
		return getDrawingAreaWidth() / xMax;
	}
	
	/** Returns the maximum number of bins. */
	private double getMaxBins(DataGroup group) {
		// One bin per 2 px: a 400 px area gives 200 bins.
		if ( isScaledGraph() ) return getDrawingAreaWidth()/2;
		return group.data.length;
	}
	
	private double getBinSize(double maxBins) {
		// A zero-based axis holds xMax+1 points; xMax 999 with 200 bins gives 5 points per bin.
		if ( isScaledGraph() ) return (zeroBased?xMax+1:xMax)/maxBins;
		return 1;
	}
	
	private double getWindowSize(double binSize) {
		// Scaled graphs use the bin as the window so each point falls in exactly one bin;
		// otherwise the configured moving-average window applies.
		if ( isScaledGraph() ) return binSize;
		return windowSize;
	}

	/** Draws a data group. */
	private void drawGroup(Graphics2D g, DataGroup group) {
		// Step on the horizontal X
		double step = getStep();
		
		// When the graph is too long, the data is reduced into bins
		double maxBins = getMaxBins(group);
		double binSize = getBinSize(maxBins);
		double window = getWindowSize(binSize);

		// Starting X position
		double startPointX = horizontalMargin;

		// Get the height of the graph
		int height = getGraphHeight();

		// Get the Y coordinate of the base line
		int baseLine = getBaseLine();

		Color lighter = Colors.createLighterColor(Colors.createLighterColor(group.color));

		int lastH = -1;
		Stroke originalStroke = g.getStroke();

		for ( int i=0; i<maxBins; i++ ) {
			// Compute the actual step depending on the window size
			double value = getBinValue(group.data, i*binSize, window);
			// Get the value and store the max value of the graph
			if ( value > yMax ) {
				// yMax only grows, during painting; the repaint redraws with the new scale because
				// segments already drawn in this pass used the old one.
				yMax = value;
				repaint();
			}

			double adaptedYMax = yMax;
			if ( logScale ) {
				// Log value
				value = Math.max(0, Math.log(value));
				adaptedYMax = Math.max(0, Math.log(adaptedYMax));
			}

			// Convert max Y value to Y position
			int h = (int)(baseLine - (value / adaptedYMax) * height);

			// Draw the line itself if there is a previous point
			int endX = (int)startPointX+1;
			// Each segment runs from the previous point, one step back, to this one.
			int startX = (int)(startPointX-step+1);
			int endY = h;
			int startY = lastH;
			
			// -1 marks that no point has been drawn yet, so the first bin only sets the start.
			if ( lastH != -1 ) {
				if ( fillLower ) {
					g.setColor(lighter);

					g.fillPolygon(
							new int[] {endX, startX, startX, endX},
							new int[] {endY, startY, baseLine, baseLine},
							4);
				} else {
					// Without the fill the line is drawn thicker; the original stroke is restored
					// after the loop.
					g.setStroke(new BasicStroke(3f));
				}
				
				g.setColor(group.color);
				g.drawLine(endX, endY, startX, startY);
			}

			lastH = h;
			startPointX += step;
		}

		// Draw informations popup if the column is under the mouse
		if ( showMouseTooltip && mousePosition>=horizontalMargin && mousePosition<getWidth()-horizontalMargin && getGroupCount() == 1 )
			drawTooltip(g, group, binSize, window, maxBins, step);
		
		g.setStroke(originalStroke);
	}
	
	/** Returns the graph upper margin to the lower one. */
	private int getGraphHeight() {
		return getHeight()-getTopMargin()-getBottomMargin();
	}
	
	/** Returns the Y coordinate of the base line. */
	private int getBaseLine() {
		return getHeight()-getBottomMargin();
	}

	/** Draws the grouped infos. */
	private void drawGroupedTooltip(Graphics2D g) {
		double maxBins = getMaxBins(getGroup(0));
		double step = getStep();
		double binSize = getBinSize(maxBins);
		double window = getWindowSize(binSize);
		
		// Maps the mouse to a bin: mouse at 150 with a 50 px margin, a 400 px area and 200 bins
		// gives bin 50.
		int binId = (int)(((mousePosition-horizontalMargin) / getDrawingAreaWidth()) * maxBins);
		int x = (int)(horizontalMargin + binId*step);

		// Get values
		double[] values = new double[getGroupCount()];
		double averageValue = 0;
		for ( int i=0; i<values.length; i++ ) {
			values[i] = getBinValue(getGroup(i).data, binId*binSize, window);
			averageValue += values[i];
		}
		
		averageValue /= values.length;
		
		FontMetrics metrics = g.getFontMetrics();
		
		String[] lines = new String[values.length+1];
		lines[0] = df.format(binId*binSize)+":";
		
		int maxLineLength = metrics.stringWidth(lines[0]);
		
		// The rest is data, one line per dataset
		for ( int i=1; i<lines.length; i++ ) {
			if ( values.length > 1 )
				lines[i] = getGroup(i-1).name+": ";
			
			lines[i] += getValueAsString(values[i-1]);
			maxLineLength = Math.max(maxLineLength, metrics.stringWidth(lines[i]));
		}
		
		int y = (int)(getBaseLine() - averageValue / yMax * getGraphHeight());
		
		// Correct the Y position when it is too high
		if ( y - 7 - metrics.getHeight()*lines.length<0 ) {
			// If the box would cross the top edge, it moves below the point by its own height.
			y = y + 7 + metrics.getHeight()*lines.length;
		}

		g.setColor(Color.white);

		g.fillRect(x-3, y-7-metrics.getHeight()*lines.length, maxLineLength+6, metrics.getHeight()*lines.length+2);
		g.setColor(Color.black);
		g.drawRect(x-3, y-7-metrics.getHeight()*lines.length, maxLineLength+6, metrics.getHeight()*lines.length+2);

		g.setFont(g.getFont().deriveFont(Font.BOLD));
		for ( int i=0; i<lines.length; i++ ) {
			if ( i==0 )
				g.setColor(Color.black);
			else
				g.setColor(getGroup(i-1).color);
			
			g.drawString(lines[i], x, y-8-(lines.length-1-i)*metrics.getHeight());
		}
	}

	/** Draws informations popup of a specific column on the graph when the mouse is over. */
	private void drawTooltip(Graphics2D g, DataGroup group, double binSize,
			double window, double maxBins, double step) {
		int binId = (int)(((mousePosition-horizontalMargin) / getDrawingAreaWidth()) * maxBins);
		int x = (int)(horizontalMargin + binId*step);

		double value = getBinValue(group.data, binId*binSize, window);
		g.setFont(g.getFont().deriveFont(Font.BOLD));

		FontMetrics metrics = g.getFontMetrics();

		double adaptedMax = yMax;
		double adaptedValue = value;

		if ( logScale ) {
			// Log value
			adaptedValue = Math.max(0, Math.log(value));
			adaptedMax = Math.max(0, Math.log(adaptedMax));
		}

		int y = (int)(getBaseLine() - (adaptedValue / adaptedMax) * getGraphHeight());

		g.setColor(group.color);
		g.fillRect(x-3, y-3, POINT_RADIUS, POINT_RADIUS);

		// Raise the box to make room for the percentage line.
		if ( showLeftRightPercentage ) y -= metrics.getHeight();

		// Correct the Y position when it is too high
		y = Math.max(7+metrics.getHeight(), y);

		long total = 0;
		long left = 0;
		// Only compute left/right values if necessary
		if ( showLeftRightPercentage ) {
			for ( int i=0; i<group.data.length; i++ ) {
				total += group.data[i];
				// Compound assignment into a long truncates after each addition, so fractional
				// data is dropped; left counts everything before the bin start.
				if ( i < binId*binSize ) left += group.data[i];
			}
		}

		// Get the tooltip lines
		String tooltip = null;
		String tooltip2 = "";

		// We have horizontal and vertical axis descriptions
		if ( !getHorizontalLabel().isEmpty() && !getVerticalLabel().isEmpty() ) {
			tooltip = getHorizontalLabel()+": "+df.format(binId*binSize+xMin);
			tooltip2 = getVerticalLabel()+": "+getValueAsString(value);
		} else {
			// Only one description
			tooltip = df.format(binId*binSize+xMin)+"/"+getValueAsString(value);
		}

		// Share of the total at or right of the bin start.
		String percentage = formatPercentage.format((1-(((double)left)/total)))+" on the right"; 

		g.setColor(Color.white);

		int height = metrics.getHeight();
		int width = Math.max(metrics.stringWidth(tooltip), metrics.stringWidth(tooltip2));

		if ( showLeftRightPercentage ) {
			height += metrics.getHeight();
			width = Math.max(width, metrics.stringWidth(percentage));
		}

		// Shift the box left so it stays inside the right edge.
		if ( x+width+6 > getWidth() ) x = getWidth()-width-6;
		if ( !tooltip2.isEmpty() ) height += metrics.getHeight();

		g.fillRect(x-3, y-7-metrics.getHeight(), width+6, height+2);
		g.setColor(Color.black);
		g.drawRect(x-3, y-7-metrics.getHeight(), width+6, height+2);

		// Draw tooltip text
		g.setColor(Color.black);
		g.drawString(tooltip, x, y-8);
		
		// Write the second line if necessary
		if ( !tooltip2.isEmpty() ) {
			y += metrics.getHeight();
			g.drawString(tooltip2, x, y-8);
		}

		// Left/right percentage
		if ( showLeftRightPercentage ) {
			y += metrics.getHeight();
			g.drawString(percentage, x, y-8);
		}
	}

	/** Called when the mouse is moved over the graph. */
	@Override
	protected void mouseMovedTo(int x) {
		mousePosition = x;
		repaint();
	}

	/** Sets if we should fill the lower part of the graph. */
	public void setDrawFiller(boolean filler) {
		fillLower = filler;
	}

	/** Sets the window size for the moving average. */
	public void setWindowSize(int window) {
		windowSize = window;
	}

	/** Sets if we should show the moving mouse tooltip. */
	public void drawMouseTooltip(boolean tooltip) {
		showMouseTooltip = tooltip;
	}

	/** Sets if we should show the left/right percentage of the current selection. */
	public void setLeftRightPercentage(boolean leftRight) {
		showLeftRightPercentage = leftRight;
	}

	/** Sets the type of binning we want. */
	public void setBinningType(BinningType binning) {
		this.binning  = binning; 
	}
}
