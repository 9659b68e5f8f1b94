/*
 * Table model showing one category's correlation features, one read-only row per feature, with
 * values taken from the feature's public fields. The CHANGE column is derived from selected and
 * expected counts and marked as a percentage cell. P-values are formatted with the shared
 * five-decimal formatter and coloured by threshold. Rows are sortable, and getEntry returns the
 * feature for filters and popups.
 */
package genetics.apps.framework.gui.tools.compare.expression.correlation;

import genetics.apps.framework.gui.tools.compare.expression.ExpressionResultModel;
import genetics.apps.framework.gui.tools.compare.expression.correlation.FeatureExpressionAnalysis.CorrelationFeature;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.util.List;

public class AdvancedStatsModel extends TableModel<CorrelationFeature> {

	/**
	 * Null until setFeatures is called; getRowCount reports zero until then.
	 */
	private List<CorrelationFeature> features;
	
	public void setFeatures(List<CorrelationFeature> features) {
		this.features = features;
		fireTableDataChanged();
	}
	
	private static final String[] COLUMNS = new String[] {"Name", "Change", "Relation", "PValue", "Selected", "Expected", "Analyzed", "Total", "Up", "Down"};
	private static final String[] TOOLTIPS = new String[] {"Name of the tested features", "Average change in expression on all regions with this feature", "Amount of regions with this feature", "Whetever this feature is connected or not to the observed change",
			"PValue", "Amount of regions selected with this feature", "Amount of regions expected in the selected regions", "Total count of regions with that feature",
			"Amount of regions with this feature in the filteded general population", "Amount of upregulated regions with this feature", "Amount of downregulated regions with this feature"};
	
	public static final int NAME = 0;
	public static final int CHANGE = 1;
	public static final int RELATION = 2;
	public static final int PVALUE = 3;
	/**
	 * The constants follow COLUMNS order: PASS is the "Selected" column, COUNT is "Analyzed", and
	 * POSITIVE and NEGATIVE are "Up" and "Down".
	 */
	public static final int PASS = 4;
	public static final int EXPECTED = 5;
	public static final int COUNT = 6;
	public static final int TOTAL = 7;
	public static final int POSITIVE = 8;
	public static final int NEGATIVE = 9;
	
	
	
	@Override
	protected String[] getToolTips() {
		return TOOLTIPS;
	}
	@Override
	public int getRowCount() {
		if(features == null) {
			return 0;
		}
		return features.size();
	}

	@Override
	public Class<?> getColumnClass(int x) {
		switch(x) {
		case NAME: return String.class;
		case CHANGE: return Double.class;
		case RELATION: return String.class;
		case PVALUE: return Double.class;
		case PASS: return Integer.class;
		case EXPECTED: return Integer.class;
		case TOTAL: return Integer.class;
		case COUNT: return Integer.class;
		case POSITIVE: return Integer.class;
		case NEGATIVE: return Integer.class;
		}
		return String.class;
	}

	@Override
	public Object getValueAt(int y, int x) {
		CorrelationFeature feature = features.get(y);
		switch(x) {
		case NAME: return feature.getName();
		case CHANGE: {
			// Relative excess of selected over expected: pass 15 with expected 10 gives 5/10 =
			// 0.5. When expected is 0, the result is infinity if change is positive and 0.0
			// otherwise.
			int change = feature.pass - feature.expected;
			if(feature.expected > 0) {
				return ((double)change) / feature.expected;
			} else if(change > 0){
				return Double.POSITIVE_INFINITY;
			} else {
				return 0.0;
			}
		}
		case RELATION: return feature.connected ? "Yes" : "No";
		case PVALUE: return feature.pValue; 
		case PASS: return feature.pass; 
		case EXPECTED: return feature.expected; 
		case COUNT: return feature.count; 
		case TOTAL: return feature.total; 
		case POSITIVE: return feature.positive; 
		case NEGATIVE: return feature.negative; 
		}
		return null;
	}
	
	@Override
	public String[] getColumnNames() {
		return COLUMNS;
	}
	@Override
	public String getCellTooltip(int x, int y) {
		// Only the PVALUE column has a tooltip, and it shows the raw unformatted value.
		if(x == PVALUE) {
			CorrelationFeature feature = features.get(y);
			return "PValue: " + feature.pValue;
		}
		return null;
	}
	
	@Override
	public boolean isSortable() {
		return true;
	}
	
	/**
	 * Only the CHANGE ratio is flagged as a percentage cell.
	 */
	@Override
	public boolean isCellPercentage(int x, int y) {
		return x == CHANGE;
	}
	@Override
	public String getDisplayedText(int x, int y, String original, Object value) {
		// P-values use the shared five-decimal pattern; every other column keeps its default text.
		if(x == PVALUE) {
			return ExpressionResultModel.PVALUE_FORMATTER.format(value);
		}
		return original;
	}
	
	@Override
	public Color getCellTextColor(int x, int y, Object value) {
		// Thresholds: below 0.01 is dark green, below 0.05 is the 0x8f8f00 colour, anything else
		// is red; e.g. 0.03 gets the middle colour.
		if(x == PVALUE && value != null) {
			double pvalue = (Double) value;
			if(pvalue < 0.01) {
				return Colors.DARK_GREEN;
			} else if(pvalue < 0.05) {
				return new Color(0x8f8f00);
			} else {
				return Color.RED;
			}
		}
		
		return null;
	}
	@Override
	public CorrelationFeature getEntry(int y) {
		return features.get(y);
	}

}
