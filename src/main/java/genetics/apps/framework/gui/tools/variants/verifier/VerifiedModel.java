/*
 * A table model that shows a Verifier's result list, one row per VerifiedVariant. It keeps no copy
 * of the results: every row call reads verifier.getVariants() again. setVerifier is therefore how
 * new results appear, and its fireTableDataChanged tells the table to reread them. The column
 * index constants address the names and SIZES arrays by position, and the status of each row picks
 * its colour.
 */
package genetics.apps.framework.gui.tools.variants.verifier;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.HGVSDNA;

import java.awt.Color;

public class VerifiedModel extends TableModel<VerifiedVariant> {
    /**
     * The order here and in SIZES must match the index constants from STATUS = 0 to COVERAGE = 6.
     */
    private static String[] names = {"Status", "Chr.", "Position", "Name", "Orig. %", "Found %", "Coverage"};
    private static final int[] SIZES = {30, 10, 30, 20, 10, 10, 10};
    private static final String[] TOOLTIPS = null;
    private Verifier verifier;
    private static final int STATUS = 0;
    private static final int CHR = 1;
    private static final int POS = 2;
    private static final int NAME = 3;
    private static final int PERC_O = 4;
    private static final int PERC_F = 5;
    private static final int COVERAGE = 6;

    public VerifiedModel() {
    }

    public void setVerifier(Verifier verifier) {
        this.verifier = verifier;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        // Reporting zero rows before setVerifier keeps the table from calling the row methods,
        // which dereference verifier without a null check.
        if (verifier == null) {
            return 0;
        }
        return verifier.getVariants().size();
    }

    @Override
    public Class<?> getColumnClass(int x) {
        switch (x) {
            case STATUS:
                return VerifiedVariant.Status.class;
            case COVERAGE:
            case POS:
                return Integer.class;
            case PERC_O:
            case PERC_F:
                return Double.class;
            case CHR:
                return Chromosome.class;
            case NAME:
                return String.class;
            default:
                return Object.class;
        }
    }

    @Override
    public Object getValueAt(int y, int x) {
        VerifiedVariant variant = verifier.getVariants().get(y);
        switch (x) {
            case STATUS:
                return variant.getStatus();
            case CHR:
                return variant.getChromosome();
            case COVERAGE:
                return variant.getCoverage();
            case POS:
                // Shows the stored position plus one, so a stored 99 is displayed as 100.
                return variant.getVariant().getPosition() + 1;
            case PERC_O:
                // Orig. % is the frequency that the variant file gives for the variant.
                return Utils.probabilityString(variant.getVariant().getFrequency());
            case PERC_F:
                // Found % is the fraction of reads carrying the alternative base at this position.
                // For example, 30 supporting reads out of a coverage of 60 gives 0.5.
                return Utils.probabilityString(((double) variant.getSupportingReads()) / variant.getCoverage());
            case NAME:
                return HGVSDNA.getSimpleVariantName(variant.getVariant());
            default:
                return null;
        }
    }

    @Override
    public String[] getColumnNames() {
        return names;
    }

    @Override
    protected String[] getToolTips() {
        return TOOLTIPS;
    }

    @Override
    public int[] getPreferedSizes() {
        return SIZES;
    }

    public VerifiedVariant getVariant(int index) {
        return verifier.getVariants().get(index);
    }

    @Override
    public Color getRowColor(int y) {
        // The row colour is the colour of the row's Status constant, such as light green for Same.
        VerifiedVariant variant = verifier.getVariants().get(y);
        return variant.getStatus().getColor();
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public VerifiedVariant getEntry(int y) {
        // Same lookup as getVariant; the dialog's popup and title code reach rows through this
        // method.
        return verifier.getVariants().get(y);
    }
}
