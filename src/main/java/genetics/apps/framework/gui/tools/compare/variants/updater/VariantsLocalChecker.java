/*
 * Walks every model row on the calling thread and checks each variant against the known-variants
 * store, using the row's chromosome. Only rows whose variant ends up marked as locally known are
 * repainted, on the Swing event thread. Unlike the online checker, it ignores filtering, reports
 * no progress and never checks for interruption.
 */
package genetics.apps.framework.gui.tools.compare.variants.updater;

import genetics.apps.framework.gui.tools.compare.variants.CompareVariantsModel;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;

import javax.swing.SwingUtilities;

public class VariantsLocalChecker implements Runnable {
    
    
    private final CompareVariantsModel model;
    
    private final KnownVariants known;

    public VariantsLocalChecker(CompareVariantsModel model, KnownVariants known) {
        this.model = model;
        this.known = known;
    }
 
    
    @Override
    public void run() {
        
        for (int i = 0; i < model.getRowCount(); i++) {
            VariantGensearch variant = model.getVariant(i);
            Chromosome chr = model.getChromosome(i);
            known.checkVariant(variant, 0, chr);
            if (variant.isLocalyKnown()) {
                updateModel(i);
            }
        }
        
    }
    
    private void updateModel(final int row) {
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                model.fireTableRowsUpdated(row, row);
            }
        });
    }
}
