package genetics.apps.framework.gui.tools.statistics.coverage;

import genetics.lib.data.coverage.CoverageReader;
import genetics.lib.data.roi.Region;
import genetics.lib.gui.tables.TableModel;

/** The statistics per region of interest are shown in this table */
public class RegionCoverageModel extends TableModel<Region> {

	/** The coverage file */
	private CoverageReader coverage;

	/** The names of all columns */
	private String[] columns = { "Name", "Start", "Stop", "Minimum", "Average", "Maximum" };

	/** The preferred size of each column */
	private int[] preferedSizes = { 20, 20, 20, 20, 20, 20 };

	/** Tooltips specifying more details on the column */
	private String[] tooltips = null;

	/** Id's identifying the columns */
	private static final int ID = 0, START = 1, STOP = 2, MINUMUM_COVERAGE = 3, AVERAGE_COVERAGE = 4, MAXIMUM_COVERAGE = 5;

	/**
	 * Returns the amount of rows which depends on the amount of regions in the
	 * coverage file
	 */
	@Override
	public int getRowCount() {
		// A null coverage, set when the empty region is selected, shows no rows.
		if (coverage == null) {
			return 0;
		}
		return coverage.getRegions();
	}

	/**
	 * Returns the type of data per column
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case ID:
			return String.class;
		case START:
			return Integer.class;
		case STOP:
			return Integer.class;
		case MINUMUM_COVERAGE:
			return Integer.class;
		case AVERAGE_COVERAGE:
			return Integer.class;
		case MAXIMUM_COVERAGE:
			return Integer.class;
		default:
			return Object.class;
		}
	}

	/**
	 * Returns the actual data at a specific row and column
	 */
	@Override
	public Object getValueAt(int y, int x) {
		switch (x) {
		// The literal cases match the column constants ID to MAXIMUM_COVERAGE.
		case 0:
			return coverage.getRegionName(y);
		case 1:
			// Start and stop are shown 1-based, so position 0 displays as 1.
			return coverage.getRegionStart(y) + 1;
		case 2:
			return coverage.getRegionStop(y) + 1;
		case 3:
			return coverage.getMinimumCoveragePerRegion(y);
		case 4:
			return coverage.getAverageCoveragePerRegion(y);
		case 5:
			return coverage.getMaximalCoveragePerRegion(y);
		default:
			return null;
		}
	}

	/**
	 * Returns the names of the columns
	 */
	@Override
	public String[] getColumnNames() {
		return columns;
	}

	/**
	 * Returns the preferred sizes of the columns
	 */
	@Override
	public int[] getPreferedSizes() {
		return preferedSizes;
	}

	/**
	 * Sets a new coverage map to be used as table contents
	 * 
	 * @param coverage
	 *            the new coverage map
	 */
	public void setCoverage(CoverageReader coverage) {
		this.coverage = coverage;
		// Notifies the table so it requeries the row count and all cells.
		fireTableDataChanged();
	}

	/**
	 * Returns the region at a specific index
	 * 
	 * @param index
	 *            the index whose region must be returned
	 * @return the region at a specific index
	 */
	public Region getRegion(int index) {
		// The index is a model index. It is only valid while coverage is set.
		return coverage.getRegion(index);
	}

	@Override
	protected String[] getToolTips() {
		// Always null, so the columns have no tooltips.
		return tooltips;
	}

	@Override
	public Region getEntry(int y) {
		return getRegion(y);
	}

}
