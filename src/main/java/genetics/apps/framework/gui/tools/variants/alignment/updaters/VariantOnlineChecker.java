/*
 * Annotates each row's variant through its group's variant info manager, either by a live lookup
 * (online) or from the cache only. It runs on a worker thread and queues a row update on the event
 * thread for each variant that ends up with an ID. At the end it queues a full table refresh and
 * tells the listener the job finished. The loop stops at the first iteration that sees the thread
 * interrupted.
 */
package genetics.apps.framework.gui.tools.variants.alignment.updaters;

import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsModel;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Checks variants online or against the cache of the variant info managers.
 */
public class VariantOnlineChecker implements Runnable {

	private final AlignmentVariantsModel model;
	private final JTable table;
	private final boolean online;
	private final VariantInfoManager[] managers;
	private final ProgressListener<Object> progressListener;
	
	/**
	 * Only honoured in online mode; it must be set before run starts.
	 */
	private boolean resetAnnotation= false;
	
	public VariantOnlineChecker(AlignmentVariantsModel model, VariantInfoManager[] managers, JTable table, boolean online, ProgressListener<Object> progressListener) {
		this.model= model;
		this.table= table;
		this.online= online;
		this.managers= managers;
		this.progressListener= progressListener;
	}
	
	public void setResetAnnotation(boolean reset) {
		this.resetAnnotation= reset;
	}
	
	@Override
	public void run() {
		int checked= 0;
		for(int index=0; !Thread.interrupted() && index<model.getRowCount(); index++) {
			// In online mode, rows hidden by the view's filter (view index -1) are skipped;
			// offline mode checks every model row.
			int viewIndex= table.convertRowIndexToView(index);
			if(viewIndex != -1 || !online) {
				VariantGensearch variant= model.getVariant(index);	
				int groupIndex= model.getVariantsGroup(index);
				
				//Single threaded
				if(online) {
					if(resetAnnotation)
						variant.resetAnnotations();
					
					// Indexed by group, so managers needs one entry per group of the model.
					managers[groupIndex].checkVariantSlow(variant);
				}
				else
					managers[groupIndex].checkVariantCache(variant);
	
				if(variant.getID() != null) {
					updateModel(index);
				}
				// Divided by the view's row count: the 30th visible row of 120 gives 29/120, shown
				// as 24.
				progressListener.progressChanged(this, (int)(100*(checked++/(double)table.getRowCount())));
			}
		}
		// Queued with invokeLater after the row updates, so the refresh runs after them;
		// jobFinished is called on this thread and may come first.
		updateModelComplete();
		progressListener.jobFinished(this);
	}
	
	

	private void updateModelComplete() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				model.fireTableDataChanged();
			}
		});
	}
	
	private void updateModel(final int row) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				//inform model the fact this variant is now known
				model.fireTableRowsUpdated(row, row);
			}
		});
	}
}
