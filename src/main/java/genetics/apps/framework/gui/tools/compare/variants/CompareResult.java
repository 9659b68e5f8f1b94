/*
 * Shows the rows of a CompareVariantsModel in a sortable, filterable table with a filter panel,
 * action buttons, a right-click menu and a progress bar. The constructor builds the widgets, but
 * setup must run before use: it stores the comparators, builds one plugin list per comparator,
 * installs the row sorter and its column comparators, and starts a local and an online checker
 * thread. The filter panel calls dataUpdated, which installs the shared row filter on that sorter.
 * The online checker reports back through the ProgressListener methods, which drive the progress
 * bar, while die and the Previous action interrupt both threads.
 */
package genetics.apps.framework.gui.tools.compare.variants;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.compare.variants.AgregatedVariant;
import genetics.apps.framework.data.external.compare.variants.VariantComparator;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.compare.variants.updater.VariantOnlineChecker;
import genetics.apps.framework.gui.tools.compare.variants.updater.VariantsLocalChecker;
import genetics.apps.framework.gui.tools.variants.alignment.genes.AffectedGene;
import genetics.apps.framework.gui.tools.variants.alignment.genes.AffectedGenesDialog;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.variants.gensearch.GensearchVariantsWriter;
import genetics.lib.data.variants.vcf.VCFWriter;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.gui.tables.TableTooltip;
import genetics.lib.gui.variants.VariantFilterPanel;
import genetics.lib.gui.variants.VariantGuiUtils;
import genetics.lib.gui.variants.VisualVariantFilter;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.plugins.PluginFactory;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Displays the result of the comparision
 *
 */

public class CompareResult extends JPanel implements ProgressListener<VariantOnlineChecker>, DataUpdatedListener<VariantFilterPanel>
{

	/**
	 * Set by setup, then emptied and set to null by the Previous action; the Check online,
	 * Affected genes and popup actions read it, so they need setup to have run.
	 */
	private List<VariantComparator> comparators;

	private final JTable table;

	private final CompareVariantsModel model = new CompareVariantsModel();

	private final FrameWorkController controller;

	private final CompareVariantsWizard wizard;

	private final JTableExcelCopyTool copyTool;

	private final CompareResult me = this; //needed for dialog locations

	/**
	 * One plugin list per comparator, in the same order as comparators, so
	 * CompareVariantsModel.getComparatorIndex picks both the plugins and the alignments of a row;
	 * empty until setup runs.
	 */
	private List<List<AbstractVariantsPlugin>> plugins = Collections.emptyList();

	private final JProgressBar progress = new JProgressBar( 0, 100 );

	private final VariantFilterPanel filters;

	/**
	 * Created in setup, and dataUpdated relies on it existing.
	 */
	private TableRowSorter<TableModel> sorter;

	/**
	 * Single filter instance reused by the sorter; dataUpdated only swaps its filter list.
	 */
	private final MyRowfilter filter = new MyRowfilter();

	/**
	 * Current online checker thread; runOnlineChecker interrupts and replaces it.
	 */
	private Thread onlineChecker;

	private Thread localChecker;

	/**
	 * Hides rows that any non-empty visual filter rejects for the row's variant and chromosome;
	 * with no filter list, or an empty one, every row passes.
	 */
	private class MyRowfilter extends RowFilter<TableModel, Integer>
	{

		private List<VisualVariantFilter> filters;

		@Override
		public boolean include( javax.swing.RowFilter.Entry<?extends TableModel, ?extends Integer> entry )
		{
			if ( filters == null || filters.isEmpty())
				return true;

			// The entry identifier is the model row index, which is what the model lookups below
			// take.
			int index = entry.getIdentifier();

			AgregatedVariant variant = model.getEntry( index );
			Chromosome chromosome = model.getChromosome( index );

			// dataUpdated keeps the list sorted by ascending importance, so filters are tried in
			// that order and the first rejection ends the check.
			for( VisualVariantFilter filter : filters)
			{
				if ( filter.isNotEmptyFilter() && !filter.isValidVariant( variant.getVariant(), chromosome ))
					return false;
			}

			return true;
		}


	}

