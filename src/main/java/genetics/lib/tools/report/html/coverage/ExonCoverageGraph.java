/*
 * Draws a bar chart of per-exon coverage for one transcript and keeps it linked to a table of the
 * same exons. paintComponent gives each exon one column to the right of a scale strip and stacks
 * forward coverage over backward coverage. It tints exons below the minCoverage threshold and
 * outlines the range set by setSelectedExons. A click selects the matching table row, a right
 * click opens a popup with that exon's coverage, and a double left click runs the jump action;
 * losing focus closes the popup.
 */
package genetics.lib.tools.report.html.coverage;

import genetics.lib.gui.PaintTools;
import genetics.lib.tools.Colors;
import genetics.lib.tools.coverage.TranscriptCoverage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Paint a chart with the coverage of every exon.
 *
 */
public class ExonCoverageGraph extends JPanel implements MouseListener, FocusListener {
	private static final int LABEL_WITDH = 21;
	private int minCoverage;
	private static final int LABEL_HEIGHT = 12;
	private static final Color COLOR_GRAY = new Color(240, 240, 240);
	public static final Color COLOR_BAD = Colors.LIGHT_RED;
	private final TranscriptCoverage coverage;
	private static final int HEIGHT = 350;
	/**
	 * Both selection fields are display column indices, not data indices; a start of -1 means
	 * nothing is outlined.
	 */
	private int selectedExonStart = -1;
	private int selectedExonStop = -1;
	private Popup popup;
	private final JTable table;
	private final AbstractAction jump;


	/**
	 * Create a coverage graph.
	 *
	 * @param coverage Coverage data.
	 * @param table Table to select rows in.
	 * @param jump Action to perform when doubleclicked on an exon.
	 */
	public ExonCoverageGraph(final TranscriptCoverage coverage, final JTable table, final AbstractAction jump) {
		this.coverage = coverage;
		setMaximumSize(new Dimension(Integer.MAX_VALUE, HEIGHT));
		addMouseListener(this);
		addFocusListener(this);
		// A newly built component has zero size, so only the height of 350 is a real preference
		// and the width is left to the layout.
		final Dimension temp = getSize();
		temp.height = HEIGHT;
		setPreferredSize(temp);
		this.table = table;
		this.jump = jump;
	}


	/**
	 * Set which exons should be marked as selected.
	 *
	 * @param start First selected exon.
	 * @param stop Last selected exon.
	 */
	public void setSelectedExons(final int start, final int stop) {
		selectedExonStart = start;
		selectedExonStop = stop;
		repaint();
	}


	/**
	 * Set the cut off for what should be considered a minimum coverage.
	 *
	 * @param minCoverage Min coverage.
	 */
	public void setMinCoverage(final int minCoverage) {
		this.minCoverage = minCoverage;
		repaint();
	}

