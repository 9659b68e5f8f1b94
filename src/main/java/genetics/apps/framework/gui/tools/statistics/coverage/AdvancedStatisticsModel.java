/*
 * Shows a calculator's peaks as a two-column Integer table of position and height. Every call
 * reads the calculator's current peak list, so rows appear only after run has filled it.
 */
package genetics.apps.framework.gui.tools.statistics.coverage;

import genetics.lib.gui.tables.TableModel;

public class AdvancedStatisticsModel extends TableModel<CoveragePeak>{

	private static final String[] NAMES = new String[]{"Position", "Height"};
	private final AdvancedStatisticsCalculator statistics;
	
	private static final int POSITION = 0;
	private static final int HEIGHT = 1;
	
	public AdvancedStatisticsModel(AdvancedStatisticsCalculator statistics){
		this.statistics = statistics;
	}
	
	@Override
	public int getRowCount() {
		// This is zero until the calculator has run.
		return statistics.getPeaks().size();
	}

	@Override
	public Integer getValueAt(int y, int x) {
		CoveragePeak peak = statistics.getPeaks().get(y);
		switch(x){
		case POSITION: return peak.getPosition();
		case HEIGHT: return peak.getHeight();
		// Any column past the two known ones yields 0.
		default: return 0;
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return Integer.class;
	}

	@Override
	public String[] getColumnNames() {
		return NAMES;
	}

	public CoveragePeak getPeak(int index) {
		return statistics.getPeaks().get(index);
	}

	@Override
	public CoveragePeak getEntry(int y) {
		return getPeak(y);
	}

}
