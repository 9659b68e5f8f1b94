package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.Quality;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.List;

/**
 * Displays strands of the forward and backward reads. The reads are aligned one
 * to another and colored to indicate are they the same or not. Detailed
 * version. 
 * 
 */
public class StrandsGraph extends Graph {

	/**
	 * Band color. 
	 */
	private static final Color BAND_COLOR = Color.orange;
	/**
	 * Color of error. Used when one of the reads is missing or is different
	 * than its pair.  
	 */
	private static final Color ERROR_COLOR = Color.red;
	/**
	 * Reads margin.  
	 */
	private static final int MARGIN = 1;
	/**
	 * Strand height.  
	 */
	private static final double HEIGHT_MODIFIER = 0.2;

	/**
	 * Constructor.
	 *
	 * @param controller viewer controller.
	 */
	public StrandsGraph(ViewerController controller) {
		super(controller);
	}

	/**
	 * Mirror the coordinate if the strand is flipped.
	 *
	 * @param y Y coordinate. 
	 * @param reverse Is strand flipped
	 * @return y New y coordinate. 
	 */
	private int createY(int y, boolean reverse) {
		// Mirrors y about the graph height, so backward-strand shapes land in the lower half. For
		// example, height 100 and y 20 give 80.
		if (reverse) {
			y = getHeight() - y;
		}
		return y;
	}

	/**
	 * Calculate strand height as the distance from the strand position to the
	 * middle of the graph.
	 * 
	 * @param y
	 *            strand position
	 * @param reverse
	 *            is strand reversed
	 * @return strand height
	 */
	private int calculateHeight(int y, boolean reverse) {
		// Distance from y down to the middle of the graph. For example, height 100 and y 20 give
		// 30. The base shapes extend by multiples of this value from y.
		return getHeight() / 2 - y;
	}

