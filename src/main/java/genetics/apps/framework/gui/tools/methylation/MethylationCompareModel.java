/*
 * Table model for the comparison heatmap, with one row per MethylationCompareEntry and, after the
 * region column, one column per raw alignment in the order of the constructor list. Each numeric
 * cell shows either the CpG or the non-CpG methylation of that alignment's result, chosen by
 * dataPoint, which also drives the tooltips and cell colors. Missing results and regions with no
 * CpG in the reference are shown blank and colored black and gray.
 */
package genetics.apps.framework.gui.tools.methylation;

import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.lib.algos.methylation.MethylationStored;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class MethylationCompareModel extends TableModel<MethylationCompareEntry> {
	public enum MethylationComparison {
		CpGMethylation("CpG methylation"),
		NonCpGMethylation("Non CpG methylation");
		
		private final String name;
		
		private MethylationComparison(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	private MethylationComparison dataPoint = MethylationComparison.CpGMethylation;
	private List<MethylationCompareEntry> entries = new ArrayList<MethylationCompareEntry>();
	private final List<RawDataAlignment> alignments;
	/**
	 * Both arrays are sized once from the alignment list, so the list must keep its size for
	 * getData's column mapping to stay valid.
	 */
	private final String[] columns, tooltips;
	
	public MethylationCompareModel(List<RawDataAlignment> alignments) {
		this.alignments = alignments;
		// For example, alignments A and B give the columns Region, A's patient name and B's
		// patient name.
		columns = new String[1 + alignments.size()];
		tooltips = new String[columns.length];
		columns[0] = "Region";
		tooltips[0] = "Region name";
		
		for (int i=0; i<alignments.size(); i++) {
			RawDataAlignment alignment = alignments.get(i);
			columns[1 + i] = alignment.getRawData().getPatient().getName();
			
			String tooltip = "<html>";
			tooltip += "Patient: " + alignment.getRawData().getPatient().getName() + "<br>";
			tooltip += "Raw data: " + alignment.getRawData().getName() + "<br>";
			tooltip += "File: " + new File(alignment.getAlignmentFile()).getName() + "<br>";
			tooltip += "</html>";

			tooltips[1 + i] = tooltip;
		}
	}

	@Override
	public String[] getColumnNames() {
		return columns;
	}
	
	@Override
	protected String[] getToolTips() {
		return tooltips;
	}
	
	/**
	 * The list is kept as given, not copied, and every getValueAt reads from it.
	 */
	public void setData(List<MethylationCompareEntry> entries) {
		this.entries = entries;
		fireTableDataChanged();
	}
	
	public void setDataPoint(MethylationComparison dataPoint) {
		this.dataPoint = dataPoint;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return entries.size();
	}
	
	private MethylationStored getData(int rowIndex, int columnIndex) {
		// Column c maps to alignment c - 1 because column 0 is the region name, so column 2 is the
		// second alignment. The result is null when the entry holds nothing for that alignment.
		RawDataAlignment alignment = alignments.get(columnIndex - 1);
		return entries.get(rowIndex).getMethylation(alignment);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return String.class;
		}
		return Double.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return entries.get(rowIndex).getName();
		}
		
		MethylationStored stored = getData(rowIndex, columnIndex);
		if (stored != null) {
			// A region with no CpG in the reference returns -1.0 instead of a methylation value;
			// getDisplayedText blanks such cells and getCellColor paints them gray.
			if (stored.getCpg() == 0) {
				return -1.0;
			}
			return getValue(stored);
		}
		
		return null;
	}
	
	private double getValue(MethylationStored stored) {
		switch (dataPoint) {
		case CpGMethylation: return stored.getCpGMethylation();
		case NonCpGMethylation: return stored.getOtherMethylation();
		}
		// Reached only for a constant that the switch above does not handle.
		throw new InvalidParameterException(dataPoint + " is not a valid option");
	}
	
	@Override
	public String getCellTooltip(int x, int y) {
		if (x == 0) {
			return null;
		}
		
		// The arguments are column x and row y, so they are passed to getData in swapped order.
		MethylationStored stored = getData(y, x);
		if (stored != null) {
			String tooltip = "<html>";
			tooltip += "Reads: " + stored.getTotalCount() + "<br>";
			tooltip += "CpG in reference: " + stored.getCpg() + "<br>";
			switch (dataPoint) {
			case NonCpGMethylation: tooltip += "Non CpG methylations: " + stored.getOthers() + "<br>"; break;
			case CpGMethylation: tooltip += "CpG methylations: " + stored.getMeth() + "<br>"; break;
			}
			tooltip += "</html>";
			return tooltip;
		}
		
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
	public String getDisplayedText(int x, int y, String original, Object value) {
		if (x != 0) {
			MethylationStored entry = getData(y, x);
			if ((entry == null) || (entry.getCpg() == 0)) {
				return "";
			}
		}
		
		return original;
	}

	@Override
	public Color getCellColor(int x, int y) {
		if (x != 0) {
			MethylationStored entry = getData(y, x);
			if (entry == null) {
				return Color.black;
			}
			else if (entry.getCpg() == 0) {
				return Color.GRAY;
			}
			
			return Colors.getQualityColor(Colors.LIGHT_BLUE, Colors.LIGHT_RED, getValue(entry), 255);
		}
		return null;
	}
}
