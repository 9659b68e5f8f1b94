/*
 * Shows the transcript-wide minimum coverage as a single row with one percentage column per
 * coverage level. Each header is the level value, and each cell is getMinTranscriptCoverage for
 * that column's level index.
 */
package genetics.lib.tools.report.html.coverage;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.coverage.TranscriptCoverage;

/**
 * Model for a table showing minimum coverage levels aggregated for the whole transcript.
 *
 */
public class MinimalTranscriptCoverageModel extends TableModel {
	private final TranscriptCoverage coverage;
	private final String[] names;

	public MinimalTranscriptCoverageModel(final TranscriptCoverage coverage) {
		this.coverage = coverage;
		names = new String[coverage.getMinCoverageLevels()];
		for (int i = 0; i < coverage.getMinCoverageLevels(); i++) {
			names[i] = "" + coverage.getMinCoverageLevel(i);
		}
	}

	@Override
	public int getRowCount() {
		return 1;
	}

	@Override
	public Double getValueAt(final int y, final int x) {
		// The row index is ignored because the table has only one row.
		return coverage.getMinTranscriptCoverage(x);
	}

	@Override
	public String[] getColumnNames() {
		return names;
	}

	@Override
	public int[] getPreferedSizes() {
		return null;
	}

	@Override
	protected String[] getToolTips() {
		return null;
	}

	@Override
	public boolean isCellPercentage(final int x, final int y) {
		return true;
	}
}
