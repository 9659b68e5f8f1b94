/*
 * Table model that lists ExpressionResults for the comparison table. setResults keeps only results
 * with enough coverage and then fires a data change, so row indexes, getEntry and getResults all
 * refer to that filtered list. NAMES holds eight column names; the TTEST and DF indexes lie past
 * it but are still answered by getColumnClass and getValueAt. Cell text, tooltips, text colours
 * and row highlighting are each derived per row from the same list.
 */
package genetics.apps.framework.gui.tools.compare.expression;

import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpressionResultModel extends TableModel<ExpressionResult> {
	
	private List<ExpressionResult> results = new ArrayList<ExpressionResult>();
	/**
	 * Public static formatters; the correlation table model reuses PVALUE_FORMATTER for its
	 * p-values.
	 */
	public static NumberFormat PVALUE_FORMATTER = new DecimalFormat("###.#####");
	public static NumberFormat LOGFC_FORMATTER = new DecimalFormat("###.###");
	private final NumberFormat formatterRaw = new DecimalFormat("######.##"); //This is used to format the raw value in column 3/4 separately.
	
	public void setResults(List<ExpressionResult> results) {
		this.results = preFilter(results);
		fireTableDataChanged();
	}
	
	/**
	 * Builds a new list and leaves the caller's list untouched; an empty input gives an empty
	 * table.
	 */
	private List<ExpressionResult> preFilter(List<ExpressionResult> results) {
		List<ExpressionResult> filtered = new ArrayList<>();
		for(ExpressionResult expression : results) {
			if(expression.hasEnoughCoverage()) {
				filtered.add(expression);
			}
		}
		return filtered;
	}
	
	/**
	 * Counts rows of the given region type whose t statistic is a number, so a region whose test
	 * gave NaN is not counted.
	 */
	public int getRegionCount(ExpressedRegion.ExpressedRegionType type) {
		int count = 0;
		for(ExpressionResult expression : results) {
			if(expression.getRegion().getType() == type && !Double.isNaN(expression.getTTest())) {
				count ++;
			}
		}
		return count;
	}

	@Override
	public int getRowCount() {
		return results.size();
	}
	
	private static final String[] NAMES = {"Chr.", "Name", "logFC", "Ref seq.", "Tested seq.", "p-value", "q-value", "Type"};
	
	public static final int CHR = 0;
	public static final int NAME = 1;
	public static final int CHANGE = 2;
	public static final int REF = 3;
	public static final int OTHER = 4;
	public static final int PVALUE = 5;
	public static final int QVALUE = 6;
	public static final int TYPE = 7;
	public static final int TTEST = 8;
	public static final int DF = 9;
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex) {
		case CHR: return Chromosome.class;
		case NAME: return String.class;
		case CHANGE: return Double.class;
		case REF: return Double.class;
		case OTHER: return Double.class;
		case PVALUE: return Double.class;
		case QVALUE: return Double.class;
		case TYPE: return ExpressedRegion.ExpressedRegionType.class;
		case TTEST: return Double.class;
		case DF: return Double.class;
		}
		return Object.class;
	}
	
	@Override
	public Object getValueAt(int y, int x) {
		ExpressionResult result = results.get(y);
		switch(x) {
		case CHR: return result.getChromosome();
		case NAME: return result.getRegion().getName();
		// The logFC cell is Utils.log of the fold change with 2 as its second argument.
		case CHANGE: return Utils.log(result.getFoldChange(), 2);
		case REF: return result.getReference();
		case OTHER: return result.getOther();
		case PVALUE: return result.getPValue();
		case QVALUE: return result.getQValue();
		case TYPE: return result.getRegion().getType();
		case TTEST: return result.getTTest();
		case DF: return result.getDF();
		default: return null;
		}
	}
	
	@Override
	public String getCellTooltip(int x, int y) {
		String tooltip = null;
		switch(x) {
		case CHANGE: {
			ExpressionResult result = results.get(y);
			tooltip = "<html>";
			// The last line of this tooltip uses Math.log, the natural logarithm, unlike the
			// Utils.log call behind the logFC cell.
			tooltip += "Percent change : " + Utils.probabilityString(result.getChange()) + "<br>";
			tooltip += "Foldchange (FC): " + PVALUE_FORMATTER.format(result.getFoldChange()) + "<br>";
			tooltip += "Log foldchange : " + PVALUE_FORMATTER.format(Math.log(result.getFoldChange())) + "<br>";
			tooltip += "</html>";
			break; }
		case REF: {
			ExpressionResult result = results.get(y);
			tooltip = "<html>";
			tooltip += "Length normalized: " + PVALUE_FORMATTER.format(result.getRefPerThousand()) + "<br>";
			tooltip += "</html>";
			break; }
		case OTHER: {
			ExpressionResult result = results.get(y);
			tooltip = "<html>";
			tooltip += "Length normalized: " + PVALUE_FORMATTER.format(result.getOtherPerThousand()) + "<br>";
			tooltip += "</html>";
			break; }
		case PVALUE: {
			ExpressionResult result = results.get(y);
			// The p- and q-value tooltips show the full unformatted double, while the cells use
			// the five-decimal formatter.
			tooltip = "" + result.getPValue();
			break; }
		case QVALUE: {
			ExpressionResult result = results.get(y);
			tooltip = "" + result.getQValue();
			break; }
		}
		return tooltip;
	}
	
	@Override
	public boolean isCellPercentage(int x, int y) {
		return false;
	}
	
	@Override
	public String getDisplayedText(int x, int y, String original, Object value) {
		// A null value, as getValueAt returns for unknown columns, keeps the default text.
		if(value == null) {
			return original;
		}
		switch(x) {
		case PVALUE:
		case QVALUE: {
			return PVALUE_FORMATTER.format(value); }
		case REF:
		case OTHER:
			return formatterRaw.format(value);
		case CHANGE:
			return LOGFC_FORMATTER.format(value);
		default: return original;
		}
	}
	
	@Override
	public Color getCellTextColor(int x, int y, Object value) {
		// P-value text is green or red according to the FDR flag stored on the result, not the
		// p-value itself; q-values are coloured by Colors.getPvalueColor.
		if(x == PVALUE){
			ExpressionResult result = results.get(y);
			if(result.hasPassedFDR()) {
				return Colors.DARK_GREEN;
			}
			return Color.RED;
		} else if(x == QVALUE && value != null) {
			return Colors.getPvalueColor((Double) value);
		}
		return null;
	}
	
	@Override
	public Color getRowColor(int y) {
		ExpressionResult result = results.get(y);
		if(result.isRoI()) {
			return Colors.LIGHT_GREEN;
		}
		return null;
	}

	@Override
	public String[] getColumnNames() {
		return NAMES;
	}

	@Override
	public ExpressionResult getEntry(int y) {
		return results.get(y);
	}

	public List<ExpressionResult> getResults() {
		return results;
	}

}
