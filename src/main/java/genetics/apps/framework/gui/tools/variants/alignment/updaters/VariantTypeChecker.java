/*
 * Sets the worst consequence on each row's variant that has none yet, using that group's genes,
 * reference and regions of interest. It runs on a worker thread, reports progress to the list for
 * every row, and queues row updates on the event thread. A final refresh and the finish notice
 * follow only when no interrupt was seen.
 */
package genetics.apps.framework.gui.tools.variants.alignment.updaters;

import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsList;
import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsModel;
import genetics.lib.data.reference.Reference;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class VariantTypeChecker implements Runnable {

	private final AlignmentVariantsModel model;
	private final Genes[] genes;
	private final Reference[] references;
	private final AlignmentVariantsList list;
	private final RegionsOfInterest roi;
	
	public VariantTypeChecker(AlignmentVariantsModel model, JTable table, Genes[] genes, Reference[] references, AlignmentVariantsList list, RegionsOfInterest roi) {
		this.model= model;
		this.genes= genes;
		this.references= references;
		this.list= list;
		this.roi= roi;
	}
	
	public void run() {
		int checked= 0;
		// Counted once, so rows added during the run are not visited.
		int total= model.getRowCount();
		for(int index=0; !Thread.interrupted() && index<total; index++) {
			if(checkModelIndex(index))
				updateModel(index);
			// The 50th of 200 rows gives 49/200, shown as 24.
			list.typeProgressChanged((int)(100*(checked++/(double)total)));
		}
		
		if(!Thread.interrupted())
			updateModel();
	}
		
	
	/**
	 * Returns false when the variant already has a consequence, so repeat calls are cheap. A group
	 * without a reference gets UNCHECKED. On interrupt the computed result is dropped, leaving
	 * null for a later pass, yet true is still returned.
	 */
	public boolean checkModelIndex(int modelIndex) {
		VariantGensearch variant= model.getVariant(modelIndex);
		
		if(variant.getWorstConsequence() == null) {
			int groupIndex= model.getVariantsGroup(modelIndex);

			if(references[groupIndex] != null) {
				Consequence cons= VariantTools.getWorstConsequenceUsingRoI(genes[groupIndex], references[groupIndex], roi, variant);
				if(!Thread.currentThread().isInterrupted())
					variant.setWorstConsequence(cons);
			}
			else
				variant.setWorstConsequence(new Consequence(VariantTools.ConsequenceType.UNCHECKED, null));
			
			return true;
		}
		else
			return false;
	}
	
	private void updateModel(final int row) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				//technically, this is not required anymore, as the whole thing gets updated
				//after check
				model.fireTableRowsUpdated(row, row);
			}
		});
	}
	
	private void updateModel() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Exceptions from the refresh are swallowed, so typeProgressFinished still runs.
				try{model.fireTableDataChanged();}catch(Exception e) {}
				list.typeProgressFinished();
			}
		});
	}

}
