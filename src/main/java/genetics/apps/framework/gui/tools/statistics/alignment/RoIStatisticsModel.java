/*
 * Table model over a RoiStatisticsGatherer with one row per region of interest. Each row shows the
 * region's name, average and median, then one column per entry in
 * TranscriptCoverage.MIN_COVERAGE_LEVELS, displayed as percentages. setMinLevel switches on row
 * colouring, which is based on those level columns.
 */
package genetics.apps.framework.gui.tools.statistics.alignment;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.Colors;
import genetics.lib.tools.coverage.TranscriptCoverage;

import java.awt.Color;

public class RoIStatisticsModel extends TableModel {

	private final String[] columns;

	private RoiStatisticsGatherer gatherer;

	private static final int NAME = 0;
	private static final int AVERAGE = 1;
	private static final int MEDIAN = 2;

	/**
	 * -1 means no level is selected, and getRowColor then leaves every row uncoloured.
	 */
	private int minLevel = -1;

	public RoIStatisticsModel() {
		// Three fixed columns plus one per coverage level, each headed by its level value; for
		// example, four levels give seven columns.
		columns = new String[3 + TranscriptCoverage.MIN_COVERAGE_LEVELS.length];
		columns[NAME] = "RoI";
		columns[AVERAGE] = "Average";
		columns[MEDIAN] = "Median";
		for (int i = 0; i < TranscriptCoverage.MIN_COVERAGE_LEVELS.length; i++) {
			columns[3 + i] = "" + TranscriptCoverage.MIN_COVERAGE_LEVELS[i];
		}
	}

	public void setGatherer(RoiStatisticsGatherer gatherer) {
		this.gatherer = gatherer;
		fireTableDataChanged();
	}

	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		if (gatherer == null) {
			return 0;
		}
		return gatherer.getRoINames().length;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case NAME: return String.class;
			case AVERAGE: return Integer.class;
			case MEDIAN: return Integer.class;
			default: return Double.class;
		}
	}

	@Override
	public Object getValueAt(int y, int x) {
		switch (x) {
			case NAME: return gatherer.getRoINames()[y];
			case AVERAGE: return gatherer.getAverages()[y];
			case MEDIAN: return gatherer.getMedians()[y];
			// Columns after the third map to coverage level index x - 3, so column 3 is level 0.
			default: return gatherer.getMinCoverageLevels()[y][x - 3];
		}
	}

	@Override
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	public boolean isCellPercentage(int x, int y) {
		// Only the coverage-level columns, from index 3 on, are shown as percentages.
		return x > 2;
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	/**
	 * A row is uncoloured when any level at or above minLevel reaches 1. It is orange when only
	 * the level just below minLevel reaches 1. Otherwise it is light red. For example, with
	 * minLevel 2 and values 1, 1, 0.5, 0, level 1 gives orange and no later level clears the row.
	 */
	@Override
	public Color getRowColor(int y) {
		if (minLevel == -1) {
			return null;
		}
		Color background = Colors.LIGHT_RED;
		for (int i = 0; i < TranscriptCoverage.MIN_COVERAGE_LEVELS.length; i++) {
			if (i >= minLevel && gatherer.getMinCoverageLevels()[y][i] >= 1) {
				return null;
			}
			if (i == minLevel - 1 && gatherer.getMinCoverageLevels()[y][i] >= 1) {
				background = Colors.ORANGE;
			}
		}
		return background;
	}
}
