/*
 * Table model listing the methylation results of one raw alignment with one row per region: CpG,
 * non-CpG and average read methylation, then the share of reads in each of four bins. Rows whose
 * reference region holds no CpG keep only their name visible and get a light red background.
 */
package genetics.apps.framework.gui.tools.methylation;

import genetics.lib.algos.methylation.MethylationStored;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class MethylationModel extends TableModel<MethylationStored> {
	private String[] columns = new String[] {"Name", "CpG meth.", "Other meth.", "Avg. read meth.", "0% - 25%", "25% - 50%", "50% - 75%", "75% - 100%"};
	/**
	 * Column indexes, which must follow the order of the columns array above.
	 */
	public static final int
		NAME = 0,
		METH = 1,
		OTHER = 2,
		AVGREAD = 3,
		BIN_1 = 4,
		BIN_2 = 5,
		BIN_3 = 6,
		BIN_4 = 7;

	private List<MethylationStored> entries = new ArrayList<MethylationStored>();
	
	public void setEntries(List<MethylationStored> entries) {
		this.entries = entries;
		fireTableDataChanged();
	}
	
	@Override
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	public int getRowCount() {
		return entries.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case NAME: return String.class;
			case METH: return Double.class;
			case OTHER: return Double.class;
			case AVGREAD: return Double.class;
			case BIN_1: return Double.class;
			case BIN_2: return Double.class;
			case BIN_3: return Double.class;
			case BIN_4: return Double.class;
			default: return String.class;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		MethylationStored entry = entries.get(rowIndex);
		switch (columnIndex) {
			case NAME: return entry.getRegionName();
			case METH: return entry.getCpGMethylation();
			case OTHER: return entry.getOtherMethylation();
			case AVGREAD: return entry.getAvgMethylation();
			case BIN_1: {
				// Each bin is its count divided by all reads, so 30 of 120 reads in the first bin
				// gives 0.25. With no reads it returns -1.0 instead of dividing by zero.
				long total = entry.getTotalCount();
				if (total > 0) {
					return (double)entry.getBinnedCount()[0] / (double)total;
				}
				return -1.0;
			}
			case BIN_2: {
				long total = entry.getTotalCount();
				if (total > 0) {
					return (double)entry.getBinnedCount()[1] / (double)total;
				}
				return -1.0;
			}
			case BIN_3: {
				long total = entry.getTotalCount();
				if (total > 0) {
					return (double)entry.getBinnedCount()[2] / (double)total;
				}
				return -1.0;
			}
			case BIN_4: {
				long total = entry.getTotalCount();
				if (total > 0) {
					return (double)entry.getBinnedCount()[3] / (double)total;
				}
				return -1.0;
			}
		}
		// Indexes past the last column fall through to null.
		return null;
	}
	
	@Override
	public boolean isCellPercentage(int x, int y) {
		return x != 0;
	}
	
	@Override
	public boolean isSortable() {
		return true;
	}
	
	@Override
	public MethylationStored getEntry(int y) {
		return entries.get(y);
	}

	@Override
	public Color getCellTextColor(int x, int y, Object value) {
		if (x == NAME) {
			return null;
		}
		else if (x < BIN_1) {
			// Only the three methylation columns get a text color from getQualityColor between
			// blue and red according to the value. The value is the Double built by getValueAt,
			// unboxed here, and the bin columns keep the default text color.
			double v = (double)value;
			return Colors.getQualityColor(Color.BLUE, Color.RED, v, 255);
		}

		return null;
	}
	
	@Override
	public String getDisplayedText(int x, int y, String original, Object value) {
		if (x != 0) {
			MethylationStored entry = entries.get(y);
			// The test is <= 0, so a negative CpG count is blanked as well, unlike the == 0 test
			// in MethylationCompareModel.
			if (entry.getCpg() <= 0) {
				return "";
			}
		}
		
		return original;
	}

	@Override
	public Color getRowColor(int y) {
		MethylationStored entry = entries.get(y);
		
		if (entry.getCpg() <= 0) {
			return Colors.LIGHT_RED;
		}

		return null;
	}
}
