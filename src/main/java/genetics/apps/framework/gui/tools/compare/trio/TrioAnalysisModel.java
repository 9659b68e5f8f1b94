/*
 * Presents the variants of a TrioAnalyzer as table rows, one per variant, reading each cell live
 * from the analyzer by row index rather than copying the data. Swapping the analyzer through
 * setAnalizer replaces the whole content, and a null analyzer means an empty table. The parent and
 * child columns return numeric frequencies that are flagged as percentages and coloured by
 * zygosity. The type column returns the worst Consequence object itself, which the colouring, the
 * tooltip and the caller's sorter all depend on.
 */
package genetics.apps.framework.gui.tools.compare.trio;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * TableModel describing the result of trio analysis
 */
public class TrioAnalysisModel extends TableModel<TrioVariant> {
    /**
     * The analyzer providing the variants
     */
    
	private TrioAnalyzer analizer;
    /**
     * Column titles
     */
    private String[] columns = { "Chr", "Name", "Parent1", "Parent2", "Child", "Genes", "Type", "Prediction", "MAF" };
    /**
     * Preffered sizes for the columns
     */
    private int[] sizes = { 5, 15, 10, 10, 10, 20, 25, 15, 10 };
    /**
     * Tool tips to use, just set to null if you don't want to use them
     */
    private static final String[] TOOLTIPS = null;
    /**
     * CHR index
     */
    public static final int CHR = 0;
    /**
     * NAME index
     */
    public static final int NAME = 1;
    /**
     * PARENTA index
     */
    public static final int PARENTA = 2;
    /**
     * PARENTB index
     */
    public static final int PARENTB = 3;
    /**
     * CHILD index
     */
    public static final int CHILD = 4;
    /**
     * GENES index
     */
    public static final int GENES = 5;
    /**
     * TYPE index
     */
    public static final int TYPE = 6;
    /**
     * PRECITION index
     */
    public static final int PREDICTION = 7;
    /**
     * MAFindex
     */
    public static final int MAF = 8;

    /**
     * Allows at most five decimal places and drops trailing zeros, so 0.0123456 is shown as
     * "0.01235".
     */
    NumberFormat formatter = new DecimalFormat("###.#####");
	
    @Override
    public int getRowCount() {
    	// A null analyzer yields zero rows, so no cell is requested while no result is loaded;
    	// getValueAt and getCellTooltip rely on this because they use the analyzer without a null
    	// check.
    	if (analizer == null) {
    		return 0;
    	}
    	
        return analizer.getVariantsCount();
    }

    @Override
    public boolean isCellPercentage(int x, int y) {
        switch (x) {
        case PARENTA:
        case PARENTB:
        case CHILD:
            return true;
        }
        return false;
    }

    /**
     * Here y is the model row and x the column, the reverse of the argument order in
     * isCellPercentage and getCellTextColor.
     */
    @Override
    public Object getValueAt(int y, int x) {
    	TrioVariant variant = analizer.getVariant(y);
    	
        switch (x) {
        case CHR:
            return analizer.getChromosomeAtIndex(y).getName();
        case NAME:
            return HGVSDNA.getSimpleVariantName(variant.getVariantChild());
        case PARENTA:
            // A parent with no matching variant shows 0, so these columns always hold a Double,
            // which getCellTextColor casts.
            return variant.getVariantA() != null ? variant.getVariantA().getFrequency() : 0d;
        case PARENTB:
            return variant.getVariantB() != null ? variant.getVariantB().getFrequency() : 0d;
        case CHILD:
            return variant.getVariantChild().getFrequency();
        case GENES: {
        	// Gene names are joined by single spaces with no trailing space: genes A and B give "A
        	// B", and no genes gives an empty string.
        	String genes = "";
            for (int i=0; i<variant.getVariantChild().getGenesCount(); i++) {
            	genes += variant.getVariantChild().getGene(i).getName();
            	if (i != variant.getVariantChild().getGenesCount()-1) {
            		genes += " ";
            	}
            }
            return genes;
        }
        case TYPE:
            // Returns the Consequence object rather than text, so the TYPE comparator and
            // getCellTextColor can read its type value.
            return variant.getVariantChild().getWorstConsequence();
        case PREDICTION: {
        	VariantGensearch var = variant.getVariantChild();
            return var.getPredictionName();
        }
        case MAF: {
        	double maf = variant.getVariantChild().getPopulationFrequency();
        	// A negative population frequency marks a missing value and is shown as an empty cell.
        	if (maf < 0) return "";
        	return formatter.format(maf);
        }
        default:
            return null;
        }
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    @Override
    public int[] getPreferedSizes() {
        return sizes;
    }

    /**
     * Set the analyzer
     * @param analizer the analyzer to set
     */
    public void setAnalizer(TrioAnalyzer analizer) {
    	this.analizer = analizer;
    	// Fired after the swap so that attached views query the row count and the cells again from
    	// the new analyzer.
    	fireTableDataChanged();
    }

    /**
     * Get a variant
     * @param index The index of the variant
     * @return the variant
     */
    public VariantGensearch getVariant(int index) {
        // The index is a model index; a view row must be converted first when sorting is active.
        return analizer.getVariant(index).getVariantChild();
    }

    @Override
    protected String[] getToolTips() {
        return TOOLTIPS;
    }

    @Override
    public Color getCellTextColor(int x, int y, Object value) {
        switch (x) {
        case PARENTA:
        case PARENTB:
        case CHILD: {
            double frequency = (Double) value;
            // Homozygous is tested before heterozygous, and a frequency that matches neither keeps
            // the default colour by falling through to null.
            if (TrioAnalyzer.isHomozygous(frequency)) {
                return Color.pink;
            } else if (TrioAnalyzer.isHeterozygous(frequency)) {
                return Color.blue;
            }
            break;
        }
        case TYPE: {
            Consequence cons = (Consequence) value;
            if (cons != null) {
                // The colour is graded between green and red from the consequence type's numeric
                // value, with NO_CONSEQUENCE's value given as the reference.
                return Colors.getQualityColor(Color.green, Color.red, cons.getType().type, VariantTools.ConsequenceType.NO_CONSEQUENCE.type, 255);
            }
            break;
        }
        }
        return null;
    }

    @Override
    public String getCellTooltip(int x, int y) {
        // Only the type column has a tooltip, and it reads the consequence from the row again
        // instead of using the displayed value.
        if (x == TYPE) {
        	TrioVariant variant = analizer.getVariant(y);
            Consequence cons = variant.getVariantChild().getWorstConsequence();
            if (cons != null) {
                return VariantTools.getConsequenceDescription(cons.getType());
            }
        }
        return null;
    }
}
