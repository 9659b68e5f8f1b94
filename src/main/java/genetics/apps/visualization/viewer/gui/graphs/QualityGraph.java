/*
 * Draws one bar per base of the region whose height is the base's quality ratio times the panel
 * height, with "100" and "0" labels at the top and bottom of the scale. Bars come from the
 * controller's region quality list, are mirrored in a reversed view, and nothing is drawn unless
 * the controller draws details.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.Quality;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.util.List;

public class QualityGraph extends Graph {

	public QualityGraph(ViewerController controller) {
		super(controller);
	}

	/**
	 * Total quality divided by the coverage from getCoverage(0); paintGraph scales the panel
	 * height by it, so a ratio of 1 fills the full height.
	 */
	public static double getQuality(Quality quality) {
		return quality.getTotalQuality() / quality.getCoverage(0);
	}

	@Override
	protected void paintGraph(Graphics2D g) {
		if (!controller.drawDetails()) {
			return;
		}
		List<Quality> quality = controller.getSequence().getRegionQuality();

		int margin = 2;
		// Narrow columns drop the 2-pixel gap so bars stay visible.
		if (charWidth < 6) {
			margin = 0;
		}

		for (int index = 0; index < quality.size(); index++) {
			int i = index;
			// In a reversed view the list is read from its end while bars are still placed left to
			// right.
			if (controller.isReverse()) {
				i = quality.size() - 1 - index;
			}

			int h = (int) (getHeight() * getQuality(quality.get(i)));

			// With charWidth 10 and index 3, x is 2 + 30 + 1 = 33 and the bar is 8 pixels wide.
			int x = 2 + (int) (index * charWidth) + margin / 2;
			int y = getHeight() - h;

			GradientPaint painter = new GradientPaint(x, 0, BAR_COLOR, x, getHeight(),
					Colors.createLighterColor(BAR_COLOR));

			g.setPaint(painter);
			g.fillRect(x, y, (int) charWidth - margin, h);
		}

		int fontSize = 12;
		double tempCharWidth = getCharWidth(g, fontSize);
		String label = "100";
		Color background = new Color(0, 0, 0, 150);
		g.setColor(background);
		// Semi-transparent box behind the top label, as wide as the label at 12 points plus 5
		// pixels.
		g.fillRect(1, 2, (int) (tempCharWidth * label.length() + 5), fontSize + 4);
		g.setColor(Color.white);
		g.drawString(label, 3, fontSize + 2);
		// some lines to enhance the looks.
		g.setColor(Color.black);
		g.drawLine(1, 2, 1, getHeight() - 2);
		label = "0";
		background = new Color(0, 0, 0, 150);
		g.setColor(background);
		g.fillRect(1, getHeight() - 2 - fontSize - 4, (int) (tempCharWidth * label.length() + 5), fontSize + 4);
		g.setColor(Color.white);
		g.drawString(label, 3, getHeight() - 5);
	}

	@Override
	public String getGraphName() {
		return "Quality readings";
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
		return "Qual";
	}
}
