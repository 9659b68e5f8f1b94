/*
 * Draws one wiggle track, picked by its id, as dark gray bars whose heights scale each element's
 * value between the track's minimum and maximum. Labels for the maximum (top) and minimum (bottom)
 * sit on translucent boxes over the bars. paintGraph gets the current region's elements from the
 * controller and turns each element's start and stop into pixels. In detail mode it uses charWidth
 * per base; otherwise it uses getZoomedPosition. It mirrors the bars when the view is reversed.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.annotations.wiggle.WiggleElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Displays the values of one wiggle track as bars, with labels for its
 * maximum and minimum values. 
 * 
 */
public class WiggleGraph extends Graph {

	/**
	 * Id of the wiggle to display.  
	 */
	private int wiggleId;

	/**
	 * Constructor.
	 *
	 * @param controller viewer controller.
	 * @param wiggle id of the wiggle to display.
	 */
	public WiggleGraph(ViewerController controller, int wiggle) {
		super(controller);
		wiggleId = wiggle;
	}

	@Override
	protected void paintGraph(Graphics2D g) {
		ArrayList<WiggleElement> elements = controller.getWiggle().getRegion(wiggleId);

		g.setColor(Color.DARK_GRAY);

		for (int i = 0; i < elements.size(); i++) {
			// Element positions are made relative to the region start, so 0 is the first base in
			// view.
			int x = elements.get(i).getStart() - controller.getRegionStart();
			int length = elements.get(i).getStop() - elements.get(i).getStart();
			int xStart = 0;
			int xStop = 0;
			// In detail mode each base is charWidth pixels wide; e.g. x=3, length=2 and
			// charWidth=10 give 30 to 50.
			if (controller.drawDetails()) {
				xStart = (int) (x * charWidth);
				xStop = (int) ((x + length) * charWidth);
			} else {
				xStart = getZoomedPosition(x);
				xStop = getZoomedPosition(x + length);
			}
			// The right edge is clipped to the component and each bar is at least one pixel wide,
			// so very short elements still show.
			xStop = Math.min(getWidth(), xStop);
			xStop = Math.max(xStop, xStart + 1);

			// Both edges are mirrored about the width and swapped so start stays left of stop;
			// e.g. width 100 turns 30..50 into 50..70.
			if (controller.isReverse()) {
				int temp = getWidth() - xStart;
				xStart = getWidth() - xStop;
				xStop = temp;
			}

			double range = controller.getWiggle().getMaximum(wiggleId) - controller.getWiggle().getMinimum(wiggleId);
			// Height is the value's offset above the minimum as a share of the range, times the
			// graph height; e.g. min 0, max 10, value 5 and height 200 give a 100 pixel bar drawn
			// up from the bottom.
			int height = (int) ((elements.get(i).getValue() - controller.getWiggle().getMinimum(wiggleId)) / range * getHeight());
			g.fillRect(xStart, getHeight() - height, xStop - xStart, height);
		}

		// Maximum and minimum value labels
		int fontSize = 12;
		// The width of one character at this font size sizes both label boxes to their text.
		double tempCharWidth = getCharWidth(g, fontSize);
		String label = NumberFormat.getInstance().format(controller.getWiggle().getMaximum(wiggleId));
		Color background = new Color(0, 0, 0, 150);
		g.setColor(background);
		g.fillRect(1, 2, (int) (tempCharWidth * label.length() + 5), fontSize + 4);
		g.setColor(Color.white);
		g.drawString(label, 3, fontSize + 2);

		g.setColor(Color.black);
		// Vertical axis line along the left edge, between the two labels.
		g.drawLine(1, 2, 1, getHeight() - 2);

		label = NumberFormat.getInstance().format(controller.getWiggle().getMinimum(wiggleId));
		background = new Color(0, 0, 0, 150);
		g.setColor(background);
		g.fillRect(1, getHeight() - 2 - fontSize - 4, (int) (tempCharWidth * label.length() + 5), fontSize + 4);
		g.setColor(Color.white);
		g.drawString(label, 3, getHeight() - 5);
	}

	@Override
	public String getGraphName() {
		return controller.getWiggle().getWiggleName(wiggleId);
	}

	@Override
	protected int getRegionLength() {
		return controller.getRegionLength();
	}

	@Override
	public boolean isVisibleByDefault() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getUniqueGraphId() {
		return "Wig";
	}
}