	/**
	 * Creates a new instance
	 * @param controller
	 * @param wizard
	 */
	public CompareResult( FrameWorkController controller, CompareVariantsWizard wizard )
	{
		this.controller = controller;
		this.wizard = wizard;
		// The action fields used here are instance field initializers, which Java runs before the
		// constructor body, so they are already set although declared further down.
		add( SwingTools.createRightAlignedLine( new JButton( affectedGenes ), new JButton( checkOnline )) );
		progress.setVisible( false );
		add( progress );
		table = genetics.lib.gui.tables.TableModel.createTable( model );
		model.setKnownVariants( controller.getKnownVariants() );
		table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
		copyTool = new JTableExcelCopyTool( table );
		// The popup action reads the mouse event from its "event" value, so the listener is
		// expected to store it there before invoking the action.
		table.addMouseListener( new TableMouseListener( null, popup ) );
		JScrollPane scroll = new JScrollPane( table );
		add( scroll );

		// Passing this registers the panel as the DataUpdatedListener, so each filter change
		// reaches dataUpdated.
		filters = new VariantFilterPanel( this, controller.getProject(), controller.getKnownVariants(), Chromosome.FAKE_CHROMOSOME, controller.getRegionsOfInterest(),
				VisualVariantFilter.FilterEnvironment.Comparator );
		filters.setBorder( new TitledBorder( "Filters" ) );
		add( filters );

		JButton closeButton = new JButton( close );
		closeButton.setText( "Close" );
		closeButton.setIcon( Icons.getCloseIcon() );

		add( SwingTools.createRightAlignedLine( new JButton( previous ), new JButton( save ), closeButton ) );
	}

	private final AbstractAction checkOnline = new AbstractAction("Check online", Icons.getWeb() )
	{

		@Override
		public void actionPerformed( ActionEvent event )
		{
			// fast=false becomes online=true in runOnlineChecker, and any checker already running
			// is interrupted first.
			runOnlineChecker( comparators, false); //force
		}
	};

	private final AbstractAction affectedGenes = new AbstractAction("Affected genes")
	{

		@Override
		public void actionPerformed( ActionEvent event )
		{
			HashMap<String, AffectedGene> genes = new HashMap<String, AffectedGene>();
			// The loop runs over view rows and converts each to a model index, so only rows that
			// pass the current filter are counted.
			for( int i = 0; i < table.getRowCount(); i++)
			{
				int modelIndex = table.convertRowIndexToModel( i );

				VariantGensearch variant = model.getVariant( modelIndex );
				for( int loop = 0; loop < variant.getGenesCount(); loop++)
				{
					AffectedGene tempGene = new AffectedGene(variant.getGene( loop ), 1 );
					tempGene.chromosome = tempGene.getGene().getChromosome().getName();
					AffectedGene gene = genes.get( tempGene.getId());
					// The first occurrence is stored with its variant counted; later variants on
					// the same gene id are added to it.
					if ( gene == null)
						genes.put( tempGene.getId(), gene = tempGene );
					// Each gene of the variant is credited with the variant's worst consequence
					// type.
					gene.addVariant( 0, variant.getWorstConsequence().getType() );
				}
			}

			// A set drops alignments shared by several comparators before they are handed to the
			// dialog as a list.
			Set<ReferenceAlignment> alignments = new HashSet<ReferenceAlignment>();
			for( VariantComparator comparator : comparators)
			{
				alignments.addAll( comparator.getAlignments() );
			}
			AffectedGenesDialog genesDialog = new AffectedGenesDialog( wizard, controller, genes, new ArrayList<ReferenceAlignment>( alignments ), new ArrayList<Patient>(), null );
			genesDialog.showDialog();
		}
	};

	/**
	 * Closes the wizard
	 */
	private final AbstractAction close = new AbstractAction("Close")
	{

		@Override
		public void actionPerformed( ActionEvent event )
		{
			wizard.closeWizard();
		}
	};

	/**
	 * Goes to the previous instance
	 */
	private final AbstractAction previous = new AbstractAction("Previous")
	{

		@Override
		public void actionPerformed( ActionEvent e )
		{
			// The checker threads are stopped before going back; clear empties the same list
			// object that was passed to setup, not a copy.
			die();
			wizard.gotoStart();
			comparators.clear();
			comparators = null;
		}
	};

