/*
 * Shows a dialog of expressed regions from the given reference alignments, with one tab and table
 * for each raw alignment they share. For each group, a background thread reads every alignment's
 * expression analysis file into regions, attaches genes and region-of-interest flags, and hands
 * the list to that tab's table model. The region-type box, the name field and the minimum-RPKM
 * spinner all feed one row filter. Any change to them re-runs the filter, shows or hides the
 * transcript-only columns and refreshes the title's region count. A popup on the rows offers
 * viewing in the alignment viewer, promotor export and gene-info actions.
 */
package genetics.apps.framework.gui.tools.expression;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.algos.rna.PromotorTools;
import genetics.lib.algos.rna.Transcriptomics;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.rna.data.ExpressedRegion.ExpressedRegionType;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableFilter;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.variants.VariantGuiUtils;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;

/**
 * List Regions with expression analysis of the given {@link ReferenceAlignment}s.
 * 
 *
 */
public class ExpressionStatistics extends AbstractDialog implements
		ItemListener, ChangeListener, DocumentListener {
	private final static String TITLE = "Expression statistics";

	/**
	 * The selected type decides which rows pass the filter and whether the false-positive and
	 * corrected-RPKM columns are shown.
	 */
	private final JComboBox<ExpressedRegionType> types = new JComboBox<>(
			ExpressedRegionType.values());
	private final JTextField geneName = new JTextField();
	/**
	 * Ranges from 0 to 1,000,000 in steps of 0.01; rows whose RPKM is below this value are hidden,
	 * so the default of 0 hides none with a non-negative RPKM.
	 */
	private final JSpinner minRPKM = new JSpinner(new SpinnerNumberModel(0.0d,
			0.0, 1000000.0d, 0.01d));
	private final JPanel content = new JPanel();
	private final List<ReferenceAlignment> alignments;
	private final RegionsOfInterest roi;
	private final JProgressBar progress = new JProgressBar();
	private final JTabbedPane tabs = new JTabbedPane();
	/**
	 * Kept parallel with the tabs and with both column lists below: index i in each refers to the
	 * same raw alignment, which updateTitle relies on.
	 */
	private final List<JTable> tables = new ArrayList<>();
	private final FrameWorkController controller;
	/**
	 * Column objects captured while every column is still attached, so they can be removed and
	 * later re-added to the same table.
	 */
	private final List<TableColumn> falseColumns = new ArrayList<>();
	private final List<TableColumn> correctedRPKMColumns = new ArrayList<>();

	/**
	 * Export the promotors around a number of regions.
	 * 
	 * @param regions
	 *            Regions with a promotor to export.
	 */
	private void exportPromotors(final List<ExpressedRegion> regions) {
		// Regions without a gene are skipped, and genes and alignments are filled in step so entry
		// i of one belongs to entry i of the other. An IOException is only logged, so the finished
		// message appears only after a successful export.
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new EndingFileFilter(".fasta"));
		int returnVal = fc.showSaveDialog(dialog);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			List<Gene> genes = new ArrayList<>();
			List<ReferenceAlignment> alignments = new ArrayList<>();
			for (int i = 0; i < regions.size(); i++) {
				ExpressedRegion region = regions.get(i);
				if (region.getGene() != null) {
					genes.add(region.getGene());
					alignments.add(region.getAlignment());
				}
			}
			try {
				PromotorTools.exportPromotor(file, alignments, genes);
				JOptionPane.showMessageDialog(dialog, "Export finished",
						"Finished", JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				Utils.logException(e);
			}
		}
	}

	/**
	 * Popup menu for the regions.
	 * 
	 *
	 */
	private class ExpressionPopup implements PopupProvider<ExpressedRegion> {

		@Override
		public JPopupMenu createPopup(final List<ExpressedRegion> regions) {
			JPopupMenu menu = new JPopupMenu();

			JMenuItem title = new JMenuItem("Selected " + regions.size()
					+ " entries");
			title.setEnabled(false);
			menu.add(title);
			// Visualize needs exactly one selected region that has a gene, since the viewer is
			// opened on that gene's name within the region's own alignment.
			if (regions.size() == 1) {
				final ExpressedRegion region = regions.get(0);
				final Gene gene = region.getGene();
				if (gene != null) {
					menu.addSeparator();
					JMenuItem menuItem = new JMenuItem(new AbstractAction(
							"Visualize", Icons.getViewerIcon16()) {
						@Override
						public void actionPerformed(final ActionEvent arg0) {
							controller.visualizeAlignment(
									region.getAlignment(), gene.getName(), "");
						}
					});
					menu.add(menuItem);
				}
			}

			// Always offered; exportPromotors itself drops regions without a gene.
			menu.add(new AbstractAction("Export promotors", Icons.getExportIcon()) {

				@Override
				public void actionPerformed(final ActionEvent e) {
					exportPromotors(regions);
				}
			});

			// The gene-info plugin entries get only the selected regions' non-null genes.
			List<Gene> genes = new ArrayList<>();
			for (ExpressedRegion region : regions) {
				if (region.getGene() != null) {
					genes.add(region.getGene());
				}
			}
			VariantGuiUtils.addGeneInfoPlugin(menu, genes);
			return menu;
		}

		/**
		 * Double-clicking a row does nothing.
		 */
		@Override
		public void doubleClickAction(ExpressedRegion entry) {

		}

	}

	/**
	 * Registers this dialog as listener on all filter inputs and on the tabs; stateChanged tells
	 * tab switches from spinner changes by the event source.
	 */
	public ExpressionStatistics(final JFrame root,
			final FrameWorkController controller,
			final List<ReferenceAlignment> alignments,
			final RegionsOfInterest roi) {
		super(root, TITLE, AbstractDialog.DialogType.Framework);
		this.alignments = alignments;
		this.roi = roi;
		this.controller = controller;
		types.addItemListener(this);
		minRPKM.addChangeListener(this);
		geneName.getDocument().addDocumentListener(this);
		tabs.addChangeListener(this);
	}

	@Override
	protected void die() {

	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(650, 700);
	}

	@Override
	protected JComponent content() {
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// Two rows of label, input and empty filler panel, so the inputs take the middle column.
		GridLayout layout = new GridLayout(2, 3);
		final JPanel filterPanel = new JPanel(layout);
		// Fixed at 80 pixels high so the vertical BoxLayout gives any extra height to the tabs.
		filterPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
		filterPanel.setMinimumSize(new Dimension(Integer.MAX_VALUE, 80));
		filterPanel.setPreferredSize(new Dimension(Integer.MAX_VALUE, 80));
		final IconButton filterButton = new IconButton(null, "Filters");
		filterButton.setAction(new AbstractAction("", Icons.getDoubleDownIcon()) {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				filterPanel.setVisible(!filterPanel.isVisible());
				if (filterPanel.isVisible()) {
					filterButton.setIcon(Icons.getDoubleUpIcon());
				} else {
					filterButton.setIcon(Icons.getDoubleDownIcon());
				}
			}
		});

		types.setMaximumSize(new Dimension(200, 50));

		content.add(SwingTools.createLine(new JLabel("Region Types"), types,
				Box.createHorizontalGlue(), new JLabel("Filters"), filterButton));

		filterPanel.add(new JLabel("Name contains: "));
		filterPanel.add(geneName);
		filterPanel.add(new JPanel());
		filterPanel.add(new JLabel("Min. RPKM: "));
		filterPanel.add(minRPKM);
		filterPanel.add(new JPanel());
		content.add(filterPanel);
		filterPanel.setVisible(false);
		content.add(progress);

		// Counts processed alignments across all loader threads, for the shared progress bar:
		// after 3 of 4 alignments it reads 3 / 4 * 100 = 75.
		final AtomicInteger counter = new AtomicInteger();
		// One increment per loader thread that has filled its table.
		final AtomicInteger finishedLoaders = new AtomicInteger();
		// Reference alignments sharing the same raw alignment end up in one list and so in one
		// tab.
		Map<RawDataAlignment, List<ReferenceAlignment>> groupedAlignments = new HashMap<>();

		for (ReferenceAlignment alignment : alignments) {
			RawDataAlignment key = alignment.getRawAlignment();
			if (!groupedAlignments.containsKey(key)) {
				groupedAlignments.put(key, new ArrayList<ReferenceAlignment>());
			}
			groupedAlignments.get(key).add(alignment);
		}

		for (final RawDataAlignment key : groupedAlignments.keySet()) {

			// Each group gets its own model, table and loader thread.
			final ExpressionModel model = new ExpressionModel();
			final JTable table = TableModel.createTable(model,
					new TableFilter<ExpressedRegion>() {

						@Override
						public boolean isValidEntry(
								final ExpressedRegion entry) {
							// A row passes only if its type matches the selection, its RPKM is at
							// least the minimum and it matches the name text. Text starting with
							// "ENSG" must equal the gene id exactly; any other text is a
							// case-insensitive substring test on the region name, so "brca"
							// matches "BRCA1".
							if (entry.getType().equals(types.getSelectedItem())) {
								if ((Double) minRPKM.getValue() > entry
										.getRPKM()) {
									return false;
								}
								if (!geneName.getText().isEmpty()) {
									if (geneName.getText().startsWith("ENSG")) {
										if (entry.getGene() == null
												|| !entry
														.getGene()
														.getId()
														.equals(geneName
																.getText())) {
											return false;
										}
									} else if (!entry
											.getName()
											.toLowerCase()
											.contains(
													geneName.getText()
															.toLowerCase())) {
										return false;
									}
								}
								return true;
							}
							return false;
						}
					});

			tables.add(table);
			// Read from the full column model right after creation, by model index.
			falseColumns.add(table.getColumnModel().getColumn(ExpressionModel.FALSE));
			correctedRPKMColumns.add(table.getColumnModel().getColumn(ExpressionModel.RPKM_CORRECTED));

			JScrollPane scroll = new JScrollPane(table);
			// The tab title is the patient's name; the tooltip gives the raw data and alignment
			// names.
			tabs.add(scroll, key.getRawData().getPatient().getName());
			tabs.setToolTipTextAt(tabs.getTabCount() - 1, key.getRawData()
					.getName() + " / " + key.getName());
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<ExpressedRegion> regions = new ArrayList<ExpressedRegion>();
					int total = 0;

					// The first alignment with an analysis sets species and genome version; any
					// mismatch gives UNKNOWN and -1, which also mismatches every later alignment
					// and so persists. If no alignment has an analysis, species stays null.
					Species species = null;
					int version = -1;
					for (ReferenceAlignment alignment : groupedAlignments
							.get(key)) {
						if (!alignment.getExpressionAnalysis().isEmpty()) {
							if (species == null) {
								species = alignment.getSpecies();
								version = alignment.getReferenceChromosome()
										.getVersion();
							}
							if (!species.equals(alignment.getSpecies())
									|| version != alignment
											.getReferenceChromosome()
											.getVersion()) {
								species = Species.UNKNOWN;
								version = -1;
							}
						}
					}

					GenesGenome genes;
					// Without one shared known species there is no genome to load, so an empty
					// gene set is used and the gene lookups below work on no genes.
					if (species != null && species != Species.UNKNOWN) {
						genes = GenesGenome.getSpeciesGenes(species, version);
					} else {
						List<Genes> genesTemp = Collections.emptyList();
						genes = new GenesGenome(species, genesTemp);
					}
					genes.loadDetails();

					for (ReferenceAlignment alignment : groupedAlignments
							.get(key)) {
						if (!alignment.getExpressionAnalysis().isEmpty()) {
							try {
								// Regions are read using the raw alignment's total read count and
								// the genes on that alignment's reference chromosome.
								List<ExpressedRegion> temp = Transcriptomics.loadRegions(new File(alignment.getExpressionAnalysis()), alignment.getReferenceChromosome(), alignment.getRawAlignment().getTotalReadCount(),
										genes.getGenes(alignment.getReferenceChromosome()));
								for (ExpressedRegion region : temp) {
									// Ties each region to its source alignment for the Visualize
									// and export actions.
									region.setAlignment(alignment);
								}
								regions.addAll(temp);
							} catch (IOException e) {
								Utils.logException(e);
							}
						}
						// The total sums sequences over every alignment in the group, including
						// those without an analysis, and goes to the model with the regions.
						total += alignment.getSequences();
						// The progress bar advances once per alignment, whether or not it had an
						// analysis, so it can reach 100 percent.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								int c = counter.incrementAndGet();
								progress.setValue((int) ((double) c
										/ alignments.size() * 100));
							}
						});
					}

					List<String> geneRoiNames = roi.getGeneNames();
					for (ExpressedRegion region : regions) {
						// Only Gene-type regions are flagged, by exact name membership in the
						// regions-of-interest gene list.
						if (region.getType() == ExpressedRegionType.Gene) {
							region.setOnRoI(geneRoiNames.contains(region
									.getName()));
						}
					}

					TableModel.addPopup(table, model, new ExpressionPopup());

					// Genes are resolved by the region's gene name; a region left with a null gene
					// is skipped by the popup and the export.
					for (ExpressedRegion region : regions) {
						region.setGene(genes.getGeneByName(
								Chromosome.FAKE_CHROMOSOME,
								region.getGeneName()));
					}
					model.setRegions(regions, total);
					// Only the last loader to finish hides the progress bar and sets the region
					// count in the title.
					if (finishedLoaders.incrementAndGet() >= groupedAlignments.size()) {
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								progress.setVisible(false);
								updateTitle();
							}
						});
					}
				}
			}, "Expressions loader").start();
		}
		content.add(tabs);

		content.add(SwingTools.createRightAlignedLine(new JButton(escape)));

		// Applies the column set for the type selected when the dialog opens.
		changeColumnVisibility();
		return content;
	}

	/**
	 * False-positive columns and corrected RPKM columns are only shown if
	 * we work at the transcript level. Add or remove them as needed, depending
	 * on the current filter.
	 */
	private void changeColumnVisibility() {
		// Eight columns means both optional columns are attached. For Transcript, each missing one
		// is appended and moved to its model index so the column order matches the model; for any
		// other type both are removed.
		for (int i = 0; i < tables.size(); i++) {
			JTable table = tables.get(i);
			if (types.getSelectedItem().equals(ExpressedRegionType.Transcript)) {
				if (table.getColumnCount() < 8) {
					table.addColumn(falseColumns.get(i));
					table.moveColumn(table.getColumnCount() - 1, ExpressionModel.FALSE);
					table.addColumn(correctedRPKMColumns.get(i));
					table.moveColumn(table.getColumnCount() - 1, ExpressionModel.RPKM_CORRECTED);
				}
			} else {
				if (table.getColumnCount() == 8) {
					table.removeColumn(falseColumns.get(i));
					table.removeColumn(correctedRPKMColumns.get(i));
				}
			}
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		updateFilters();
	}

	private void updateFilters() {
		for (final JTable table : tables) {
			// Makes each sorter re-evaluate every row against the current filter values.
			table.getRowSorter().allRowsChanged();
		}
		changeColumnVisibility();
		updateTitle();
	}

	private void updateTitle() {
		// The count is the selected tab's visible rows after filtering; with no valid tab selected
		// only the plain title is shown.
		if (tabs.getSelectedIndex() < tables.size()
				&& tabs.getSelectedIndex() >= 0) {
			long total = tables.get(tabs.getSelectedIndex()).getRowCount();
			setupTitleBar(TITLE + " " + total + " regions");
		} else {
			setupTitleBar(TITLE);
		}
	}

	@Override
	public void stateChanged(ChangeEvent arg0) {
		// Switching tabs changes only which table's count is shown, so no refiltering is needed.
		if (arg0.getSource() == tabs) {
			updateTitle();
		} else {
			updateFilters();
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updateFilters();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		updateFilters();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updateFilters();
	}
}
