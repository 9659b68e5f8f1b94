/*
 * Paints a bar chart on a BaseGraph panel. addValue stores named values, raises the tracked
 * maximum and repaints. drawGraph then paints the background, the axes with max and zero labels,
 * and one bar per value. Bar heights scale against the largest of the tracked maximum, 1 and any
 * external max. A value of -1 is drawn as a full-height gray bar marked "?". Flags control count
 * labels inside bars and staggered X-axis names, which take 20 extra pixels at the bottom.
 */
package genetics.lib.gui.graphs;

import genetics.lib.tools.Colors;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BarGraph extends BaseGraph {

	/** The name of the BarValue will appear on the X axis with the value as a number above. */
	public class BarValue {
		private final String name;

		private final double value;
		
		private final double maxPossibleValue;

		private final Color color;
		
		public BarValue(String name, Color color, double value, double maxPossible) {
			this.name = name;
			this.value = value;
			this.maxPossibleValue = maxPossible;
			this.color = color;
		}

		public String getName() {
			return name;
		}

		public double getValue() {
			return value;
		}

		public double getMaxValue() {
			return maxPossibleValue;
		}
	}
	
	/** The maximum value on the Y axis. */
	private double maxValue = 0;

	/** The histogram. */
	private final List<BarValue> values = new ArrayList<BarGraph.BarValue>();
	
	/** The maximum value on the Y axis when set externally. */
	private double hMax = Double.NaN;
	
	/**
	 * When true, even-indexed names are drawn 20 pixels higher, and the plot area and base line
	 * move up by 20 to make room.
	 */
	private boolean mixedHeightLabels = false;
	private boolean displayCount = false;
	
	/**
	 * Prints at most two decimals, so 3.456 becomes "3.46" and 2.0 becomes "2".
	 */
	private final DecimalFormat NF = new DecimalFormat("##.##");

	/** Paints the graph on the panel. */
	@Override
	protected void drawGraph(Graphics canvas) {
		Graphics2D g = (Graphics2D)canvas;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		drawBackground(g);
		drawScales(g);
		drawValues(g);
	}

	/** Displays the main values. */
	private void drawValues(Graphics2D g) {
		if ( values.size() == 0 ) return;
		// Leaves 20 pixels above and 20 below the plot, plus 20 more when labels are staggered. A
		// 300-pixel panel gives 260, or 240 when staggered.
		int height = getHeight()-40-(mixedHeightLabels?20:0);
		g.setColor(Color.black);
		int barWidth = getWidth()-40;
		// Splits the width between the 20-pixel side margins into equal slices. A 10% margin is
		// kept on both sides of each bar: width 440 with 4 values gives 105-pixel slices, 10-pixel
		// margins and 85-pixel bars.
		barWidth /= values.size();

		int barMargin = (int)(barWidth*0.1);
		
		int baseLine = getHeight()-20-(mixedHeightLabels?20:0);
		FontMetrics metrics = g.getFontMetrics();
		
		// Get maximal value with care for invalid data
		double maxValue = Math.max(1, this.maxValue);
		// The floor of 1 avoids dividing by zero when every value is 0. An external max can only
		// enlarge the scale, never shrink it below the data.
		if ( !Double.isNaN(hMax) ) maxValue = Math.max(hMax, maxValue);

		// Save current font
		Font font = g.getFont();

		// Draw bars
		for ( int i=0; i<values.size(); i++ ) {
			BarValue value = values.get(i);
			double currentValue = value.getValue();
			boolean undetermined = false;
			
			Color barColor = Color.black;
			// -1 marks an unknown value; it is drawn at full scale height so the "?" fits inside.
			if ( currentValue == -1 ) {
				// Logical value, not available
				barColor = Color.gray;
				currentValue = maxValue;
				undetermined = true;
			} else if ( value.color != null ) {
				barColor = value.color;
			}
			
			g.setColor(barColor);
			
			// For example, height 260, value 3 and scale 6 give a 130-pixel bar.
			int barHeight = (int)(height*(currentValue/maxValue));
			int x = 20+barWidth*i;

			int barLeft = x+barMargin;
			int barRight = (barLeft+(barWidth-barMargin*2));
			g.fillRect(barLeft, baseLine-barHeight, barRight-barLeft, barHeight);
			
			// Centres the text vertically in the bar but never below the base line, so very short
			// bars get their label at the axis.
			int barTextHeight = Math.min(baseLine, baseLine-(barHeight/2)+metrics.getHeight()/2);
			
			if ( undetermined ) {
				g.setColor(Color.WHITE);
				g.setFont(font.deriveFont(Font.BOLD));
				g.drawString("?", (barLeft+barRight)/2-metrics.stringWidth("?")/2, barTextHeight);
			} else if ( displayCount ) {
				g.setColor(Colors.getShadowColor(barColor));
				g.setFont(font.deriveFont(Font.BOLD));
				// Uses the stored value rather than the scaled one.
				String number = NF.format(value.value);
				g.drawString(number, (barLeft+barRight)/2-metrics.stringWidth(number)/2, barTextHeight);
			}
			
			if ( undetermined ) {
				g.setColor(Color.gray);
			} else {
				g.setColor(Color.black);
			}
			
			int nameWidth = metrics.stringWidth(value.getName());
			g.setFont(font);
			int labelHeights = getHeight()-10+metrics.getHeight()/2;
			// Alternate between up and down display on X axis
			if ( mixedHeightLabels && i%2==0 ) labelHeights -= 20;
			g.drawString(value.getName(), x+barWidth/2-nameWidth/2, labelHeights);
		}
	}

	/** Displays the side values. */
	private void drawScales(Graphics2D g) {
		// Main axis
		g.setColor(Color.darkGray);
		int baseLine = getHeight()-20-(mixedHeightLabels?20:0);
		int topLine = 20;
		g.drawLine(20, baseLine, getWidth()-20, baseLine);

		// Middle line
		g.setColor(Color.lightGray);
		int midLine = (baseLine+topLine)/2;
		g.drawLine(20, midLine, getWidth()-20, midLine);

		// Right line
		g.drawLine(getWidth()-20, baseLine, getWidth()-20, 20);
		
		g.setColor(Color.darkGray);
		
		g.drawLine(20, baseLine, 20, 20);
		
		FontMetrics metrics = g.getFontMetrics();
		
		double tempMax = maxValue;
		// The top label shows the larger of the tracked maximum and the external max.
		if ( !Double.isNaN(hMax) ) tempMax = Math.max(tempMax, hMax);
		
		String max = NF.format(tempMax);
		// Centres the label on the left axis at x=20, clamped so it never starts left of the panel
		// edge.
		int maxX = Math.max(0, 20-metrics.stringWidth(max)/2);
		g.drawString(max, maxX, 10+metrics.getHeight()/2);
		
		String min = "0";
		int minX = Math.max(0, 10-metrics.stringWidth("0")/2);
		g.drawString("0", minX, getHeight()-20+10-metrics.getHeight()/2-(mixedHeightLabels?20:0));
	}

	public void addValue(String name, Color color, double value, double max) {
		values.add(new BarValue(name, color, value, max));
		// The maximum only grows until removeAllValues resets it to 0. A -1 placeholder never
		// raises it.
		maxValue = Math.max(maxValue, value);
		repaint();
	}

	public void addValue(String name, double value, double max) {
		addValue(name, null, value, max);
	}

	public void removeAllValues() {
		values.clear();
		maxValue = 0;
		repaint();
	}

	/**
	 * Neither this nor the other setters repaint; the change appears on the next paint.
	 */
	public void setHorizontalMax(double hMax) {
		this.hMax = hMax;
	}
	
	public void setMixedHeightLabels(boolean mixedHeight) {
		this.mixedHeightLabels  = mixedHeight; 
	}
	
	public void setShowCounts(boolean displayCount) {
		this.displayCount = displayCount;
	}
}