	private final AbstractAction save = new AbstractAction("Save")
	{

		@Override
		public void actionPerformed( ActionEvent e )
		{
			JFileChooser fc = new JFileChooser( new File( "." ) );
			fc.setFileFilter( new EndingFileFilter( ".var", ".vcf" ) );
			int returnVal = fc.showOpenDialog( me );

			File file = null;
			if ( returnVal == JFileChooser.APPROVE_OPTION )
			{
				file = fc.getSelectedFile();
				// A name ending in neither extension gets .vcf appended, e.g. result becomes
				// result.vcf; the test ignores case, so a.VAR is written in the .var format.
				if ( !file.getName().toLowerCase().endsWith( ".var" ) && !file.getName().toLowerCase().endsWith( ".vcf" ))
					file = new File( file.getAbsolutePath() + ".vcf" );

				if ( file.getName().toLowerCase().endsWith( ".var" ) )
				{
					try
					{
						GensearchVariantsWriter writer = new GensearchVariantsWriter( file );
						// Every model row is written, including rows hidden by the filter, since
						// the loop runs over the model rather than the table.
						for( int i = 0; i < model.getRowCount(); i++)
						{
							VariantGensearch var = model.getVariant( i );
							var.setChromosome( model.getChromosome( i ).getName() );
							writer.write( model.getChromosome( i ).getName(), var );
						}
						writer.close();
					} catch ( IOException e1 )
					{
						Utils.logException( e1 );
						JOptionPane.showMessageDialog( me, "There was an error while exporting" );
						// Returning here skips the success message.
						return;
					}
				} else
				{
					try
					{
						// The VCF header takes species and reference version from the first row's
						// chromosome; with no rows the default species and its default version are
						// used.
						Species species = Species.getDefaultSpecies();
						int referenceVersion = species.getDefaultVersion();
						if ( model.getRowCount() > 0)
						{
							Chromosome chromosome = model.getChromosome( 0 );
							species = chromosome.getSpecies();
							referenceVersion = chromosome.getVersion();
						}
						VCFWriter writer = new VCFWriter( file, species, referenceVersion );
						for( int i = 0; i < model.getRowCount(); i++)
						{
							VariantGensearch var = model.getVariant( i );
							writer.write( model.getChromosome( i ).getName(), var );
						}
						writer.close();
					} catch ( IOException e1 )
					{
						Utils.logException( e1 );
						JOptionPane.showMessageDialog( me, "There was an error while exporting" );
						return;
					}
				}
				JOptionPane.showMessageDialog( me, "Variants where saved to file" );
			}
		}
	};

	private final AbstractAction copy = new AbstractAction("Copy", Icons.getCopyIcon())
	{

		@Override
		public void actionPerformed( ActionEvent event )
		{
			copyTool.actionPerformed( new ActionEvent( this, 0, "Copy" ) );
		}
	};

	private final AbstractAction all = new AbstractAction("Select all")
	{

		@Override
		public void actionPerformed( ActionEvent event )
		{
			table.getSelectionModel().setSelectionInterval( 0, table.getRowCount() - 1 );
		}
	};

	/**
	 * Adds an entry only for plugins that are available and report that they open this variant.
	 */
	private void addPlugins( JPopupMenu menu, VariantGensearch variant, List<AbstractVariantsPlugin> plugins )
	{
		for( AbstractVariantsPlugin plugin : plugins)
		{
			if ( plugin.isAvailable() && plugin.opensVariant( variant ) )
				menu.add( plugin.createVariantInfoAction( variant, null ) );
		}
	}

