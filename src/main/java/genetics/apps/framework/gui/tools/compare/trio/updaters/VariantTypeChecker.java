/*
 * Fills in the worst consequence of each visible trio variant on the calling thread and refreshes
 * the table as it goes. For every index the table's filter keeps, checkModelIndex computes the
 * consequence of the child variant if none is stored yet, and then a row-updated event is queued
 * on the Swing event thread. After the loop, whether it ended or was interrupted, a full
 * data-changed event is queued.
 */
package genetics.apps.framework.gui.tools.compare.trio.updaters;

import genetics.apps.framework.gui.tools.compare.trio.TrioAnalysis;
import genetics.apps.framework.gui.tools.compare.trio.TrioAnalysisModel;
import genetics.apps.framework.gui.tools.compare.trio.TrioAnalyzer;
import genetics.lib.data.reference.Reference;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.io.FileNotFoundException;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Updates the model with the type of the variants
 *
 */
public class VariantTypeChecker implements Runnable
{

	private final TrioAnalyzer analizer;

	private final TrioAnalysisModel model;

	private final JTable table;

	private final TrioAnalysis list;

	public VariantTypeChecker( TrioAnalyzer analizer, TrioAnalysisModel model, JTable table, TrioAnalysis list)
	{
		this.analizer = analizer;
		this.model = model;
		this.table = table;
		this.list = list;
	}

	@Override
	public void run()
	{
		int checked = 0;
		// Indexes come from the analyzer's variant count but are used as model row indexes; rows
		// hidden by the table's filter give -1 and are skipped.
		for( int index = 0; !Thread.interrupted() && index < analizer.getVariantsCount(); index ++)
		{
			int viewIndex = table.convertRowIndexToView( index );			
			if ( viewIndex != -1)
			{
				try
				{
					checkModelIndex( index);
				} catch ( FileNotFoundException e )
				{
					e.printStackTrace();
				}
				// The row is refreshed even when the lookup threw, so it redraws with whatever
				// consequence it already holds.
				updateModel( index);
			}			
		}
		updateModel();
	}
	
	public void checkModelIndex( int modelIndex) throws FileNotFoundException
	{
		VariantGensearch variant = analizer.getVariant( modelIndex).getVariantChild(); //use always one of the child variants
		// Only variants without a stored consequence are computed, so rerunning the checker skips
		// those already done.
		if ( variant.getWorstConsequence() == null)
		{
			Chromosome chromsome = analizer.getChromosomeAtIndex( modelIndex);
			Genes genes = analizer.getGenesForChromosome( chromsome );
			Reference reference = analizer.getReferenceForChromosome( chromsome );
			
			if( genes != null && reference != null)
			{
				Consequence cons = VariantTools.getWorstConsequence( genes, reference, variant);						
				variant.setWorstConsequence( cons );
			} else
			{
				// Without genes or reference the variant is marked UNCHECKED, a non-null value, so
				// later passes do not retry it.
				variant.setWorstConsequence( new Consequence( VariantTools.ConsequenceType.UNCHECKED, null ) );
			}
		}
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
	
	private void updateModel()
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
}
