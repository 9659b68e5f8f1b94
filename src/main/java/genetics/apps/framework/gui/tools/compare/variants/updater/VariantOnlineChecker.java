/*
 * Runs as a worker task that checks each model row the table currently shows, using the variant
 * info manager of the comparator that row belongs to. In online mode each check takes the slow
 * path and is followed by a 100 ms pause; otherwise only the cache is used. Each checked row is
 * repainted on the Swing event thread and progress is reported. At the end the whole table is
 * refreshed and the listener is told the job finished.
 */
package genetics.apps.framework.gui.tools.compare.variants.updater;

import genetics.apps.framework.gui.tools.compare.variants.CompareVariantsModel;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;

import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class VariantOnlineChecker implements Runnable {

    
    private final CompareVariantsModel model;
    
    private final JTable table;
    
    private final boolean online;
    
    /**
     * Parallel to the model's comparators: manager i serves the rows of comparator i.
     */
    private final List<VariantInfoManager> managers;
    
    
    
    
    public VariantOnlineChecker(CompareVariantsModel model, List<VariantInfoManager> managers, JTable table, boolean online, 
            ProgressListener<VariantOnlineChecker> progressListener) {
        this.model = model;
        this.table = table;
       
        this.online = online;
        this.managers = managers;
        this.progressListener = progressListener;
    }
    
    
    
    
    
    
    private final ProgressListener<VariantOnlineChecker> progressListener;
    
    
    
    
    
    @Override
    public void run() {
        int checked = 0;
        // Thread.interrupted clears the flag as it tests it, so an interrupt stops the loop before
        // the next row.
        for (int index = 0; !Thread.interrupted() && index < model.getRowCount(); index++) {
            int viewIndex = table.convertRowIndexToView(index);
            if (viewIndex == -1) {
                // row is filtered
                continue;
            }
            
            VariantGensearch variant = model.getVariant(index);
            if (online) {
                managers.get(CompareVariantsModel.getComparatorIndex(model.getComparators(), index)).checkVariantSlow(variant);
                try {
                    // Spaces successive slow checks at least 100 ms apart.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // keep the interrupt so the loop stops
                    Thread.currentThread().interrupt();
                }
            } else {
                managers.get(CompareVariantsModel.getComparatorIndex(model.getComparators(), index)).checkVariantCache(variant);
            }
            updateModel(index);
            
            // checked counts only shown rows and is post-incremented, so the first report is 0.
            // With 200 shown rows, the 100th reports 99 / 200 * 100 = 49.5, cast to 49.
            progressListener.progressChanged(this, (int) (((double) checked++) / ((double) table.getRowCount()) * 100));
            
           
        }
        
        // invokeLater runs tasks in order, so this full refresh comes after every queued row
        // update.
        updateModelComplete();
        
        progressListener.jobFinished(this);
        
    }
    
    
    private void updateModelComplete() {
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                model.fireTableDataChanged();
            }
        });
    }
    
    private void updateModel(final int row) {
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                model.fireTableRowsUpdated(row, row);
            }
        });
    }
}
