/*
 * Draws a group of grey bars for each exon, one bar per minimum coverage level, with a percentage
 * scale on the left and a legend of the levels along the top. Bar heights are the values from
 * getMinCoverageExon for that exon, and 1.0 fills the plotting area. Each exon group takes levels
 * + 1 equal slots, the extra slot being a gap before its bars. An exon gets a red background when
 * it lacks full coverage at minCoverage and counts as coding, or all exons count because UTRs are
 * used. In fixed size mode the preferred size gives each slot 5 pixels; otherwise slots shrink or
 * grow to fit the width.
 */
package genetics.lib.tools.report.html.coverage;

import genetics.lib.tools.coverage.TranscriptCoverage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Graph showing for what percentage of exons, multiple coverages exist.
 *
 */
public class MinCoverageGraph extends JComponent {
	private static final int MIN_EXON_WIDTH = 5;
	private static final int HEIGHT = 150;
	private static final int LABEL_HEIGHT = 12;
	private static final int TOP_MARGIN = 15;
	private static final int SCALE_WIDTH = 30;
	final TranscriptCoverage coverage;
	private boolean fixedSize = true;
	private int minCoverage;


	/**
	 * Create an instance of the graph.
	 *
	 * @param coverage Coverage information.
	 */
	public MinCoverageGraph(final TranscriptCoverage coverage) {
		this.coverage = coverage;
	}


	/**
	 * Set the minimum coverage used to mark exons as bad.
	 *
	 * @param minCoverage Minimum coverage.
	 */
	public void setMinCoverage(final int minCoverage) {
		this.minCoverage = minCoverage;
		repaint();
	}

	@Override
	public Dimension getMinimumSize() {
		// For example, 10 exons with 4 levels give 10 * 5 * 5 = 250 pixels wide and 150 pixels
		// high.
		return new Dimension(coverage.getExons() * (coverage.getMinCoverageLevels() + 1) * MIN_EXON_WIDTH, HEIGHT);
	}

	@Override
	public Dimension getPreferredSize() {
		if (fixedSize) {
			return getMinimumSize();
		}
		return super.getPreferredSize();
	}

	@Override
	public void paintComponent(final Graphics g) {
		final Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

		// Draw background walls and legend.
		g2.setColor(Color.white);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setFont(g2.getFont().deriveFont(9f));
		final FontMetrics metrics = g2.getFontMetrics(g2.getFont());
		// The plotting area lies between the top margin, which holds the legend, and the bottom
		// strip for exon labels.
		final int areaHeight = getHeight() - LABEL_HEIGHT - TOP_MARGIN;
		drawScale(g2, areaHeight);
		drawLegend(g2);

		// Draw bars.
		final int levels = coverage.getMinCoverageLevels();
		// For example, 530 pixels wide, 10 exons and 4 levels give (530 - 30) / 50 = 10.0 pixels
		// per slot. In fixed mode a slot is never narrower than 5 pixels, so the drawing can run
		// past the component edge.
		double exonWidth = (getWidth() - SCALE_WIDTH) / (double)(coverage.getExons() * (levels + 1));
		if (fixedSize) {
			exonWidth = Math.max(exonWidth, MIN_EXON_WIDTH);
		}
		boolean gray = false;
		for (int exon = 0; exon < coverage.getExons(); exon++) {
			int row = exon;
			if (coverage.isReverse()) {
				row = coverage.getExons() - 1 - exon;
			}
			final double[] coverageForExon = coverage.getMinCoverageExon(row);
			// The first slot of each group is left empty. With 4 levels and 5-pixel slots, exon 0
			// starts at 35 and exon 1 at 30 + 6 * 5 = 60.
			int x = SCALE_WIDTH + (int)((exon * (levels + 1) + 1) * exonWidth);

			// Draw label.
			g2.setColor(Color.darkGray);
			final String exonName = "" + (exon + 1);
			final int textWidth = metrics.stringWidth(exonName);
			g2.drawString(exonName, x + (int)(levels * exonWidth) / 2 - textWidth / 2, (int)(getHeight() - LABEL_HEIGHT * 0.2));

			// Draw sepeartion line.
			g2.setColor(Color.LIGHT_GRAY);
			// The tick sits half a slot left of the first bar, in the middle of the gap slot.
			g2.drawLine((int)(x - exonWidth / 2), getHeight() - LABEL_HEIGHT - 3, (int)(x - exonWidth / 2), getHeight() - LABEL_HEIGHT + 3);

			boolean drawBrackground = false;
			if (!coverage.hasMinCoverage(row, minCoverage, 1.0) && (coverage.useUTR() || coverage.isCodingExon(row))) {
				g2.setColor(ExonCoverageGraph.COLOR_BAD);
				drawBrackground = true;
			}

			// Draw red background.
			if (drawBrackground) {
				g2.fillRect(x, TOP_MARGIN, (int)(levels * exonWidth), areaHeight);
			}

			// Draw bars.
			for (int level = 0; level < levels; level++) {
				final double levelCoverage = coverageForExon[level];
				g2.setColor(getCoverageColor(level));
				// Bars grow upward from the bottom of the area and are at least one pixel wide
				// even when slots are narrower.
				final int height = (int)(areaHeight * levelCoverage);
				g2.fillRect(x, TOP_MARGIN + areaHeight - height, (int)Math.max(1, exonWidth), height);
				x = (int)(x + exonWidth);
			}
			gray = !gray;
		}
	}