	/**
	 * Shows a popup menu
	 */
	private final AbstractAction popup = new AbstractAction()
	{

		@Override
		public void actionPerformed( ActionEvent event )
		{
			MouseEvent e = (MouseEvent)getValue( "event" );
			int index = table.rowAtPoint( e.getPoint() );

			if ( index >= 0 )
			{
				JPopupMenu menu = new JPopupMenu();

				// The multi-row menu appears only when the clicked row lies inside a selection
				// whose first and last index differ by more than one, that is at least three rows:
				// a selection of rows 4 to 6 keeps its count title, while a selection of rows 4 to
				// 5 is replaced by the clicked row alone.
				if ( table.getSelectionModel().getMaxSelectionIndex() - table.getSelectionModel().getMinSelectionIndex() > 1 && index >= table.getSelectionModel().getMinSelectionIndex() && index <= table.getSelectionModel().getMaxSelectionIndex() )
				{
					JMenuItem title = new JMenuItem( table.getSelectedRowCount() + " Variants" );
					title.setEnabled( false );
					menu.add( title );
				} else
				{
					table.getSelectionModel().setSelectionInterval( index, index );
					// From here on index is a model index, as the model lookups and
					// getComparatorIndex need.
					index = table.convertRowIndexToModel( index );
					AgregatedVariant agregatedVariant = model.getAgregatedVariant( index );

					// The same comparator index selects the plugin list and the alignments, which
					// works because setup built plugins in comparator order.
					addPlugins( menu, agregatedVariant.getVariant(), plugins.get( CompareVariantsModel.getComparatorIndex( comparators, index ) ) );
					List<ReferenceAlignment> alignments = comparators.get( CompareVariantsModel.getComparatorIndex( comparators, index ) ).getAlignments();

					addVisualizeEntry( menu, agregatedVariant, alignments );
					List<Gene> genes = VariantGuiUtils.getGenesOnVariant( agregatedVariant.getVariant() );

					if ( genes.size() > 0 )
					{
						menu.addSeparator();
						VariantGuiUtils.addGeneInfoPlugin( menu, genes );
					}

				}
				menu.addSeparator();

				menu.add( copy );
				menu.show( e.getComponent(), e.getX(), e.getY() );
			}
		}

		private void addVisualizeEntry( JPopupMenu menu, AgregatedVariant agregatedVariant, List<ReferenceAlignment> alignments )
		{
			// One Visualize entry per alignment; the label's frequency uses the alignment's
			// position i in the list, and each entry captures its own alignment and the variant
			// position.
			for( int i = 0; i < alignments.size(); i++)
			{
				final ReferenceAlignment alignment = alignments.get( i );
				Patient patient = alignment.getRawAlignment().getRawData().getPatient();
				final int position = agregatedVariant.getVariant().getPosition();
				AbstractAction reference = new AbstractAction("Visualize on " + patient.getName() + " / " + alignment.getName() + ", " + agregatedVariant.getFrequency( i), Icons.getViewerIcon16())
				{

					@Override
					public void actionPerformed( ActionEvent event )
					{
						controller.visualizeAlignment( alignment, position );
					}
				};
				menu.add( reference );
			}

		}
	};

