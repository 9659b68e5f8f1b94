/*
 * A Swing dialog that shows a KnownVariants store as a sortable, filterable table and lets the
 * user import, export, retype and delete entries. content() builds the layout and the table,
 * attaches a TableRowSorter that uses the gene/reporter row filter and the numeric comparators,
 * and starts a background thread that fills the model and then hides the progress bar on the event
 * thread. Edits in either filter field call fireTableDataChanged through the DocumentListener
 * methods, which makes the sorter re-run the filter; each sorter change refreshes the row count in
 * the title. The right-click popup maps the selected view rows to model rows and offers web
 * lookups, type changes and deletion. The fields model and table are only assigned in content(),
 * so the actions and the filter rely on it having run first.
 */
package genetics.apps.framework.gui.tools.variants.known;

import genetics.apps.framework.data.external.variant.KnownVariantsDetector;
import genetics.apps.framework.data.external.variant.MergedVariant;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.gui.tools.variants.known.correction.TypeCorrector;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReport;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.KnownVariantsExporter;
import genetics.lib.data.variants.KnownVariantsXML;
import genetics.lib.data.variants.VariantReader;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.bed.BEDVariantsReader;
import genetics.lib.data.variants.custom.CustomVariantsReader;
import genetics.lib.data.variants.gensearch.VariantsGensearch;
import genetics.lib.data.variants.vcf.VCFReader;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.HtmlTools;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.plugins.variants.clinvar.ClinvarPlugin;
import genetics.lib.plugins.variants.ensembl.EnsemblSearchPlugin;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.data.VariantGensearch.MarkedType;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Dialog that also listens to both filter text fields, so every edit in them refreshes the table.
 */
public class KnownVariantsExplorer extends AbstractDialog implements DocumentListener
{
	/**
	 * Shared store that import, export, type changes, deletion and the type updater all read or
	 * modify.
	 */
	private final KnownVariants variants;
	private final KnownVariantsExplorer me = this;
	private final JPanel content = new JPanel();
	/**
	 * Assigned in content(); it stays null until the dialog content has been built.
	 */
	private KnownVariantsModel model;
	private final ReferenceManagerXML references;
	private JTable table;
	/**
	 * Kept rows must contain this text as a reporter; an empty field disables this check.
	 */
	private final JTextField reporterFilter = new JTextField();
	/**
	 * Space-separated gene terms; an empty field disables the gene check.
	 */
	private final JTextField geneFilter = new JTextField();
	private JTableExcelCopyTool copy; 
	private IconButton		hideButton;
	/**
	 * Starts hidden (see content()) and is toggled by hideButton.
	 */
	private final JPanel filterPanel = new JPanel();	
	
	/**
	 * Toggles the filter panel. The icon is double-down while the panel is shown and double-up
	 * while it is hidden, which matches the initial up icon and hidden panel set in content().
	 */
	private void filterHideAction()
	{
		filterPanel.setVisible(!filterPanel.isVisible());
		if (filterPanel.isVisible())
			hideButton.setIcon(Icons.getDoubleDownIcon());
		else
			hideButton.setIcon(Icons.getDoubleUpIcon());
	} // filterHideAction();
	
