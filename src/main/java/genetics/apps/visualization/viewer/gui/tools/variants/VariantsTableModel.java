/*
 * Supplies a Swing table with one row per variant in a chromosome interval, taking the rows from
 * the controller's variant set when built and again on each setVariantInterval call. The *_INDEX
 * constants fix the column order, and titles, tooltips, preferedSizes and both switches must all
 * follow it, so a new column has to be added to all five together. Cell values are built on demand
 * from each VariantGensearch. The Type column computes the worst consequence the first time it is
 * shown and stores it on the variant, provided a valid gene is selected.
 */
package genetics.apps.visualization.viewer.gui.tools.variants;

import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsModel;
import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class VariantsTableModel
        extends
            AbstractTableModel {
    /**
     * Column headers in *_INDEX order; their count is what getColumnCount reports.
     */
    private final String [] titles = new String [] { "Position", "Var",
            "Quality", "Frequency", "Coverage", "Reads (Var)", "Var balance",
            "Pos balance", "Genes", "Type", "Known", "Prediction", "MAF" };

    private final String [] tooltips = new String [] {
            "Position on the chromosome",
            "Variant shortname in the forward direction (+)",
            "Average quality of the bases supporting this variant",
            "Frequency of appearance",
            "Amount of reads mapped at this position",
            "Amount of reads supporting this variant",
            "Forward/backward balance, 100% is the best value",
            "Forward/backward balance, 100% is the best value",
            "Number of genes affected", "Predicted type",
            "Information about the known status", "Consequence prediction",
            "Minor allele frequency, frequency at which this variant can be found in the 1000 genomes project" };

    /**
     * Preferred widths per column, in the same order as titles, for the view to apply.
     */
    private final int [] preferedSizes = new int [] { 30, 15, 15, 15, 20, 20,
            20, 20, 25, 30, 25, 20, 20 };

    public static final int POSITION_INDEX = 0;
    public static final int NAME_INDEX = 1;
    public static final int QUALITY_INDEX = 2;
    public static final int FREQUENCY_INDEX = 3;
    public static final int COVERAGE_INDEX = 4;
    public static final int READS_INDEX = 5;
    public static final int BALANCE_INDEX = 6;
    public static final int BALANCE_POS_INDEX = 7;
    public static final int GENES_INDEX = 8;
    public static final int TYPE_INDEX = 9;
    public static final int KNOWN_INDEX = 10;
    public static final int PREDICTION_INDEX = 11;
    public static final int MAF_INDEX = 12;

    private final ViewerController controller;
    private List <VariantGensearch> variants;

    /**
     * Shows at most five fraction digits and drops trailing zeros, so 0.5 prints with a single
     * fraction digit and 0.0123456 rounds to 0.01235.
     */
    NumberFormat formatter = new DecimalFormat("###.#####");

    /**
     * A null controller, or one without variants, gives an empty table; setVariantInterval later
     * needs both to be non-null.
     */
    public VariantsTableModel(ViewerController cont, int start, int stop) {
        this.controller = cont;
        if (cont != null && cont.getVariants() != null) {
            this.variants = cont.getVariants().getRegion(start, stop);
        } else {
            this.variants = Collections.emptyList();
        }

        // Replaces the placeholder text for the Known column in this instance's tooltip array.
        tooltips[KNOWN_INDEX] = AlignmentVariantsModel.getKnownTooltip();
    }

    /**
     * Swaps in the variants of the new interval and fires a full data change so the table reloads
     * its rows and any sorter rebuilds.
     */
    public void setVariantInterval(int start, int stop) {
        variants = controller.getVariants().getRegion(start, stop);
        fireTableDataChanged();
    }

    public void checkConsequences() {
        VariantTools.loadVariantConsquences(variants, controller.getGenes(),
                controller.getReference());
    }

    /**
     * The getters below hand out the arrays themselves, so a caller that changes an entry changes
     * the model's headers, tooltips or widths.
     */
    public String [] getTitles() {
        return titles;
    }

    public String [] getToolTips() {
        return tooltips;
    }

    public int [] getPreferedSizes() {
        return preferedSizes;
    }

    @Override
    public int getColumnCount() {
        return titles.length;
    }

    @Override
    public int getRowCount() {
        return variants.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Returns null for a row past the end instead of throwing, for example when the list has
        // shrunk but the view still asks for an old row count.
        if (rowIndex >= variants.size()) {
            return null;
        }

        VariantGensearch var = variants.get(rowIndex);
        switch (columnIndex) {
            case POSITION_INDEX :
                // Adds one to the stored position, so a variant stored at 99 shows as 100.
                return var.getPosition() + 1;
            case NAME_INDEX :
                // The short name follows the controller's strand, so it changes when reverse view
                // is toggled.
                return HGVSDNA.getSimpleVariantName(var,
                        controller.isReverse());
            case QUALITY_INDEX :
                return var.getQuality();
            case FREQUENCY_INDEX :
                return var.getFrequency();
            case COVERAGE_INDEX :
                // Coverage and reads are taken for index 0 only.
                return var.getCoverage(0);
            case READS_INDEX :
                return var.getReads(0);
            case BALANCE_INDEX :
                return var.getBalance();
            case BALANCE_POS_INDEX :
                return var.getPositionBalance();
            case GENES_INDEX :
                // Joins gene names with single spaces and no trailing space; genes A and B give "A
                // B", and no genes gives an empty string.
                String genes = "";
                for (int i = 0; i < var.getGenesCount(); i++) {
                    genes += var.getGene(i).getName();
                    if (i != var.getGenesCount() - 1) {
                        genes += " ";
                    }
                }
                return genes;
            case TYPE_INDEX :
                // The computed consequence is stored on the variant, so later repaints skip the
                // work; without a valid selected gene nothing is computed.
                Consequence cons = var.getWorstConsequence();
                if (cons == null && controller.getSelectedGene().isValid()) {
                    cons = VariantTools.getWorstVisibleConsequence(
                            controller.getGenes(), controller.getReference(),
                            var);
                    var.setWorstConsequence(cons);
                }

                if (cons == null) {
                    // The UNCHECKED fallback is built fresh and not stored, so the lookup is tried
                    // again on the next paint.
                    return new Consequence(VariantTools.ConsequenceType.UNCHECKED, null);
                }
                return cons;
            case KNOWN_INDEX :
                return VariantTools.getIsVariantKnownString(var,
                        controller.getKnownVariants());
            case PREDICTION_INDEX :
                return var.getPredictionName();
            case MAF_INDEX :
                // Negative infinity shows as blank, any other negative value as "?", and zero or
                // more as a formatted number.
                double maf = var.getPopulationFrequency();
                if (maf < 0) {
                    if (maf == Double.NEGATIVE_INFINITY) {
                        return "";
                    } else {
                        return "?";
                    }
                } else {
                    return formatter.format(maf);
                }
            default :
                return "---";
        }
    }

    /**
     * Tells JTable's renderers and sorters what type to expect in each column; any index not
     * listed falls back to String.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case POSITION_INDEX :
                return Integer.class;
            case NAME_INDEX :
                return String.class;
            case QUALITY_INDEX :
                return Double.class;
            case FREQUENCY_INDEX :
                return Double.class;
            case COVERAGE_INDEX :
                return Integer.class;
            case READS_INDEX :
                return Integer.class;
            case BALANCE_INDEX :
                return Double.class;
            case BALANCE_POS_INDEX :
                return Double.class;
            case GENES_INDEX :
                return String.class;
            case TYPE_INDEX :
                return String.class;
            case KNOWN_INDEX :
                return String.class;
            case PREDICTION_INDEX :
                return String.class;
            case MAF_INDEX :
                return String.class;
            default :
                return String.class;
        }
    }

    /**
     * Takes a model index, so a caller holding a sorted or filtered view row must convert it
     * first, as VariantsUpdater does.
     */
    public VariantGensearch getVariant(int index) {
        return variants.get(index);
    }
}