	/**
	 * Sets the result
	 * @param comparators
	 */
	public void setup( List<VariantComparator> comparators )
	{
		this.comparators = comparators;
		plugins = new ArrayList<List<AbstractVariantsPlugin>>();
		// Each comparator needs at least one alignment, since its plugins are built for the
		// reference chromosome of its first alignment.
		for( VariantComparator comparator : comparators)
			plugins.add( PluginFactory.createExternalVariantInfoPlugins( comparator.getVariantInfo(), comparator.getAlignments().get( 0).getReferenceChromosome() ));

		// Plugin availability is checked once here; addPlugins later only reads isAvailable.
		for( List<AbstractVariantsPlugin> pluginGroup : plugins)
		{
			for( AbstractVariantsPlugin plugin : pluginGroup )
				plugin.checkAvailability();		
		}
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ));

		model.setComparators( comparators );
		model.setRoiGenes( CompareStart.getRoiGenes( controller.getRegionsOfInterest() ));

		sorter = new TableRowSorter<TableModel>( model );
		// Consequences are ordered by the numeric type field of their consequence type, smallest
		// first.
		sorter.setComparator( CompareVariantsModel.TYPE, new Comparator<Consequence>()
		{

			@Override
			public int compare( Consequence o1, Consequence o2 )
			{
				return o1.getType().type - o2.getType().type;		
			}

		});

		sorter.setComparator( CompareVariantsModel.NAME, new Comparator<String>()
		{

			@Override
			/**
			 * Sort insertions/deletions separately from single base changes
			 * We do this by sorting them after all other modifications, and we
			 * sort them by their length
			 */
			public int compare( String o1, String o2 )
			{


				boolean firstIndel = !o1.contains( ">" );
				boolean secondIndel = !o2.contains( ">" );

					
				// Example: A>G comes before any name without a > sign; two such names with the
				// same first character and lengths 4 and 7 order by length, shorter first, while
				// different first characters or equal lengths fall back to string order.
				if ( firstIndel && secondIndel )
				{
					if ( o1.length() > 0 && o2.length() >0 &&
							o1.charAt( 0 ) == o2.charAt( 0 ) &&
							o1.length() != o2.length())
						return o1.length() - o2.length();
					else
						return o1.compareTo( o2 );
				}
				else if ( firstIndel )
					return 1;
				else if ( secondIndel )
					return -1;
				else
					return o1.compareTo( o2 );
			}

		});

		table.setRowSorter( sorter );

		table.setShowGrid( true );
		TableTooltip tooltips = new TableTooltip();
		table.getTableHeader().addMouseMotionListener(tooltips);

		// Starts the table sorted ascending on the first column.
		table.getRowSorter().toggleSortOrder( 0 );

		// Ctrl+A runs the select-all action only while this panel itself has the keyboard focus
		// (WHEN_FOCUSED).
		KeyStroke allKey = KeyStroke.getKeyStroke( KeyEvent.VK_A, ActionEvent.CTRL_MASK , false);
		registerKeyboardAction(all, "All", allKey, JComponent.WHEN_FOCUSED);

		// The local and online checkers run at the same time on their own threads; setup passes
		// fast=true, so this first online run gets online=false.
		runLocalChecker();
		runOnlineChecker( comparators, true ); //fast 

	}

	private void runOnlineChecker( List<VariantComparator> comparators, boolean fast )
	{
		// The old thread is only interrupted, not waited for, before the new checker starts.
		if ( onlineChecker != null)
		{
			onlineChecker.interrupt();
			onlineChecker = null;
		}

		List<VariantInfoManager> managers = new ArrayList<VariantInfoManager>();
		for( VariantComparator comparator : comparators )
			managers.add( comparator.getVariantInfo() );

		// The checker gets the table model, one VariantInfoManager per comparator in comparator
		// order, and this panel as its progress listener.
		onlineChecker = new Thread( new VariantOnlineChecker( model, managers, table, !fast, me ));
		onlineChecker.start();

	}

	private void runLocalChecker()
	{
		if ( localChecker != null)
		{
			localChecker.interrupt();
			localChecker = null;
		}

		localChecker = new Thread( new VariantsLocalChecker( model, controller.getKnownVariants() ));
		localChecker.start();

	}

	@Override
	public void jobFinished( VariantOnlineChecker source )
	{
		progress.setVisible( false );		
	}

	@Override
	public void jobFailed( VariantOnlineChecker source, String error )
	{
		progress.setVisible( false );		
	}

	@Override
	public void progressChanged( VariantOnlineChecker source, int progress )
	{
		this.progress.setValue( progress );
		// A value of 100 or more hides the bar; anything lower makes it visible again.
		if ( progress >= 100)
			this.progress.setVisible( false );
		else
			this.progress.setVisible( true );
	}

	public void die()
	{
		// Interrupting leaves the fields set; interrupting a thread that has already ended has no
		// effect.
		if ( onlineChecker != null)
			onlineChecker.interrupt();
		if ( localChecker != null)
			localChecker.interrupt();

	}

	@Override
	public void dataUpdated( VariantFilterPanel source )
	{
		// The panel's filters are copied and sorted by ascending importance, the order in which
		// MyRowfilter.include tests them.
		filter.filters = new ArrayList<VisualVariantFilter>( filters.getVisualFilters() );
		Collections.sort(  filter.filters, new Comparator<VisualVariantFilter>()
				{

					@Override
					public int compare( VisualVariantFilter o1, VisualVariantFilter o2 )
					{
						return o1.getFilter().getType().getImportance() - o2.getFilter().getType().getImportance();
					}
				});

		// Setting the row filter makes the sorter re-filter the rows; the wizard title then gets
		// the model's total row count and the table's visible row count.
		sorter.setRowFilter( filter );

		wizard.setResultTitle( model.getRowCount(), table.getRowCount() );
	}
}