	@Override
	public void paintComponent(final Graphics g) {
		final Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		g2.setColor(Color.white);
		g2.fillRect(0, 0, getWidth(), getHeight());
		final int maxCoverage = coverage.getMaxCoverage();

		// Each exon gets an equal share of the width right of the label strip; for example, a
		// width of 421 with 10 exons gives 40.0 pixels per column.
		final double exonWidth = (getWidth() - LABEL_WITDH) / (double)coverage.getExons();
		paintScale(g2, maxCoverage);

		g2.setColor(Color.darkGray);
		g2.setFont(g2.getFont().deriveFont(9f));
		boolean white = false;
		for (int exon = 0; exon < coverage.getExons(); exon++) {
			final int x = LABEL_WITDH + (int)(exon * exonWidth);
			// The width is the difference between truncated column edges, so neighbouring columns
			// meet exactly. With 33.33 pixels per exon, column 0 spans 21 to 54 and column 1 spans
			// 54 to 87, each 33 pixels with no gap.
			final int width = (int)(LABEL_WITDH + (exon + 1) * exonWidth) - x;

			int row = exon;
			if (coverage.isReverse()) {
				row = coverage.getExons() - exon - 1;
			}

			// Background.
			if (white) {
				g2.setColor(Color.white);
			} else {
				g2.setColor(COLOR_GRAY);
			}
			// A low-coverage exon overrides the stripe color, but white is still toggled below, so
			// the following stripes keep their alternation.
			if (coverage.getMediumExonCoverage(row) < minCoverage && (coverage.useUTR() || coverage.isCodingExon(row))) {
				g2.setColor(COLOR_BAD);
			}
			white = !white;
			g2.fillRect(x, 0, width, getHeight());

			// Bar.
			final int height = getHeight() - LABEL_HEIGHT;
			// Both strand heights are scaled against the transcript-wide maximum. With maxCoverage
			// 200 and 338 pixels of bar area, a forward average of 50 gives (int)(0.25 * 338) = 84
			// pixels. The forward part is drawn directly above the backward part, so the full bar
			// height is their sum.
			final int exonHeightForward = (int)((double)coverage.getMediumExonCoverageForward(row) / maxCoverage * height);
			final int exonHeightBackward = (int)((double)coverage.getMediumExonCoverageBackward(row) / maxCoverage * height);
			PaintTools.paintLeftRightABAGradientRectangle(g2, x, height - exonHeightForward - exonHeightBackward, width, exonHeightForward, Colors.createLighterColor(Color.black), Color.black);
			PaintTools.paintLeftRightABAGradientRectangle(g2, x, height - exonHeightBackward, width, exonHeightBackward, Colors.createLighterColor(Color.darkGray), Color.darkGray);

			// Write exonNumber.
			g2.drawString("" + (exon + 1), x, (int)(getHeight() - LABEL_HEIGHT * 0.2));
		}

		// Paint exon selection.
		if (selectedExonStart >= 0) {
			// The outline runs from the start column through the stop column inclusive, using the
			// same edge formula as the exon columns.
			final int x = LABEL_WITDH + (int)(selectedExonStart * exonWidth);
			final int width = (int)(LABEL_WITDH + (selectedExonStop + 1) * exonWidth) - x;
			g2.setColor(Color.red);
			g2.drawRect(x, 0, width, getHeight() - 1);
		}
	}


	/**
	 * Draws the axis at the edge of the label strip with ticks at the top, middle and bottom. The
	 * labels are maxCoverage and half of it; the half uses integer division, so 201 shows 100.
	 */
	private void paintScale(final Graphics g, final int maxCoverage) {
		g.setColor(Color.darkGray);
		g.setFont(g.getFont().deriveFont(8f));
		g.drawLine(LABEL_WITDH - 1, 0, LABEL_WITDH - 1, getHeight());
		g.drawLine(0, 0, LABEL_WITDH - 1, 0);
		g.drawLine(0, getHeight() - 1, LABEL_WITDH - 1, getHeight() - 1);
		g.drawLine(10, getHeight() / 2, LABEL_WITDH - 1, getHeight() / 2);
		g.drawString("" + maxCoverage, 0, 12);
		g.drawString("" + maxCoverage / 2, 0, getHeight() / 2 + 12);
	}
	@Override
	public void mouseClicked(final MouseEvent e) {
		// The popup is hidden and cleared here and in focusLost, so at most one popup is open at a
		// time.
		if (popup != null) {
			popup.hide();
			popup = null;
		}
		// Focus is requested so that a later loss of focus reaches focusLost and closes the popup.
		requestFocusInWindow();
		final double exonWidth = (getWidth() - LABEL_WITDH) / (double)coverage.getExons();
		// The click x is turned into a display column, and the table row with that same index is
		// selected.
		int exon = (int)((e.getX() - LABEL_WITDH) / exonWidth);
		table.getSelectionModel().setSelectionInterval(exon, exon);

		if (e.getButton() == MouseEvent.BUTTON3) {
			// Only the popup needs data values, so only here is the column mapped to a data exon;
			// the number shown is that data index plus one.
			if (coverage.isReverse()) {
				exon = coverage.getExons() - exon - 1;
			}
			final int cover = coverage.getMediumExonCoverageForward(exon) + coverage.getMediumExonCoverageBackward(exon);
			final JLabel content = new JLabel("<html>Exon: " + (exon + 1) + "<br>" + "Coverage: " + cover + " " + "(+ " + coverage.getMediumExonCoverageForward(exon) + " / - " + coverage.getMediumExonCoverageBackward(exon) + ")<br>" + "</html>");
			popup = PopupFactory.getSharedInstance().getPopup(this, content, e.getXOnScreen(), e.getYOnScreen());
			popup.show();
		} else if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
			// The action is called with a null event, so it must not rely on its ActionEvent
			// argument.
			jump.actionPerformed(null);
		}
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
		// Ignore.
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		// Ignore.
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		// Ignore.
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		// Ignore.
	}

	@Override
	public void focusGained(final FocusEvent e) {
	}

	@Override
	public void focusLost(final FocusEvent e) {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}
}
