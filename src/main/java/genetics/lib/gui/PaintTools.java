/*
 * Fills rectangles with two linear gradients that meet in the middle: border colour to middle
 * colour, then back to the border colour.
 */
package genetics.lib.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

public class PaintTools {

	public static void paintTopDownABAGradientRectangle(Graphics2D g,
			int x, int y, int width, int height, Color border, Color middle) {
		int topHeight = (height / 2);
		// For an odd height the lower half gets the extra row; a height of 7 gives 3 rows on top
		// and 4 below.
		int bottomHeight = height - topHeight;
		GradientPaint exonPainter = new GradientPaint(x, y, border, x, y + topHeight, middle);
        g.setPaint(exonPainter);
        g.fillRect(x, y, width, topHeight);
        // This gradient ends on the last row, y+height-1. The horizontal version ends at x+width
        // instead.
        exonPainter = new GradientPaint(x, y + topHeight, middle, x, y + height - 1, border);
        g.setPaint(exonPainter);
        g.fillRect(x, y + topHeight, width, bottomHeight);
	}
	
	public static void paintLeftRightABAGradientRectangle(Graphics2D g,
			int x, int y, int width, int height, Color border, Color middle) {
		int leftWidth = (width / 2);
		// Same split by width: a width of 9 gives 4 columns on the left and 5 on the right.
		int rightWidth = width - leftWidth;
		GradientPaint exonPainter = new GradientPaint(x, y, border, x + leftWidth, y, middle);
        g.setPaint(exonPainter);
        g.fillRect(x, y, leftWidth, height);
        exonPainter = new GradientPaint(x + leftWidth, y, middle, x + width, y, border);
        g.setPaint(exonPainter);
        g.fillRect(x + leftWidth, y, rightWidth, height);
	}
	
}
