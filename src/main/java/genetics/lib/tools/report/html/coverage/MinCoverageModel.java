package genetics.lib.tools.report.html.coverage;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.Utils;
import genetics.lib.tools.coverage.TranscriptCoverage;

import java.awt.Color;

/**
 * Model for a table displaying minimum ccoverage across the transcript.
 *
 */
public class MinCoverageModel extends TableModel {
	private final TranscriptCoverage coverage;
	private final String[] columns;
	private int minCoverage = 0;

	/**
	 * Create an instance of the table.
	 *
	 * @param coverage Coverage information.
	 */
	public MinCoverageModel(final TranscriptCoverage coverage) {
		this.coverage = coverage;
		// One column per level, headed by the level value, after the exon column.
		columns = new String[1 + coverage.getMinCoverageLevels()];
		columns[0] = "Exon";
		for (int i = 0; i < coverage.getMinCoverageLevels(); i++) {
			columns[i + 1] = "" + coverage.getMinCoverageLevel(i);
		}
	}


	/**
	 * Set the minimum coverage that is regarded as okay. This is used to determine which row to mark as bad.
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

	private int getRow(final int y) {
		// Reverse order .
		int row = y;
		if (coverage.isReverse()) {
			row = coverage.getExons() - y - 1;
		}
		return row;
	}

	@Override
	public Number getValueAt(final int y, final int x) {
		final int row = getRow(y);
		if (x == 0) {
			// Shows data index + 1, so on reverse transcripts the numbers run downward.
			return row + 1;
		}
		// Column x holds level x-1.
		return coverage.getMinCoverageExon(row)[x - 1];
	}

	private boolean isCoverageEnough(final int row) {
		// Bad only when not the whole exon (1.0) reaches minCoverage, and the exon counts: coding,
		// or any exon when UTR is used.
		if (!coverage.hasMinCoverage(row, minCoverage, 1.0) && (coverage.useUTR() || coverage.isCodingExon(row))) {
			return false;
		}
		return true;
	}

	@Override
	public String getCellTooltip(final int x, final int y) {
		final int row = getRow(y);
		if (!isCoverageEnough(row)) {
			return "Less than " + Utils.probabilityString(1.0) + " at " + minCoverage + " coverage";
		}
		return null;
	}

	@Override
	public Color getRowColor(final int y) {
		final int row = getRow(y);
		if (!isCoverageEnough(row)) {
			return ExonCoverageGraph.COLOR_BAD;
		}
		return null;
	}

	@Override
	public boolean isCellPercentage(final int x, final int y) {
		// Every column but the exon number is a fraction shown as a percentage.
		return x != 0;
	}
}