	/**
	 * Draw base A.
	 * 
	 * @param g
	 *            graphics
	 * @param x
	 *            position
	 * @param y
	 *            position
	 * @param reverse
	 *            reverse
	 */
	private void drawA(Graphics2D g, int x, int y, boolean reverse) {
		g.setColor(controller.getConfig().getColorA());
		// Shifting right by MARGIN and drawing only charWidth - 1 wide leaves a gap between
		// neighbouring bases.
		x += MARGIN;
		int height = calculateHeight(y, reverse);

		// The left edge reaches 20% past the middle and the right edge stops 20% short of it. T
		// mirrors this, so mirrored complementary shapes meet exactly. With height 100, y 20 and h
		// 30, A ends at 56 and 44, and a mirrored T ends at 100-44 and 100-56.
		Polygon p = new Polygon();
		p.addPoint(x, createY(y, reverse));
		p.addPoint(x, createY((int) (y + height * (1 + HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY((int) (y + height * (1 - HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY(y, reverse));

		g.fillPolygon(p);
	}
	
	/**
	 * Draw base N.
	 * 
	 * @param g
	 *            graphics
	 * @param x
	 *            position
	 * @param y
	 *            position
	 * @param reverse
	 *            reverse
	 */
	private void drawN(Graphics2D g, int x, int y, boolean reverse) {
		g.setColor(Color.orange);
		x += MARGIN;
		int height = calculateHeight(y, reverse);

		Polygon p  = new Polygon();
		p.addPoint(x, createY(y, reverse));
		p.addPoint(x, createY((int) (y + height * HEIGHT_MODIFIER), reverse));
		// The tip spans the middle third of the cell and reaches 80% of the way to the middle.
		// Both edges stay at 20%.
		p.addPoint((int) (x + (charWidth - 1) / (1.0 + 2)), createY((int) (y + height * (1 - HEIGHT_MODIFIER)),
				reverse));
		p.addPoint((int) (x + 2 * (charWidth - 1) / (1.0 + 2)), createY((int) (y + height *
				(1 - HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY(y, reverse));

		g.fillPolygon(p);
	}

	/**
	 * Draw base C.
	 * 
	 * @param g
	 *            graphics
	 * @param x
	 *            position
	 * @param y
	 *            position
	 * @param reverse
	 *            reverse
	 */
	private void drawC(Graphics2D g, int x, int y, boolean reverse) {
		g.setColor(controller.getConfig().getColorC());
		x += MARGIN;
		int height = calculateHeight(y, reverse);

		Polygon p = new Polygon();
		p.addPoint(x, createY(y, reverse));
		// The edges stop 20% short of the middle and the centre peaks 20% past it. G has the
		// opposite notch, so a mirrored G interlocks with C.
		p.addPoint(x, createY((int) (y + height * (1 - HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + (charWidth - 1) / 2.0), createY(
				(int) (y + height * (1 + HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY(
				(int) (y + height * (1 - HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY(y, reverse));

		g.fillPolygon(p);
	}

	/**
	 * Draw base T.
	 * 
	 * @param g
	 *            graphics
	 * @param x
	 *            position
	 * @param y
	 *            position
	 * @param reverse
	 *            reverse
	 */
	private void drawT(Graphics2D g, int x, int y, boolean reverse) {
		g.setColor(controller.getConfig().getColorT());
		x += MARGIN;
		int height = calculateHeight(y, reverse);

		Polygon p = new Polygon();
		p.addPoint(x, createY(y, reverse));
		p.addPoint(x, createY((int) (y + height * (1 - HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY(
				(int) (y + height * (1 + HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY(y, reverse));

		g.fillPolygon(p);
	}

	/**
	 * Draw base G.
	 * 
	 * @param g
	 *            graphics
	 * @param x
	 *            position
	 * @param y
	 *            position
	 * @param reverse
	 *            reverse
	 */
	private void drawG(Graphics2D g, int x, int y, boolean reverse) {
		g.setColor(controller.getConfig().getColorG());
		x += MARGIN;
		int height = calculateHeight(y, reverse);
		
		Polygon p = new Polygon();
		p.addPoint(x, createY(y, reverse));
		p.addPoint(x, createY((int) (y + height * (1 + HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + (charWidth - 1) / 2.0), createY((int) (y + height *
				(1 - HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY((int) (y + height * (1 + HEIGHT_MODIFIER)), reverse));
		p.addPoint((int) (x + charWidth - 1), createY(y, reverse));

		g.fillPolygon(p);
	}

	@Override
	protected void paintGraph(Graphics2D g) {
		// Strands are drawn only in detailed mode. Otherwise the graph stays empty.
		if (controller.drawDetails()) {
			List<Quality> region = controller.getSequence().getRegionQuality();

			int x = 0;
			// In reverse view the walk starts at the rightmost cell and moves left.
			if (controller.isReverse()) {
				x = (int) (realWidth() - charWidth);
			}
			
			// Draw background bands
			int yUpper = (int) (getHeight() * HEIGHT_MODIFIER);
			int yLower = (int) (getHeight() * (1 - HEIGHT_MODIFIER));
			int bandHeight = (int) (getHeight() * (HEIGHT_MODIFIER / 2));
			g.setColor(BAND_COLOR);
			g.fillRect(0, yUpper - bandHeight, realWidth(), bandHeight);
			g.fillRect(0, yLower, realWidth(), bandHeight);

			for (int i = 0; i < region.size(); i++) {
				Quality base = region.get(i);
				String baseForward = "";
				String baseBackward = "";
				// The best-quality base is used when any quality is recorded, otherwise the
				// best-covered one. Strand 1 is forward and strand 2 is backward. The backward
				// base is complemented, so a matching pair shows complementary shapes.
				if (base.getTotalQuality() > 0) {
					baseBackward = Utils.complement(base.getBestQualityBase(2));
					baseForward = base.getBestQualityBase(1);
				} else {
					baseBackward = "" + Utils.complement(base.getBestCoveredBase(2));
					baseForward = "" + base.getBestCoveredBase(1);
				}

				// The reverse view shows the other strand's bases, so both letters are
				// complemented.
				if (controller.isReverse()) {
					baseForward = Utils.complement(baseForward);
					baseBackward = Utils.complement(baseBackward);
				}

				if (baseForward.equals("A")) {
					drawA(g, x, yUpper, false);
				} else if (baseForward.equals("C")) {
					drawC(g, x, yUpper, false);
				} else if (baseForward.equals("T")) {
					drawT(g, x, yUpper, false);
				} else if (baseForward.equals("G")) {
					drawG(g, x, yUpper, false);
				} else if (base.getCoverage(1) > 1) {
					drawN(g, x, yUpper, false);
				}

				if (baseBackward.equals("A")) {
					// The same yUpper is used with reverse set to true, which mirrors the shape
					// into the lower half.
					drawA(g, x, yUpper, true);
				} else if (baseBackward.equals("C")) {
					drawC(g, x, yUpper, true);
				} else if (baseBackward.equals("T")) {
					drawT(g, x, yUpper, true);
				} else if (baseBackward.equals("G")) {
					drawG(g, x, yUpper, true);
				} else if (base.getCoverage(2) > 1) {
					drawN(g, x, yUpper, true);
				}

				// Marks cells where the strands disagree. Cells where both strands are blank are
				// skipped.
				if (!baseForward.equals(Utils.complement(baseBackward))
						&& !(baseForward.equals(" ") && baseBackward.equals(" "))) {
					// The band fades to the error colour at the cell centre and back.
					GradientPaint startGrad = new GradientPaint(x, 0, BAND_COLOR, (int) (x + charWidth / 2.0), 0,
							ERROR_COLOR);
					GradientPaint endGrad = new GradientPaint((int) (x + charWidth / 2.0), 0, ERROR_COLOR,
							(int) (x + charWidth), 0, BAND_COLOR);
					g.setPaint(startGrad);
					// Widths are differences of truncated ends, so the halves meet without gaps.
					// For example, x 10 and charWidth 7.5 give widths 3 and 4.
					g.fillRect(x, yUpper - bandHeight, (int) (x + charWidth / 2.0) - x, bandHeight);
					g.fillRect(x, yLower, (int) (x + charWidth / 2.0) - x, bandHeight);
					g.setPaint(endGrad);
					g.fillRect((int) (x + charWidth / 2.0), yUpper - bandHeight,
							(int) (x + charWidth) - (int) (x + charWidth / 2.0), bandHeight);
					g.fillRect((int) (x + charWidth / 2.0), yLower,
							(int) (x + charWidth) - (int) (x + charWidth / 2.0), bandHeight);
				}

				if (controller.isReverse()) {
					x -= charWidth;
				} else {
					x += charWidth;
				}
			}
		}

	}

	@Override
	public String getGraphName() {
		return "Strands";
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
		return "Strands";
	}

}
