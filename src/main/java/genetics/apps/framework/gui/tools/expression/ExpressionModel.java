/*
 * Table model showing one row per ExpressedRegion, with the int constants indexing the parallel
 * column, tooltip and width arrays. setRegions() swaps in a new list plus a total and refreshes
 * the table; every other method reads the current list by row index. The False column is computed
 * as a mismatch ratio, shown as a percentage and coloured from red to green; RPKM columns are
 * formatted to two decimals, and rows on a region of interest are tinted.
 */
package genetics.apps.framework.gui.tools.expression;

import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpressionModel extends TableModel<ExpressedRegion>{
	
	
	
	/**
	 * setRegions stores the caller's list itself without copying it.
	 */
	private List<ExpressedRegion> regions = new ArrayList<>();
	/**
	 * Stored only to be returned by getTotalSequences(); starts at 1 before setRegions is called.
	 */
	private int totalSequences=1;
	/**
	 * Prints at most two decimals and drops trailing zeros, e.g. 3.14159 shows as "3.14" and 2.5
	 * as "2.5".
	 */
	private final NumberFormat rpkmPValue = new DecimalFormat("###.##");
	/**
	 * Entry order must follow the constants CHR through TYPE, since getValueAt and getColumnClass
	 * switch on those indices.
	 */
	private final String[] columns = new String[] {"Chr.","Name","Sequences","False","RPKM","Corrected RPKM","CPM","Type"};
	private final String[] tooltips = new String[] {"Chromosome", "Region name","Amount of sequences aligned to that region", "Number of sequences aligned to that region, but probably wrong", "Reads per kilo base per million mapped reads" ,"Reads per kilo base per million mapped reads, with removed False reads"  ,"CPM", "Region type"};
	private final int[] sizes = {5,15,10,10,10,10,10,10};
	
	public static final int CHR=0;
	public static final int NAME = 1;
	public static final int SEQUENCES = 2;
	public static final int FALSE = 3;
	public static final int RPKM = 4;
	public static final int RPKM_CORRECTED = 5;
	public static final int CPM=6;
	public static final int TYPE=7;
	public static final int CODING_TYPE= 8;

	public void setRegions(List<ExpressedRegion> r, int total) {
		regions = r;
		totalSequences = total;
		fireTableDataChanged();
	}
	
	@Override
	public int getRowCount() {
		return regions.size();
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case CHR:
			return Chromosome.class;
		case NAME:
		case CODING_TYPE:
			return String.class;
		case SEQUENCES:
			return Integer.class;
		case FALSE:
		case RPKM:
		case RPKM_CORRECTED:
		case CPM:
			return Double.class;
		case TYPE:
			return Transcript.Type.class;
		default:
			return Object.class;
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		ExpressedRegion er = regions.get(row);
		switch (column) {
		case CHR:
			return er.getChromosome();
		case NAME:
			return er.getName();
		case SEQUENCES:
			return er.getAlignedSequences();
		case TYPE:
			return er.getCodingType();
		case RPKM:
			return er.getRPKM();
		case CPM:
			return er.getCPM();
		case RPKM_CORRECTED:
			return er.getRPKMCorrected();
		case FALSE:
			// Ratio of probable mismatches to aligned sequences, e.g. 5 of 200 gives 0.025; a
			// count of zero or below returns 0.0 instead of dividing.
			if(er.getAlignedSequences()<=0) return 0.0;
			return ((double)er.getProbableMismatch()/(double)er.getAlignedSequences());
		default:
			return null;
		}
	}
	
	@Override
	public ExpressedRegion getEntry(int y) {
		return regions.get(y);
	}

	@Override
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	protected String[] getToolTips() {
		return tooltips;
	}

	@Override
	public int[] getPreferedSizes() {
		return sizes;
	}

	@Override
	public String getDisplayedText(int column, int row, String text, Object value) {
		
		// Only the two RPKM columns get the two-decimal format; other columns keep the default
		// text.
		if(column==RPKM || column==RPKM_CORRECTED) {
			return rpkmPValue.format(value);
		}
		return text;
	}

	@Override
	public boolean isCellPercentage(int column, int row) {
		if(column==FALSE) return true;
		return false;
	}

	/**
	 * x is the column and y the row; the Sequences tooltip appears only for transcript regions,
	 * and every other case returns null, meaning no tooltip.
	 */
	@Override
	public String getCellTooltip(int x, int y) {
		String out = null;
		switch (x) {
		case SEQUENCES: {
			final ExpressedRegion er = regions.get(y);
			if(er.getType()==ExpressedRegion.ExpressedRegionType.Transcript) {
				out = "<html>";
				out = out + "Seuences: " + er.getAlignedSequences() + "<br>"; 
				out = out + "Exclusive: " + er.getExclusiveSequences() + "<br>";
				out = out + "Probably false: " + er.getProbableMismatch() + "<br>";
				out = out + "</html>";
			}
			break;
		}
		case RPKM:
		{
			final ExpressedRegion er = regions.get(y);
			out = "<html>";
			out = out + "RPKM: " + rpkmPValue.format(er.getRPKM()) + "<br>";
			out = out + "Gene length: " + er.getSubRegionsLength() + "<br>";
			out = out + "</html>";			
			break;
		}
		
		default:
			out = null;
		}
	
		
		
		return out;
	}
	
	@Override
	public Color getRowColor(int row) {
		final ExpressedRegion er = regions.get(row);
		// Rows on a region of interest are light green; null keeps the table's default colour.
		if(er.isOnRoI()) {
			return Colors.LIGHT_GREEN;
		}
		
		return null;
	}
	
	@Override
	public Color getCellTextColor(int x, int y, Object value) {
		if(x==FALSE) {
			// The cast relies on getValueAt always returning a Double for the False column,
			// including the 0.0 case.
			Double perc = (Double)value;
			return Colors.getQualityColor(Color.RED, Color.GREEN, perc, 255);
		}
		
		return null;
	}

	public int getTotalSequences() {
		return totalSequences;
	}

}
