package genetics.apps.framework.gui.tools.variants.alignment.updaters;

import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsModel;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;

import javax.swing.SwingUtilities;

/**
 * Checks variants against local known variants file in a separate thread.
 * Informs Model after every successfully checked variant
 */
public class VariantLocalChecker implements Runnable {

	private final AlignmentVariantsModel model;
	private final KnownVariants known;
	
	public VariantLocalChecker(AlignmentVariantsModel model, KnownVariants known) {
		this.model= model;
		this.known= known;
	}
	
	@Override
	public void run() {
		// Runs off the event thread, and the row count is read again on every pass.
		for(int i=0; i<model.getRowCount(); i++) {
			VariantGensearch variant= model.getVariant(i);
			
			int variantGroup= model.getVariantsGroup(i);
			Chromosome chr= model.getGroupChromosome(variantGroup);
			known.checkVariant(variant, 0, chr);
			// Only rows that became locally known are refreshed.
			if(variant.isLocalyKnown()) {
				//inform model the fact this variant is now known
				updateModel(i);
			}
		}
	}
	
	/**
	 * The row update is posted to the event dispatch thread, because Swing table models must fire
	 * their events there.
	 */
	private void updateModel(final int row) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				//inform model the fact this variant is now known
				model.fireTableRowsUpdated(row, row);
			}
		});
	}
}
