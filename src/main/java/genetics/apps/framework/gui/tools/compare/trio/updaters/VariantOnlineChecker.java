/*
 * Walks the model's rows on the calling thread and skips rows hidden by the table's filter. For
 * each visible row it queues a row-updated event on the Swing event thread and reports a
 * percentage to the listener. After the loop, whether it ran out of rows or the thread was
 * interrupted, it queues a full data-changed event and then tells the listener the job finished.
 */
package genetics.apps.framework.gui.tools.compare.trio.updaters;

import genetics.apps.framework.gui.tools.compare.trio.TrioAnalysisModel;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.variants.store.VariantInfoManager;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Refreshes the rows of the model for the visible variants and reports the progress
 *
 */
public class VariantOnlineChecker implements Runnable
{

	private final TrioAnalysisModel model;
	private final JTable table;
	private final boolean online;
	private final VariantInfoManager[] managers;
	private final ProgressListener<VariantOnlineChecker> progressListener;
	
	public VariantOnlineChecker( TrioAnalysisModel model, VariantInfoManager[] managers,  JTable table, boolean online, ProgressListener<VariantOnlineChecker> progressListener)
	{
		this.model = model;
		this.table = table;
		this.online =online;
		this.managers = managers;
		this.progressListener = progressListener;
	}

	@Override
	public void run()
	{
		int checked = 0;
		
		for( int index = 0; !Thread.interrupted() && index < model.getRowCount(); index ++)
		{
			int viewIndex = table.convertRowIndexToView( index );			
			if ( viewIndex != -1)
			{
				model.getVariant( index);
				updateModel( index);
				// checked counts the visible rows before this one, so the first report is 0: with
				// 4 visible rows the reports are 0, 25, 50 and 75, and 100 is never sent from
				// here.
				progressListener.progressChanged( this, (int)(((double)checked++ / (double)table.getRowCount())*100.0));
			}			
		}
		updateModelComplete();
		progressListener.jobFinished( this);
	}	
	

	private void updateModelComplete()
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				model.fireTableDataChanged();				
			}
		});
	}

	private void updateModel( final int row)
	{		
		SwingUtilities.invokeLater( new Runnable()
		{
			
			@Override
			public void run()
			{
				model.fireTableRowsUpdated(row, row);
			}
		});
	}
	
	
	
}
