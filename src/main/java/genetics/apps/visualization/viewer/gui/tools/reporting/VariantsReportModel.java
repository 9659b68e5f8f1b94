/*
 * Read-only table model that shows the variants held in a VariantMarked, computing every cell from
 * that list on each call instead of keeping copies. Coding names are produced against the selected
 * gene given at construction. unmarkVariant removes rows through the VariantMarked and then
 * signals a full data change.
 */
package genetics.apps.visualization.viewer.gui.tools.reporting;

import genetics.apps.visualization.viewer.data.dataSources.local.VariantMarked;
import genetics.lib.data.genes.Gene;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import javax.swing.table.AbstractTableModel;

public class VariantsReportModel extends AbstractTableModel {

    private VariantMarked marked;
    /**
     * The column order must match the index constants below.
     */
    private String columns[] = new String[]{"Genomic", "Coding", "Frequency", "Worst consequence", "Gene", "Type"};
    private Gene selectedGene;
    private final static int GENOMIC = 0;
    private final static int CODING = 1;
    private final static int FREQ = 2;
    private final static int CONS = 3;
    private final static int GENE = 4;
    private final static int TYPE = 5;

    public VariantsReportModel(VariantMarked marked, Gene g) {
        this.marked = marked;
        this.selectedGene = g;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (column) {
            case FREQ:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int index) {
        return columns[index];
    }

    @Override
    public int getRowCount() {
        return marked.getCount();
    }

    @Override
    public Object getValueAt(int row, int column) {
        VariantGensearch v = marked.getAll().get(row);

        switch (column) {
            case GENOMIC:
                return HGVSDNA.getGenomicName(v);
            case CODING:
                // Coding names are given only within 5000 positions on either side of the selected
                // gene. For a gene spanning 10000 to 20000, a variant at 4999 gets "", while one
                // at 5000 or at 25000 gets a name.
                if ((selectedGene.getStart() - 5000 <= v.getPosition())
                        && (selectedGene.getStop() + 5000 >= v.getPosition())) {
                    return HGVSDNA.getCodingName(v, selectedGene, selectedGene.getSelectedTranscript());
                } else {
                    return "";
                }
            case GENE:
                if (v.getGenesCount() > 0) {
                    return v.getGene(0).getName();
                } else {
                    return "";
                }
            case FREQ:
                return v.getFrequency();
            case CONS:
                // A dash stands for a variant with no worst consequence.
                if (v.getWorstConsequence() == null) {
                    return "-";
                } else {
                    return VariantTools.getConsequenceName(v.getWorstConsequence().getType());
                }
            case TYPE:
                return v.getMarkedType().name;
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Expects model indices in ascending order and works from the last one. If each removal shifts
     * later rows up, the indices still to be processed keep pointing at the same variants; with
     * {2, 5}, row 5 is removed first, then row 2.
     */
    public void unmarkVariant(int[] selectedRows) {
        if (selectedRows.length >= 0) {
            // Selected variants
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                marked.unmarkVariant(marked.getAll().get(selectedRows[i]));
            }

            // A full data-change event makes the table and its sorter reread the row count and
            // every cell after the removals.
            fireTableDataChanged();
        }
    }
}