	/**
	 * Opens a statistics dialog built from the current model and table.
	 */
	private final AbstractAction stats = new AbstractAction("Statistics", Icons.getGraphIcon())
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			KnownStatistics stats = new KnownStatistics(dialog, model, table);
			stats.showDialog();
		}
	};	

	/**
	 * Runs the TypeCorrector on a new thread so the event thread is not blocked; this action does
	 * not reload the table itself.
	 */
	private final AbstractAction correct = new AbstractAction("Update types")
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			new Thread(new TypeCorrector(variants, references)).start();
		}
	};

	/**
	 * Writes the whole store to the chosen file, not just the rows that pass the filters.
	 */
	private final AbstractAction export = new AbstractAction("Export", Icons.getExportIcon())
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// show a filechooser and export the variants
			JFileChooser fc = new JFileChooser();

			ArrayList<String> endings = new ArrayList<String>();
			endings.add(".csv");
			// Limits which files the chooser lists; the chosen name is passed to the exporter
			// exactly as the user typed it.
			EndingFileFilter filter = new EndingFileFilter(endings);
			fc.setFileFilter(filter);

			int returnVal = fc.showSaveDialog(content);
			File file = null;

			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				file = fc.getSelectedFile();
				if (file != null)
				{
					try
					{
						KnownVariantsExporter.export(variants, file);
						// Success is reported only when the exporter returns without an
						// IOException.
						JOptionPane.showMessageDialog(dialog, "Export finished successfully", "Finished", JOptionPane.INFORMATION_MESSAGE);		
					}
					catch (IOException e1)
					{
						JOptionPane.showMessageDialog(dialog, "Could not export variants, check log for errors", "Export failed", JOptionPane.ERROR_MESSAGE);				
						Utils.logException(e1);
					}
				
				}
			}
		}
	};
	
	/**
	 * Orders the patient and project columns numerically. Text that does not parse becomes -1, so
	 * "abc" vs "5" compares -1 with 5 and "abc" sorts first, and "9" sorts before "10". When both
	 * parse to the same value, for example two non-numeric strings, plain string order decides.
	 */
	private final Comparator<String> nameAndProjectComparator = new Comparator<String>()
	{
		@Override
		public int compare(String o1, String o2)
		{
			int value1 = Utils.parseInt(o1, -1);
			int value2 = Utils.parseInt(o2, -1);
			if (value1 == value2)
				return o1.compareTo(o2);
			return value1 - value2;
		}
	};
		
	
	/**
	 * The entry identifier is a model index, because the sorter is built on the model.
	 */
	private final RowFilter<TableModel, Integer> filter = new RowFilter<TableModel, Integer>()
	{
		
		@Override
		public boolean include(javax.swing.RowFilter.Entry<? extends TableModel, ? extends Integer> entry)
		{
			final MergedVariant variant = model.getVariantAt(entry.getIdentifier());
	
			// The reporter check comes first, so a row that fails it is dropped whatever the gene
			// field holds.
			if (!reporterFilter.getText().isEmpty())
				if (!variant.containsReporter(reporterFilter.getText()))
					return false;
			if (!geneFilter.getText().isEmpty())
			{
				// Matching is a case-insensitive substring test, and one matching term keeps the
				// row. For example, "brca tp53" keeps a variant whose gene is "BRCA2".
				final String genes[] = geneFilter.getText().toLowerCase().split(" ");
				for (String gene : genes)
				{
					if (variant.getGene().toLowerCase().contains(gene))
						return true;
				} // for (gene)
				return false;
			}
			
			return true;
		}
	};
	
	/**
	 * Counts patients across the selection. Patient IDs are de-duplicated through the set, while
	 * variants with no patient list add their stored count. For example, A with {p1,p2}, B with
	 * {p2} and C with none but count 3 gives 2 + 3 = 5.
	 */
	private int countPatients(List<MergedVariant> selectedMergedVariants)
	{
		Set<String> counter = new HashSet<String>();
		int counterRaw = 0;
		for (MergedVariant variant : selectedMergedVariants)
		{
			if (variant.getPatients().size() == 0)
				counterRaw += variant.getVariant().getCount();
			else for (String id : variant.getPatients())
				counter.add(id);
		}
		return counter.size() + counterRaw;
	}
	
	/**
	 * Right-click handler. It reads the MouseEvent that the TableMouseListener stored under the
	 * "event" key.
	 */
	private final AbstractAction popup = new AbstractAction()
	{
		
		@Override
		public void actionPerformed(ActionEvent event)
		{
			final MouseEvent e = (MouseEvent) getValue("event");
			final int index = table.rowAtPoint(e.getPoint());
			// A negative index means the click was not on a row, and then no menu is shown.
			if (index >= 0)
			{
				boolean alreadySelected = false;
				for (int row : table.getSelectedRows())
					if (row == index)
					{
						alreadySelected = true;
						break;
					}
				// Right-clicking outside the current selection replaces it with that single row.
				// Clicking inside a multi-row selection keeps it, so the menu acts on all of those
				// rows.
				if (!alreadySelected)
					table.getSelectionModel().setSelectionInterval(index, index);
				final JPopupMenu menu = new JPopupMenu();
				final List<VariantStored> selectedVariants = new ArrayList<VariantStored>();
				final List<MergedVariant> selectedMergedVariants = new ArrayList<MergedVariant>();
				boolean canDelete = true;
				for (int row : table.getSelectedRows())
				{
					// View rows must be converted because sorting and filtering reorder and hide
					// model rows.
					final MergedVariant merged = model.getVariantAt(table.convertRowIndexToModel(row));
					selectedMergedVariants.add(merged);
					selectedVariants.add(merged.getVariant());
					// A single selected variant that is used in a project removes Delete for the
					// whole selection.
					if (merged.getProjects() > 0)
						canDelete = false;
				}
				
				int count = countPatients(selectedMergedVariants); 
				// Header line; only counts above one get a plural, for example "2 patients, 1
				// variant".
				menu.add(new JMenuItem(count + " patient" + (count > 1 ? "s" : "") + ", "+ selectedVariants.size() + " variant" + (selectedVariants.size() > 1 ? "s" : "")));
				menu.addSeparator();
				// Web lookups are offered only when exactly one variant is selected, with one
				// submenu for each valid rs ID.
				if (selectedMergedVariants.size() == 1)
				{
					for (MergedVariant variant : selectedMergedVariants)
					{
						boolean added = false;
						for (String id : variant.getIds())
							if (VariantTools.isRSValid(id))
							{
								final VariantGensearch gensearch = variant.getVariant();
								VariantInfoManager manager = new VariantInfoManager(gensearch.getChromosome());
								EnsemblSearchPlugin plugin = new EnsemblSearchPlugin(manager);									
								ClinvarPlugin pluginClinvar = new ClinvarPlugin();
								// The ID is set on the variant before its actions are created, so
								// the Ensembl and ClinVar lookups use this rs ID.
								gensearch.setID(id);
								final JMenu rsMenu = new JMenu(id);
								rsMenu.setIcon(Icons.getWeb());
								rsMenu.add(plugin.createVariantInfoAction(gensearch, null));
								rsMenu.add(pluginClinvar.createVariantInfoAction(gensearch, null));
								menu.add(rsMenu);
								added = true;								
							}
						if (added)
							menu.addSeparator();
					}
				}
															
				menu.add(createTypeChangeMenu(selectedMergedVariants));
				
				// Delete is offered only when the selection is non-empty and none of it belongs to
				// a project.
				if (selectedVariants.size() > 0 && canDelete)
				{
					menu.add(new AbstractAction("Delete", Icons.getDeleteIcon())
					{					
						@Override
						public void actionPerformed(ActionEvent event)
						{
							variants.removeVariants(selectedVariants);
							// The model is reloaded so the removed rows disappear from the table.
							model.reloadList();							
						}
					});				
				}
				
				menu.show(e.getComponent(), e.getX(), e.getY());
			} // if (index)
		}
	};
	
	/**
	 * Builds one item for every MarkedType except NotMarked, with a separator after Neutral. The
	 * whole menu is disabled when the store cannot be modified.
	 */
	private JMenu createTypeChangeMenu(final List<MergedVariant> selectedVariants)
	{
		final JMenu menu = new JMenu("Change type");
		for (MarkedType type : VariantGensearch.MarkedType.values())
		{
			final String name = "<html>" + HtmlTools.createHtmlColoredText("&#x25A0;", type.color) + " " + type.name + "</html>"; 
			if (type != MarkedType.NotMarked)
				menu.add(new AbstractAction(name)
				{					
					@Override
					public void actionPerformed(ActionEvent event)
					{
						boolean changed = false;
						// The store is reloaded before editing, so the changes apply to the
						// current stored entries.
						variants.reload();
						for (MergedVariant variant : selectedVariants)
						{
							for (int i = 0; i < variant.getSize(); ++i)
							{
								final Triplet<String, String, String> index = variant.getIndex(i);
								VariantStored stored = null;
									
								// A non-null first index element selects the indexed stored entry;
								// otherwise the generic entry matching the variant is used.
								if (index.first != null)
									stored = variants.getMatchingVariant(index.first, index.second, index.third, variant.getVariant());
								else stored = variants.getMatchingGenericVariant(variant.getVariant());
									
								// Only entries whose type differs are changed, so choosing the
								// current type triggers no save.
								if (!stored.getType().equals(type))
								{
									stored.setType(type);
									changed = true;
								}
							}
						}
						// The store is saved, reloaded and the table refreshed only when at least
						// one entry changed.
						if (changed)
						{
							System.out.println("Save changes " + selectedVariants.size());
							variants.save();
							variants.reload();
							model.reloadList();
						}
					} // actionPerformed();
				});
			if (type == MarkedType.Neutral)
				menu.addSeparator();
		}
		menu.setEnabled(variants.canModify());
		return menu;
	}
		
	
	/**
	 * Opens a chooser for the supported formats and imports the chosen file if it exists.
	 */
	private final AbstractAction importer = new AbstractAction("Import", Icons.getOpenFile())
	{		
		@Override
		public void actionPerformed(ActionEvent event)
		{
				// show a filechooser and import the variants
				final JFileChooser fc = new JFileChooser();

				final ArrayList<String> endings = new ArrayList<String>();
				endings.add(".vcf");
				endings.add(".var");
				endings.add(".bed");
				endings.add(".txt");
				// Matches a file named exactly variants.xml, or any name ending in it.
				endings.add("variants.xml");
				final EndingFileFilter filter = new EndingFileFilter(endings);
				fc.setFileFilter(filter);

				final int returnVal = fc.showOpenDialog(content);
				File file = null;

				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					file = fc.getSelectedFile();
					if (file != null && file.exists())
						importVariants(file);
				}

		} // actionPerformed()
	};
	
	/**
	 * import variants from a file
	 * @param file
	 */
	private void importVariants(File file)
	{
		// Collects every imported variant so the whole batch is added to the store in one call.
		List<VariantStored> converted = new ArrayList<VariantStored>();

		final String fileName = file.getName().toLowerCase();
		
		// VCF, BED and custom text files are read record by record and annotated with affected
		// genes.
		if (fileName.endsWith(".vcf") || fileName.endsWith(".bed") || fileName.endsWith(".txt"))
		{
			// Holds one gene set per chromosome name, so each chromosome's genes are created only
			// once per import.
			HashMap<String, Genes> genesCache = new HashMap<String, Genes>();
			try
			{
				VariantReader reader;
				if (fileName.endsWith(".vcf"))
					reader = new VCFReader(file);
				else
				if (fileName.endsWith(".txt"))
				{
					
					BufferedReader in = new BufferedReader(new FileReader(file));
					String line = in.readLine();
					in.close();
					// A .txt file is accepted only when its first line starts with "#Custom1"; an
					// empty file is rejected as well.
					if (line == null || !line.startsWith("#Custom1"))
					{
						JOptionPane.showMessageDialog(dialog, "Could not determine input filetype", "Read error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					reader = new CustomVariantsReader(file.getAbsolutePath());
				}
				else reader = new BEDVariantsReader(file);
				while (reader.hasNext())
				{
					final VariantGensearch variant = reader.next();		
					// Variants with an empty chromosome name get no gene set, so they are stored
					// without gene annotation.
					if (!variant.getChromosomeName().isEmpty() && !genesCache.containsKey(variant.getChromosomeName()))
						genesCache.put(variant.getChromosomeName(), new GenesEnsembl(Species.getDefaultSpecies(), variant.getChromosomeName()));
																 
					Genes genes = genesCache.get(variant.getChromosomeName());
					if (genes != null)
						VariantTools.setAffectedGenesForVariant(variant, genes, null);
					VariantStored stored = VariantReport.convertToStored(variant);
					// When the reader yields stored variants, their marked type, save time (only
					// if positive) and coding HGVS (only if non-empty) are copied onto the
					// converted entry.
					if (variant instanceof VariantStored)
					{
						final VariantStored temp = (VariantStored) variant; 
						if (variant.isMarked())
							stored.setType(variant.getMarkedType());
						if (temp.getSaveTime() > 0)
							stored.setSaveTime(temp.getSaveTime());
						if (!temp.getCodingHGVS().isEmpty())
							stored.setCodingHGVS(temp.getCodingHGVS());
					}
					converted.add(stored);
				} // while
				
				
				// The reader is closed only after all records were read; a read error returns
				// before this line.
				reader.close();
			
			}
			catch (IOException e)
			{
				Utils.logException(e);
				JOptionPane.showMessageDialog(dialog, "Could not read variants, check log for errors", "Read error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
		}
		else if (file.getName().equals("variants.xml"))
		{
			// A file that is the store's own file is not imported. converted then stays empty, but
			// the add and reload below still run.
			if (!file.getAbsolutePath().equals(variants.getFile()))
			{
				final KnownVariants reader = new KnownVariantsXML(file.getAbsolutePath()); 
				final List<MergedVariant> list = KnownVariantsDetector.loadData(reader);
				for (MergedVariant variant : list)
								converted.add(variant.getVariant());
			}
			else Utils.warning("Can not import itself");
		}
		else
		{
			// Any other chosen file is loaded in the native variants format and converted entry by
			// entry.
			final VariantsGensearch reader = new VariantsGensearch(file, null, 0);
			reader.load();
			final List<VariantGensearch> list = reader.getAll();
			for (VariantGensearch variant : list)
			{
				VariantStored stored = VariantReport.convertToStored(variant);
				converted.add(stored);
			}
		}
		
		// The outcome of adding the batch to the store decides which message is shown.
		boolean ok = variants.addVariants(converted);
		if (ok)
			JOptionPane.showMessageDialog(content, "The variants have been saved locally", "Variants saved", JOptionPane.INFORMATION_MESSAGE);
		else JOptionPane.showMessageDialog(content, "Could not save variants locally, please check your logfile", "Variants saving failed", JOptionPane.ERROR_MESSAGE);

		
		model.reloadList();
	} // importVariants();
	
		
	/**
	 * Only stores the dependencies; the user interface is built later in content().
	 */
	public KnownVariantsExplorer(JFrame root, KnownVariants variants, ReferenceManagerXML references)
	{
		super(root, "Known variants explorer", DialogType.Framework);
		this.variants = variants;
		this.references = references;
	}

	
	/**
	 * The count is the table's view row count, so it reflects the active filters, for example
	 * "Known variants explorer(42 variants)".
	 */
	private void updateTitle()
	{
		String title = "Known variants explorer";
		if (table != null)
		{
			int count = table.getRowCount();
			title += "(" + count + " variants)";
		}
		dialog.setTitle(title);
	}
	
	@Override
	protected void die()
	{
	}

	@Override
	protected JPanel content()
	{
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
				
		JLabel title = new JLabel("Variants"); 
		title.setToolTipText(variants.getFile());
		JButton importButton = new JButton(importer);
		JButton exportButton = new JButton(export);
		// Import is disabled for stores that cannot be modified; export stays enabled.
		importButton.setEnabled(variants.canModify());
		
		content.add(
			SwingTools.createLine(
				SwingTools.boldenJLabel(title),
				new JButton(stats),
				new JButton(correct),
				Box.createHorizontalGlue(),
				importButton,
				exportButton
			)				
		);
				
		model = new KnownVariantsModel(variants);
		table = genetics.lib.gui.tables.TableModel.createTable(model);
		copy = new JTableExcelCopyTool(table);
		// Right-clicks on the table open the popup action.
		table.addMouseListener(new TableMouseListener(null, popup));		
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(model);
	    // The filter uses model indices, which matches MergedVariant lookups through the model.
	    sorter.setRowFilter(filter);
	    sorter.setComparator(KnownVariantsModel.PATIENTS, nameAndProjectComparator);
	    sorter.setComparator(KnownVariantsModel.PROJECT, nameAndProjectComparator);
	    // Runs after every sort or filter change so the title's row count stays current.
	    sorter.addRowSorterListener(new RowSorterListener()
		{			
			@Override
			public void sorterChanged(RowSorterEvent e)
			{
				updateTitle();		
			}
		});
	    table.setRowSorter(sorter);
		JScrollPane scroll = new JScrollPane(table);
		// Stays indeterminate until the background loader has finished.
		final JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		content.add(progress);
		content.add(scroll);
		
		hideButton = new IconButton(
				new AbstractAction("", Icons.getDoubleUpIcon())
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						filterHideAction();
					}
				}
				, "Hide/Show filter panel");
				
		content.add(SwingTools.createRightAlignedLine(new JLabel("Filters"), hideButton));
		content.add(filterPanel);
		
		filterPanel.setVisible(false);
		
		final JPanel leftFilterPanel = new JPanel(new SpringLayout());
				
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));
				
		leftFilterPanel.add(new JLabel("Gene:"));
		leftFilterPanel.add(geneFilter);
		leftFilterPanel.add(new JLabel("Reporter: "));
		leftFilterPanel.add(reporterFilter);		
		
		filterPanel.add(SwingTools.createLeftAlignedLine(leftFilterPanel));
		// Lays the two labels and fields out as a 2x2 grid with 6-pixel gaps and margins.
		SwingTools.makeCompactGrid(leftFilterPanel, 2, 2, 6, 6, 6, 6);

		geneFilter.getDocument().addDocumentListener(this);
		reporterFilter.getDocument().addDocumentListener(this);
		
		// The close button reuses the dialog's inherited escape action.
		final JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());

		// load the variants in the background and hide the progress bar when done
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Loading runs off the event thread so a large store does not freeze the dialog
				// while it opens.
				model.reloadList();
				
				// The progress bar is hidden through invokeLater because Swing components are
				// meant to be changed on the event thread.
				SwingUtilities.invokeLater(new Runnable()
				{					
					@Override
					public void run()
					{
						progress.setVisible(false);		
					}
				});				
			}
		}, "Known variants loader").start();
		content.add(SwingTools.createRightAlignedLine(closeButton));
				
		return content;
	}

	@Override
	protected Dimension getDialogSize()
	{
		return new Dimension(900, 500);
	}

	@Override
	public void changedUpdate(DocumentEvent event)
	{
		// Any change to a filter field's document reports the data as changed, so the sorter
		// re-applies the row filter.
		model.fireTableDataChanged();
	}

	@Override
	public void insertUpdate(DocumentEvent event)
	{
		model.fireTableDataChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent event)
	{
		model.fireTableDataChanged();
	}
	
	

}
