/*
 * Fills in per-variant data on a background thread for the variants of the selected gene, and asks
 * the table to refresh each row it changes. The type given at construction picks the job in run.
 * KNOWNSTATUS checks the variant cache for every row, then, unless local, looks up each variant
 * that has no ID, pausing between lookups. CONSEQUENCE computes missing worst consequences. Rows
 * are walked in view order and mapped to model indices, so the list from getVariants must line up
 * with the table model's list. Refreshes go through the Swing event queue, progress goes to the
 * optional GUI, and stopThread ends the loops before the next row.
 */
package genetics.apps.visualization.viewer.gui.tools.variants;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.genes.Gene;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class VariantsUpdater
        extends
            Thread {
    /**
     * Job selectors for the type argument; any other value makes run do nothing.
     */
    public static final int KNOWNSTATUS = 0;
    public static final int CONSEQUENCE = 1;

    private ViewerController controller;
    private JTable table;

    private static final int UPDATE_SLEEP = 100;
    private boolean stop = false;
    /**
     * Set once the cache pass has finished, so that pass runs only once for this instance.
     */
    private boolean checkedLocal = false;

    /**
     * When true, only the cache pass runs and the slow per-variant lookups are skipped.
     */
    private boolean local = false;
    private int type = KNOWNSTATUS;

    private VariantsListGUI gui = null;

    // Internal updater for updating the model from the event
    // queue
    private class RowUpdater
            implements
                Runnable {
        private int row;

        public RowUpdater(int row) {
            this.row = row;
        }

        /**
         * Runs on the event dispatch thread. The catch covers a row that disappeared between
         * scheduling and running, for example after the interval changed.
         */
        @Override
        public void run() {
            try {
                getModel().fireTableRowsUpdated(row, row);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    public VariantsUpdater(ViewerController controller, JTable table,
            boolean local, int type) {
        this.table = table;
        this.controller = controller;
        this.local = local;
        this.type = type;
    }

    public void setGui(VariantsListGUI gui) {
        this.gui = gui;
    }

    public void setTable(JTable table) {
        this.table = table;
    }

    public void stopThread() {
        stop = true;
    }

    /**
     * Assumes the table's model is a VariantsTableModel; any other model makes this cast throw.
     */
    private VariantsTableModel getModel() {
        return (VariantsTableModel) table.getModel();
    }

    /**
     * Schedules a refresh only if the row exists now; the row can still vanish before the queued
     * task runs.
     */
    private void updateModel(int row) {
        if (table != null && getModel() != null && getModel().getRowCount() > row) {
            SwingUtilities.invokeLater(new RowUpdater(row));
        }
    }

    /**
     * Must give the same list, in the same order, that the table model holds, or model indices
     * would point at the wrong variants.
     */
    private List <VariantGensearch> getVariants() {
        Gene gene = controller.getSelectedGene();
        return controller.getVariants().getRegion(gene.getStart(),
                gene.getStop());
    }

    private void checkKnownStatus() {
        if (gui != null) {
            gui.setUpdaterProgress(0);
        }

        List <VariantGensearch> variants = getVariants();

        // With a table, the loop counts the table's visible rows instead of the list size, and
        // each view row is mapped to a model index before use.
        int total = variants.size();
        boolean useTable = false;
        if (table != null) {
            total = table.getRowCount();
            useTable = true;
        }

        // First check the variant cache
        if (!this.checkedLocal) {
            for (int row = 0; row < total && !stop; row++) {
                int index = row;
                if (useTable) {
                    index = table.convertRowIndexToModel(row);
                }

                VariantGensearch variant = variants.get(index);
                controller.getVariantInfo().checkVariantCache(variant);

                updateModel(index);
            }
            checkedLocal = true;
        }

        if (!local && useTable) {
            // Fetches the gene's variants again, so this pass sees the region's current list
            // rather than the one used for the cache pass.
            variants = controller.getVariants().getRegion(
                    controller.getSelectedGene().getStart(),
                    controller.getSelectedGene().getStop());

            // Slow check of variants without an ID (and update table)
            for (int row = 0; row < table.getRowCount() && !stop; row++) {
                int index = table.convertRowIndexToModel(row);

                VariantGensearch variant = variants.get(index);
                if (variant.getID() == null) {
                    controller.getVariantInfo().checkVariantSlow(variant);
                    updateModel(index);
                    // Pause between slow lookups
                    try {
                        // Sleeps 100 ms only after a slow lookup; rows that already have an ID are
                        // passed over without a pause.
                        sleep(VariantsUpdater.UPDATE_SLEEP);
                    } catch (InterruptedException e) {
                        Utils.logException(e);
                    }
                }

                if (gui != null) {
                    // Progress is the share of rows passed so far, so row 5 of 20 reports 0.25;
                    // the value reaches 1 only through the final call.
                    gui.setUpdaterProgress(row / (double) table.getRowCount());
                }
            }
            if (gui != null) {
                gui.setUpdaterProgress(1);
            }
        }
    }

    private void checkConsequences() {
        // Needs both gui and table to be set, since both are used here without a null check.
        gui.setUpdaterProgress(0);
        List <VariantGensearch> variants = getVariants();
        for (int row = 0; row < table.getRowCount() && !stop; row++) {
            int index = table.convertRowIndexToModel(row);

            VariantGensearch variant = variants.get(index);
            // Calculate consequence if not done yet
            if (variant.getWorstConsequence() == null) {
                VariantsUpdater.updateVariant(variant, controller);
                updateModel(index);
            }

            gui.setUpdaterProgress(row / (double) table.getRowCount());
        }
        gui.setUpdaterProgress(1);
    }

    /**
     * Computes the worst visible consequence and stores it on the variant, the same value the
     * table model computes for its Type column.
     */
    public static void updateVariant(VariantGensearch variant,
            ViewerController controller) {
        Consequence cons = VariantTools.getWorstVisibleConsequence(
                controller.getGenes(), controller.getReference(), variant);
        variant.setWorstConsequence(cons);
    }

    @Override
    public void run() {
        if (type == KNOWNSTATUS) {
            checkKnownStatus();
        } else if (type == CONSEQUENCE) {
            checkConsequences();
        }
    }
}
