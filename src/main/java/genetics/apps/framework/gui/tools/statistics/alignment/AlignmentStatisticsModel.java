/*
 * Table model with one row for each alignment held by an AlignmentStatisticsGatherer, showing its
 * chromosome, total reads, reads on a region of interest and paired reads. It reads values
 * directly from the gatherer by row index. Before setGatherer is called it reports zero rows.
 */
package genetics.apps.framework.gui.tools.statistics.alignment;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;

public class AlignmentStatisticsModel extends TableModel {
	private static final String[] NAMES = new String[] { "Chr.", "Total", "On RoI", "Paired" };
	private static final String[] TOOLTIPS = new String[] { "Chromosome", "Total count of reads aligned", "Total reads aligned on a RoI", "Total count of paired reads aligned" };
	/**
	 * Preferred column widths, in the same order as NAMES.
	 */
	private static final int[] SIZE = new int[] { 10, 20, 30, 20 };
	private AlignmentStatisticsGatherer statistics;

	private static final int CHR = 0;
	private static final int TOTAL = 1;
	private static final int ROI = 2;
	private static final int PAIRED = 3;

	/**
	 * Swapping the gatherer fires a full data change, so the table reloads its row count and every
	 * cell.
	 */
	public void setGatherer(AlignmentStatisticsGatherer statistics) {
		this.statistics = statistics;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		if (statistics == null) {
			return 0;
		}
		return statistics.getAlignments();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case CHR: return Chromosome.class;
			default: return Integer.class; 
		}
	}

	@Override
	public Object getValueAt(int y, int x) {
		switch (x) {
			// Row y is the gatherer's alignment index y, so every column comes from the same
			// alignment.
			case CHR : return statistics.getAlignment(y).getReferenceChromosome();
			case TOTAL : return statistics.getTotalReads(y);
			case ROI : return statistics.getOnRoIReads(y);
			case PAIRED : return statistics.getPairedReads(y);
			default: return null;
		}
	}

	@Override
	public String[] getColumnNames() {
		return NAMES;
	}

	@Override
	public int[] getPreferedSizes() {
		return SIZE;
	}

	@Override
	protected String[] getToolTips() {
		return TOOLTIPS;
	}

}
