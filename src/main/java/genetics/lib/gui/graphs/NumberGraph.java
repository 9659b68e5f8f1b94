/*
 * Abstract base for graphs of numeric series. It keeps a list of named, colored value arrays,
 * tracks the axis extents xMax and yMax as arrays are added, and paints axes, ticks, end and
 * middle labels and optional axis titles in paintScales. Extents and the x/y zero offsets are
 * plain fields that the setters overwrite. addDatagroup recomputes the maxima, so a manual
 * setMaximumX or setMaximumY is discarded when a group is added to an empty list. Subclasses reach
 * the series through getGroup and getGroupCount.
 */
package genetics.lib.gui.graphs;

import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NumberGraph extends BaseGraph {
	/**
	 * Color used for the axes, the ticks and all scale text.
	 */
	private Color defaultColor = Color.black;
	/**
	 * One plotted series: the caller's values array itself (not a copy), its name and its color.
	 */
	protected static class DataGroup {
		double[] data;
		String name;
		Color color;
	}

	/**
	 * Formats axis numbers with at most one fraction digit, so 12.345 becomes "12.3" and 4.0
	 * becomes "4".
	 */
	protected DecimalFormat df = new DecimalFormat("0.#");

	private List<DataGroup> groups = new ArrayList<DataGroup>();

	private String verticalLabel = "";
	private String horizontalLabel = "";

	protected double xMax = 0;
	protected double yMax = 0;
	protected double yMin = 0;
	protected double xMin = 0;
	protected boolean zeroBased = false;
	/**
	 * Factor by which the bottom margin grows when a horizontal title is set; see getBottomMargin.
	 */
	private final static double labelMarginMultiplier = 1.4;

	/**
	 * Here it only adds the "(log)" suffix to the vertical title; subclasses can also read it.
	 */
	protected boolean logScale = false;
	
	/**
	 * Draws in a fixed order: horizontal title, x axis with its labels and ticks, y axis with its
	 * ticks and labels, then the rotated vertical title. Each step that changes the font or
	 * transform restores it before the next. The width of "A" serves as a per-character estimate
	 * for placing some labels.
	 */
	protected void paintScales(Graphics2D g) {
		g.setFont(g.getFont().deriveFont(Font.PLAIN));
		g.setColor(defaultColor);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		double tempCharWidth = g.getFont().getStringBounds("A", g.getFontRenderContext()).getWidth();
		FontMetrics metrics = g.getFontMetrics();

		int marginBottom = getBottomMargin();
		int marginTop = verticalMargin;

		// bottom line
		int baseLineY = getHeight() - marginBottom;

		if (!getHorizontalLabel().isEmpty()) {
			Font font = g.getFont();
			g.setFont(font.deriveFont((float) (font.getSize() * 0.8)));
			FontMetrics metricsLabel = g.getFontMetrics();
			double labelStringWidth = g.getFont().getStringBounds(getHorizontalLabel(), g.getFontRenderContext()).getWidth();
			// The title is drawn at 80% size, one number line plus one title line below the axis,
			// inside the extra room getBottomMargin reserves when a title is set.
			g.drawString(getHorizontalLabel(), (int) (getWidth() / 2d - labelStringWidth / 2d), baseLineY + metrics.getHeight() + metricsLabel.getHeight() - 4);
			g.setFont(font);
		}

		g.drawLine(horizontalMargin, baseLineY, getWidth() - horizontalMargin, baseLineY);
		int numberBase = baseLineY + metrics.getHeight();

		// bottom scale
		{
			// The right-hand label is the range top plus the offset: xMax 100 and xMin 10 give
			// "110". It is roughly centered half a margin left of the axis end.
			String hMax = df.format(xMax + xMin);
			g.drawString(hMax, (int) (getWidth() - horizontalMargin - horizontalMargin / 2 - tempCharWidth * hMax.length() / 2d), numberBase);
		}

		// Concatenated rather than formatted, so it shows Double.toString text such as "0.0".
		g.drawString(xMin + "", horizontalMargin, numberBase);

		{
			// Equals xMin + xMax/2, the middle of the span from xMin to xMax + xMin: xMax 100 and
			// xMin 10 read "60".
			String hAverage = df.format((xMax + xMin * 2d) / 2d);
			g.drawString(hAverage, (int) (getWidth() / 2 - g.getFont().getStringBounds(hAverage, g.getFontRenderContext()).getWidth() / 2d), numberBase);
			g.drawLine(getWidth() / 2, baseLineY, getWidth() / 2, baseLineY + horizontalMargin / 5); // middle tick
		}

		//  quarter tick
		if (getWidth() > 300) {
			// Quarter ticks are shorter than the middle tick and sit a quarter of the axis span
			// either side of center. They appear only on graphs wider than 300 pixels.
			g.drawLine(getWidth() / 2 - (getWidth() - 2 * horizontalMargin) / 4, baseLineY, getWidth() / 2 - (getWidth() - 2 * horizontalMargin) / 4, baseLineY + horizontalMargin / 8);
			g.drawLine(getWidth() / 2 + (getWidth() - 2 * horizontalMargin) / 4, baseLineY, getWidth() / 2 + (getWidth() - 2 * horizontalMargin) / 4, baseLineY + horizontalMargin / 8);
		}

		g.drawLine(horizontalMargin, marginTop, horizontalMargin, baseLineY);

		// Vertical center of the band between the top and bottom margins; a short tick points left
		// from the axis here.
		int middleY = marginTop + (getHeight() - (marginBottom + marginTop)) / 2;
		g.drawLine(horizontalMargin, middleY, horizontalMargin - horizontalMargin / 5, middleY);

		// As on the x axis, quarter ticks appear only when the graph is taller than 300 pixels.
		if (getHeight() > 300) {
			// quarter ticks
			{
				int quarterY = middleY - (getHeight() - (marginBottom + marginTop)) / 4;
				g.drawLine(horizontalMargin, quarterY, horizontalMargin - horizontalMargin / 8, quarterY);

			}
			{
				int quarterY = middleY + (getHeight() - (marginBottom + marginTop)) / 4;
				g.drawLine(horizontalMargin, quarterY, horizontalMargin - horizontalMargin / 8, quarterY);
			}
		}
		// y axis

		{
			String maxLabel = getValueAsString(yMax + yMin);
			g.drawString(maxLabel, marginTop / 3, 2 * horizontalMargin / 3);
		}

		{
			String vMin = getValueAsString(yMin);
			// Right-aligned against the y axis by estimating the text width as its length times
			// the width of "A".
			g.drawString(vMin, (int) (horizontalMargin - tempCharWidth * vMin.length()), baseLineY);
		}

		if (!getVerticalLabel().isEmpty()) {
			Font font = g.getFont();
			g.setFont(font.deriveFont((float) (font.getSize() * 0.8)));
			Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
			// Tracking 0.2 widens letter spacing by a fifth of the font size.
			attributes.put(TextAttribute.TRACKING, 0.2);
			g.setFont(g.getFont().deriveFont(attributes));
			FontMetrics metricsLabel = g.getFontMetrics();
			AffineTransform orig = g.getTransform();

			// Quarter turn counterclockwise; the transform saved above is restored once the title
			// is drawn.
			g.rotate(-Math.PI / 2);

			String labelVertical = getVerticalLabel();
			if (logScale)
				labelVertical += "(log)";

			// In rotated space, x runs up the screen. An x of minus half the height minus half the
			// text width centers the title vertically, and a y of one text height keeps it near
			// the left edge.
			g.drawString(labelVertical, (int) (-getHeight() / 2 - g.getFont().getStringBounds(labelVertical, g.getFontRenderContext()).getWidth() / 2d), metricsLabel.getHeight());
			g.setTransform(orig);
			g.setFont(font);
		}

	}

	/**
	 * Uses percent mode when yMax is nonzero and at most 1, so with yMax 0.5 the value 0.256 reads
	 * "25.6%". Otherwise it returns the plain formatted number.
	 */
	protected String getValueAsString(double value) {
		if (yMax <= 1 && yMax != 0) {
			return df.format(value * 100) + "%";
		} else
			return df.format(value);
	}

	/**
	 * Null arrays are rejected with a warning. yMax starts from 0 and never drops below it. xMax
	 * takes the longest series: 10 values give 9 when zeroBased, else 10. zeroBased is read here,
	 * so set it before adding.
	 */
	public void addDatagroup(double[] values, String name, Color color) {
		if (values == null) {
			Utils.warning("Can not add null data to NumberGraph");
			return;
		}
		DataGroup group = new DataGroup();
		group.data = values;
		group.name = name;
		group.color = color;
		// Extents reset only when adding to an empty list. removeGroup and clearGroups leave stale
		// extents in place until then.
		if (groups.size() == 0) {
			yMax = 0;
			xMax = 0;
		}
		for (double value : values) {
			yMax = Math.max(value, yMax);
		}
		xMax = Math.max(xMax, zeroBased ? (double) (values.length - 1) : values.length);
		groups.add(group);
		repaint();
	}

	public String getVerticalLabel() {
		return verticalLabel == null ? "" : verticalLabel;
	}

	public void setVerticalLabel(String verticalLabel) {
		this.verticalLabel = verticalLabel;
	}

	public String getHorizontalLabel() {
		return horizontalLabel == null ? "" : horizontalLabel;
	}

	public void setHorizontalLabel(String horizontalLabel) {
		this.horizontalLabel = horizontalLabel;
	}

	/**
	 * <p>
	 * Remove data group from graphic
	 * </p>
	 * 
	 * @param n
	 *            Index of group to be removed
	 * 
	 */
	public void removeGroup(int n) {
		// List.remove throws IndexOutOfBoundsException for an index outside 0 to count-1. The
		// extents are not recomputed.
		groups.remove(n);
		repaint();
	}

	public void clearGroups() {
		groups.clear();
		repaint();
	}

	/**
	 * <p>
	 * Returns number of data groups visualized on Graph
	 * </p>
	 * 
	 * @return number of data groups
	 */
	public int getGroupCount() {
		return groups.size();
	}

	protected DataGroup getGroup(int i) {
		return groups.get(i);
	}

	/**
	 * Writes an inherited field and does not repaint.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Unlike setLogScale, this setter and the two maximum setters do not repaint; new values show
	 * on the next paint.
	 */
	public void setZeroBased(boolean zeroBased) {
		this.zeroBased = zeroBased;
	}

	public void setMaximumX(double xMax) {
		this.xMax = xMax;
	}

	public void setMaximumY(double yMax) {
		this.yMax = yMax;
	}
	
	protected int getTopMargin()
	{
		return verticalMargin;
	}
	
	/**
	 * With verticalMargin 50 and a title set, the margin is 70. A null title counts as none,
	 * matching getHorizontalLabel.
	 */
	protected int getBottomMargin()
	{
		// extra space below the axis for the horizontal label
		if (horizontalLabel != null && !horizontalLabel.isEmpty())
			return (int) (verticalMargin * labelMarginMultiplier);
		return verticalMargin;
	}
	
	public void setLogScale(boolean logScale)
	{
		this.logScale = logScale;
		repaint();
	}

	/**
	 * Integer offset added to the labeled ends of the x axis; setVerticalZero does the same for y.
	 */
	public void setHorizontalZero(int i) {
		xMin = i;
	}

	public void setVerticalZero(int i) {
		yMin = i;
	}
}