	private Color getCoverageColor(final int level) {
		// Level 0 is black and each further level is 45 lighter. Color accepts channel values only
		// up to 255, so level 6 (270) and above throw IllegalArgumentException.
		return new Color(45 * level, 45 * level, 45 * level);
	}


	/**
	 * Draw scale with percentages.
	 *
	 * @param g2 The graphics object.
	 * @param areaHeight Height of the drawing area.
	 */
	private void drawScale(final Graphics2D g2, final int areaHeight) {
		// Scale.
		g2.setColor(Color.GRAY);
		g2.drawString("0%", 0, getHeight() - LABEL_HEIGHT);
		g2.drawString("50%", 0, TOP_MARGIN + areaHeight / 2);
		g2.drawString("100%", 0, TOP_MARGIN - 1);
		g2.setColor(Color.LIGHT_GRAY);
		g2.drawLine(SCALE_WIDTH, TOP_MARGIN, getWidth(), TOP_MARGIN);
		g2.drawLine(SCALE_WIDTH, TOP_MARGIN + areaHeight / 2, getWidth(), TOP_MARGIN + areaHeight / 2);
		g2.drawLine(SCALE_WIDTH, getHeight() - LABEL_HEIGHT, getWidth(), getHeight() - LABEL_HEIGHT);
	}


	/**
	 * Draw legend.
	 *
	 * @param g2 Graphics object.
	 */
	private void drawLegend(final Graphics2D g2) {
		// Legend.
		final int levels = coverage.getMinCoverageLevels();
		final FontMetrics metrics = g2.getFontMetrics(g2.getFont());
		int width = 0;
		for (int i = 0; i < levels; i++) {
			width += metrics.stringWidth("" + coverage.getMinCoverageLevel(i));
			final int mark = 8;
			width += mark;
			final int boxWidth = 10;
			width += boxWidth;
		}
		// The measuring loop adds 8 + 10 per label, which equals the 4 + 10 + 4 that the drawing
		// loop advances, so the legend is centred over the area right of the scale.
		int x = SCALE_WIDTH + (getWidth() - SCALE_WIDTH) / 2 - width / 2;
		for (int i = 0; i < levels; i++) {
			g2.setColor(Color.GRAY);
			final String levelName = "" + coverage.getMinCoverageLevel(i);
			g2.drawString(levelName, x, LABEL_HEIGHT);
			x += metrics.stringWidth(levelName) + 4;
			g2.setColor(getCoverageColor(i));
			final int boxWidth = 10;
			final int mark = 3;
			g2.fillRect(x, mark, boxWidth, LABEL_HEIGHT - mark);
			x += boxWidth + 4;
		}
	}


	/**
	 * Set whether graph should have a fixed size.
	 * If not it will strech to cover full width.
	 *
	 * @param fixed Run in fixed size mode.
	 */
	public void setSizeFixed(final boolean fixed) {
		// This takes effect at the next size query and paint; the setter itself triggers neither.
		this.fixedSize = fixed;
	}
}
