/*
 * Shows per-exon coverage of one transcript as a seven-column table, with columns indexed by the
 * EXON to CODING constants. Each visible row y is passed through getRow, so reverse-strand
 * transcripts list data exons in reverse order, the same order ExonCoverageGraph uses for its
 * columns. setMinCoverage stores a threshold and refreshes the table. The tooltip and row color
 * then flag exons whose average coverage is below that threshold, counting non-coding exons only
 * when UTRs are in use.
 */
package genetics.lib.tools.report.html.coverage;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.Utils;
import genetics.lib.tools.coverage.TranscriptCoverage;

import java.awt.Color;

/**
 * Table model average coverage values on a per exon basis.
 *
 */
public class AverageCoverageModel extends TableModel {
	private final TranscriptCoverage coverage;
	private int minCoverage;
	private final String[] columns = {
			"Exon", "Position", "Average", "Minimum", "Maximum", "Balance", "Coding"
	};
	public static final int EXON = 0;
	public static final int POSITION = 1;
	public static final int AVG = 2;
	public static final int MIN = 3;
	public static final int MAX = 4;
	public static final int BALANCE = 5;
	public static final int CODING = 6;


	/**
	 * Create a table model.
	 *
	 * @param coverage Coverage data.
	 */
	public AverageCoverageModel(final TranscriptCoverage coverage) {
		this.coverage = coverage;
	}


	/**
	 * Set the border for minimum coverage quality. Exons that have less coverage than this are marked in red as bad.
	 *
	 * @param minCoverage Minimum coverage.
	 */
	public void setMinCoverage(final int minCoverage) {
		this.minCoverage = minCoverage;
		fireTableDataChanged();
	}

	@Override
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public int getRowCount() {
		return coverage.getExons();
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		switch (columnIndex) {
		case BALANCE:
			return String.class;
		case CODING:
			return String.class;
		default:
			return Integer.class;
		}
	}

	private int getRow(final int y) {
		// Reverse order .
		int row = y;
		if (coverage.isReverse()) {
			// With 5 exons and reverse set, display row 0 maps to data exon 4 and display row 4
			// maps to data exon 0.
			row = coverage.getExons() - y - 1;
		}
		return row;
	}

	@Override
	public Object getValueAt(final int y, final int x) {
		final int row = getRow(y);
		switch (x) {
		case EXON:
			// The number comes from the display index y rather than the mapped row, so the
			// numbering runs 1, 2, 3 down the table on either strand.
			return y + 1;
		case POSITION:
			return coverage.getTranscript().getExon(row).getStart();
		case AVG:
			return coverage.getMediumExonCoverage(row);
		case MIN:
			return coverage.getMinExonCoverage(row);
		case MAX:
			return coverage.getMaxExonCoverage(row);
		case BALANCE:
			final int forward = coverage.getMediumExonCoverageForward(row);
			final int backward = coverage.getMediumExonCoverageBackward(row);
			return getBalanceString(forward, backward);
		case CODING:
			if (coverage.isCodingExon(row)) {
				return "Yes";
			} else {
				return "No";
			}
		}
		return null;
	}


	/**
	 * Get a string representation of balance.
	 *
	 * @param forward Forward coverage.
	 * @param backward Backward coverage.
	 * @return Balancen as string.
	 */
	public static String getBalanceString(final int forward, final int backward) {
		// When both counts are zero the ratio would be 0/0, so an empty cell is shown instead.
		if (forward + backward == 0) {
			return "";
		}
		// The ratio is inverted when it is above 1, so the result never exceeds 1 whichever strand
		// dominates. For example, forward 60 and backward 30 gives 2.0, which becomes 30/60 = 0.5,
		// the same as forward 30 and backward 60. With backward 0 and forward positive, the
		// division gives Infinity and the swap turns it into 0.0.
		double percentage = (double)forward / backward;
		if (percentage > 1) {
			percentage = (double)backward / forward;
		}
		return Utils.probabilityString(percentage);
	}

	@Override
	public String getCellTooltip(final int x, final int y) {
		final int row = getRow(y);
		// This is the same test as the red background in ExonCoverageGraph.paintComponent and in
		// getRowColor below, so the tooltip, row color and chart agree; change all of them
		// together.
		if (coverage.getMediumExonCoverage(row) < minCoverage && (coverage.useUTR() || coverage.isCodingExon(row))) {
			return "Less than " + minCoverage + " coverage";
		}
		return null;
	}

	@Override
	public Color getRowColor(final int y) {
		final int row = getRow(y);
		if (coverage.getMediumExonCoverage(row) < minCoverage && (coverage.useUTR() || coverage.isCodingExon(row))) {
			return ExonCoverageGraph.COLOR_BAD;
		}
		return null;
	}
}
