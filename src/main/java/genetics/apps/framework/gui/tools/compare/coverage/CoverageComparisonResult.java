/*
 * Swing panel that shows the results of a coverage comparison: one tab per test group holding a
 * table of CoverageRegion rows, a region combo box, a gene overview graph, and two linked coverage
 * graphs for the reference and the test data. setup must run first. It builds one graph source per
 * region for the reference graph, one per tab and region for the other graph, and the tables with
 * their popups. It then calls selectCurrentTab. After that, the selected tab index and the combo
 * index (through getCurrentReader) pick entries from the parallel lists. Zooming, gene selection
 * and restrictModel keep the graphs, markers and table filter in step with those two indexes.
 */
package genetics.apps.framework.gui.tools.compare.coverage;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.compare.coverage.CoverageComparator.Normalizer;
import genetics.apps.framework.data.external.compare.coverage.CoverageRegion;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.visualization.viewer.gui.graphs.BinaryGraph;
import genetics.apps.visualization.viewer.gui.graphs.OverviewGraph;
import genetics.lib.data.annotations.bed.BedWriter;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.data.roi.Region;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphReader;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphSource;
import genetics.lib.gui.graphs.binaryGraph.FakeGraphSource;
import genetics.lib.gui.graphs.binaryGraph.GroupedBinaryGraphReader;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.variants.VariantGuiUtils;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CoverageComparisonResult extends JPanel implements ListSelectionListener, ActionListener, ChangeListener<OverviewGraph>, javax.swing.event.ChangeListener, ItemListener
{
	/**
	 * Indexed as [tab][region]: the alignments of one test group for one region; the region index
	 * matches base and the combo index minus one.
	 */
	private List<List<List<ReferenceAlignment>>> alignments;
	/**
	 * Reference alignments per region; the code uses element 0 of each list as that region's
	 * representative for offset, chromosome and gene.
	 */
	private List<List<ReferenceAlignment>> base;
	/**
	 * One model per tab, kept in the same order as tables and the tabs themselves, so one tab
	 * index addresses all three.
	 */
	private List<CNVModel> models = new ArrayList<CNVModel>();
	private JTabbedPane tabs = new JTabbedPane();
	private JComboBox<String> regionSelector = new JComboBox<String>();
	private List<JTable> tables = new ArrayList<JTable>();
	private FrameWorkController controller;
	private Gene gene;
	private Transcript transcript = null;
	private CompareCoverageWizard wizard;
	/**
	 * Lets the anonymous actions pass this panel as the dialog parent, where this would mean the
	 * action.
	 */
	private JPanel me = this;
	private final BinaryGraph referenceGraph;
	private final BinaryGraph otherGraph;
	/**
	 * One source per region, in base order; setup keeps only the first reader setupGraph returns.
	 */
	private List<BinaryGraphSource> referenceReaders = new ArrayList<BinaryGraphSource>();
	/**
	 * Indexed as [tab][region], like alignments.
	 */
	private List<List<BinaryGraphSource>> otherReaders = new ArrayList<List<BinaryGraphSource>>();
	private OverviewGraph overview = new OverviewGraph(null);
	/**
	 * Region last zoomed on, or null; isZoomed compares against it so a second double click on the
	 * same row undoes the zoom.
	 */
	private Region zoomed = null;
	/**
	 * Chooses whether setMedian receives the median or the average coverage of an alignment.
	 */
	private Normalizer normalizer = Normalizer.Median;

	/**
	 * Gene source cached for one chromosome; selectGene builds a new one only when none exists or
	 * the chromosome differs.
	 */
	private Genes genes;

	public CoverageComparisonResult(CompareCoverageWizard wizard, FrameWorkController controller)
	{
		super();
		this.controller = controller;
		this.wizard = wizard;
		referenceGraph = new BinaryGraph(controller.getGui(), "Reference");
		otherGraph = new BinaryGraph(controller.getGui(), "Other");
		// Each graph listens to the other, so a display change in one is mirrored in the other.
		referenceGraph.addDisplayChangeListener(otherGraph);
		otherGraph.addDisplayChangeListener(referenceGraph);
		// Position selections in the overview graph arrive in changed(OverviewGraph).
		overview.addListener(this);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		regionSelector.setMaximumSize(new Dimension(200, 50));
		add(SwingTools.createLeftAlignedLine(new JLabel("Region : "), regionSelector));
		add(overview);
		add(referenceGraph);
		add(otherGraph);
		add(tabs);
		add(SwingTools.createRightAlignedLine(new JButton(export), new JButton(previous)));
		// Stays disabled until setMarkers finds a selected row in the current tab.
		export.setEnabled(false);
	}

	/**
	 * Writes the selected rows of the current tab to a BED file as one track named "CNV".
	 */
	private AbstractAction export = new AbstractAction("Export selected")
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			JFileChooser fc = new JFileChooser();
			ArrayList<String> endings = new ArrayList<String>();
			endings.add(".bed");
			EndingFileFilter filter = new EndingFileFilter(endings);
			fc.setFileFilter(filter);
			int returnVal = fc.showSaveDialog(me);
			File file = null;
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				file = fc.getSelectedFile();

				// Adds the extension when missing, so "cnv" becomes "cnv.bed"; the lowercase check
				// keeps "CNV.BED" as it is.
				if (!file.getName().toLowerCase().endsWith(".bed"))
				{
					file = new File(file.getAbsolutePath() + ".bed");
				}
				// If the user declines to overwrite an existing file, nothing is written.
				if (!SwingTools.approveOverride(me, file))
				{
					return;
				}
				try
				{
					// The tab index addresses both lists because tables and models are filled in
					// the same order in setup.
					JTable table = tables.get(tabs.getSelectedIndex());
					CNVModel model = models.get(tabs.getSelectedIndex());
					BedWriter writer = new BedWriter(file);
					writer.startTrack("CNV");
					for (int row : table.getSelectedRows())
					{
						// View rows are converted to model rows because table sorting can make
						// them differ.
						CoverageRegion region = model.getEntry(table.convertRowIndexToModel(row));
						Region tempRegion = new Region(region.getStart(), region.getStop(), region.getName() + " ");
						writer.writeRegion(tempRegion, region.getChromosome().getName());
					}
					writer.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	};

	private AbstractAction previous = new AbstractAction("Back")
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			wizard.back();
		}
	};

	/**
	 * Converts the selected entries from absolute positions to graph positions by subtracting
	 * offset, e.g. an entry at 10500–10700 with offset 10000 marks 500–700 on both graphs.
	 */
	private void setMarker(CNVModel model, JTable table, int[] index, int offset)
	{
		int start = Integer.MAX_VALUE;
		int stop = Integer.MIN_VALUE;
		int[] starts = new int[index.length];
		int[] stops = new int[index.length];
		for (int i = 0; i < index.length; i++)
		{
			starts[i] = model.getEntry(index[i]).getStart() - offset;
			start = Math.min(start, starts[i]);
			stops[i] = model.getEntry(index[i]).getStop() - offset;
			stop = Math.max(stop, stops[i]);
		}
		referenceGraph.setMarker(starts, stops);
		otherGraph.setMarker(starts, stops);
	}

	/**
	 * Returns null unless the alignment names a reference gene. Otherwise it loads every gene of
	 * that chromosome into the genes field and returns the first whose name matches exactly, or
	 * null when none matches.
	 */
	private Gene loadGene(ReferenceAlignment base)
	{
		if (!base.getReferenceGene().isEmpty())
		{
			genes = GenesFactory.createGeneSource(base.getReferenceChromosome());
			genes.loadAllGeneDetails(true);

			for (int index = 0; index < genes.getSize(); index++)
			{
				if (genes.getGene(index).getName().equals(base.getReferenceGene()))
				{
					return genes.getGene(index);
				}
			}
		}
		return null;
	}

	private void selectGene(Gene gene, ReferenceAlignment base)
	{
		// The gene may lie on another chromosome than the cached source, so the source is rebuilt
		// before loading details.
		if (genes == null || !genes.getChromosome().equals(gene.getChromosome()))
		{
			genes = GenesFactory.createGeneSource(gene.getChromosome());
		}
		genes.loadGeneDetails(gene);
		// With a nonzero offset the gene object itself is rewritten to span offset to offset plus
		// the reference length, e.g. offset 5000 and length 1200 give 5000–6200. With offset 0,
		// the view instead zooms on the gene's own bounds.
		if (base.getReferenceOffset() != 0)
		{
			gene.setStart(base.getReferenceOffset());
			gene.setStop(base.getReferenceOffset() + getReferenceLength(base));
		}
		else
		{
			zoomOnRegion(gene, gene.getStart(), gene.getStop());
		}
		// The default transcript from the regions of interest wins and is marked as selected on
		// the gene. Otherwise the gene's already selected transcript is used. With neither, the
		// field keeps its previous value.
		List<Transcript> transcripts = controller.getRegionsOfInterest().getDefaultTranscript(gene);
		if (transcripts.size() > 0)
		{
			transcript = transcripts.get(0);
			for (int i = 0; i < gene.getTranscripts(); i++)
			{
				if (gene.getTranscript(i).equals(transcript))
				{
					gene.setSelectedTranscript(i);
				}
			}
		}
		else if (gene.getSelectedTranscript() >= 0)
		{
			transcript = gene.getTranscript(gene.getSelectedTranscript());
		}
		overview.setVisible(true);
		overview.setGene(gene);
		referenceGraph.setReverse(gene.isReverse());
		otherGraph.setReverse(gene.isReverse());
		this.gene = gene;

		// Runs last because restrictModel reads the gene field set just above.
		restrictModel();
	}

	/**
	 * Rebuilds all per-result state from scratch: readers, region labels, one tab with table and
	 * popup per result list, then the initial graph view through selectCurrentTab.
	 */
	public void setup(List<List<CoverageRegion>> results, List<List<List<ReferenceAlignment>>> alignments, List<List<ReferenceAlignment>> base, Normalizer normalizer, boolean merged, boolean usedRoI)
	{
		this.alignments = alignments;
		this.base = base;
		this.normalizer = normalizer;
		zoomed = null;

		// Detached while tabs are removed and added, so selectCurrentTab does not run against
		// half-built lists; it is attached again after the loop.
		tabs.removeChangeListener(this);

		tabs.removeAll();
		models.clear();
		tables.clear();
		otherReaders.clear();
		referenceReaders.clear();
		gene = null;
		transcript = null;

		// Slot 0 holds "All", so combo index i+1 names base region i; getCurrentReader undoes the
		// shift.
		String[] regions = new String[base.size() + 1];
		regions[0] = "All";
		for (int i = 0; i < base.size(); i++)
		{
			ReferenceAlignment[] alns = base.get(i).toArray(new ReferenceAlignment[] {});
			// Reference alignments of one region are always merged into a single grouped reader
			// when there are several. setupGraph also sets the graph source and median as a side
			// effect, which selectCurrentTab later replaces.
			referenceReaders.add(setupGraph(referenceGraph, alns, normalizer, true).get(0));
			if (alns.length > 0)
			{
				// Label is the chromosome and gene of the first alignment; a region without
				// alignments gets an empty label.
				regions[i + 1] = alns[0].getReferenceChromosome() + " " + alns[0].getReferenceGene();
			}
			else
			{
				regions[i + 1] = "";
			}
		}
		// Detached while the model is replaced so itemStateChanged does not fire during setup.
		regionSelector.removeItemListener(this);
		regionSelector.setModel(new DefaultComboBoxModel<String>(regions));
		// A size of 2 means a single region besides "All", which is preselected so the graphs show
		// without a user choice.
		if (regionSelector.getModel().getSize() == 2)
		{
			regionSelector.setSelectedIndex(1);
		}
		regionSelector.addItemListener(this);

		for (int i = 0; i < alignments.size(); i++)
		{
			List<BinaryGraphSource> readers = new ArrayList<BinaryGraphSource>();
			for (int loop = 0; loop < alignments.get(i).size(); loop++)
			{
				ReferenceAlignment[] alns = alignments.get(i).get(loop).toArray(new ReferenceAlignment[] {});
				// Lookups use otherReaders.get(tab).get(regionIndex), so each region adds exactly
				// one reader, the first, matching the first alignment used for that region.
				readers.add(setupGraph(otherGraph, alns, normalizer, merged).get(0));
			}
			otherReaders.add(readers);
		}

		// One tab per result list; result i takes its title from alignments i, or "Other i" when
		// there are fewer alignment groups than results.
		for (int i = 0; i < results.size(); i++)
		{
			List<CoverageRegion> result = results.get(i);
			JPanel resultPanel = new JPanel();
			resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
			CNVModel model = new CNVModel(usedRoI);
			model.setRegions(result);
			models.add(model);
			JTable table = TableModel.createTable(model);
			// Every selection change redraws the markers and updates the export action.
			table.getSelectionModel().addListSelectionListener(this);

			final List<List<ReferenceAlignment>> references = base;
			final List<List<List<ReferenceAlignment>>> otherAlns = alignments;
			TableModel.addPopup(table, model, new PopupProvider<CoverageRegion>()
			{
				@Override
				public JPopupMenu createPopup(final List<CoverageRegion> entries)
				{
					JPopupMenu menu = new JPopupMenu();
					// The open-alignment menus are built only for a single selected entry.
					if (entries.size() == 1)
					{
						final CoverageRegion region = entries.get(0);
						int index = tabs.getSelectedIndex();

						// Uses the combo's region when one is chosen. Under "All" it takes the
						// first region whose first reference alignment lies on the entry's
						// chromosome, and leaves -1 when none does.
						int alignmentIndex = -1;
						if (getCurrentReader() >= 0)
						{
							alignmentIndex = getCurrentReader();
						}
						else
						{
							for (int i = 0; i < references.size() && alignmentIndex < 0; i++)
							{
								List<ReferenceAlignment> temp = references.get(i);
								if (temp.size() > 0 && temp.get(0).getReferenceChromosome().equals(entries.get(0).getChromosome()))
								{
									alignmentIndex = i;
								}
							}
						}

						if (alignmentIndex >= 0)
						{
							JMenu referenceMenu = new JMenu("Open reference");
							referenceMenu.setIcon(Icons.getViewerIcon16());
							List<ReferenceAlignment> alignmentReferences = references.get(alignmentIndex);
							for (final ReferenceAlignment ref : alignmentReferences)
							{
								if (ref.getRawAlignment() != null)
								{
									referenceMenu.add(new AbstractAction(ref.getRawAlignment().getRawData().getPatient().getName() + "\\" + ref.getRawAlignment().getRawData().getName() + "\\" + ref.getRawAlignment().getName() + "\\" + ref.getName())
									{
										@Override
										public void actionPerformed(ActionEvent event)
										{
											// Opens the viewer at the region's midpoint, e.g.
											// 1000–1200 opens at 1100.
											controller.visualizeAlignment(ref, (region.getStart() + region.getStop()) / 2);
										}
									});
								}

							}
							menu.add(referenceMenu);

							JMenu othersMenu = new JMenu("Open test cases");
							othersMenu.setIcon(Icons.getViewerIcon16());
							// Falls back to an empty list when this tab has no alignment group for
							// the region, which leaves the submenu empty.
							List<ReferenceAlignment> alignmentsOther = index < otherAlns.size() && alignmentIndex < otherAlns.get(index).size() ? otherAlns.get(index).get(alignmentIndex) : new ArrayList<ReferenceAlignment>();
							for (final ReferenceAlignment oth : alignmentsOther)
							{
								if (oth.getRawAlignment() != null)
								{
									othersMenu.add(new AbstractAction(oth.getRawAlignment().getRawData().getPatient().getName() + "\\" + oth.getRawAlignment().getRawData().getName() + "\\" + oth.getRawAlignment().getName() + "\\" + oth.getName())
									{
										@Override
										public void actionPerformed(ActionEvent event)
										{
											controller.visualizeAlignment(oth, (region.getStart() + region.getStop()) / 2);
										}
									});
								}
							}
							menu.add(othersMenu);
							menu.addSeparator();
						}
					}

					// Zoom actions need a concrete region because zoomOnRegion indexes the readers
					// with getCurrentReader.
					if (getCurrentReader() >= 0)
					{
						menu.add(new AbstractAction("Zoom on region")
						{
							@Override
							public void actionPerformed(ActionEvent event)
							{
								int start = Integer.MAX_VALUE;
								int stop = Integer.MIN_VALUE;
								for (CoverageRegion region : entries)
								{
									start = Math.min(region.getStart(), start);
									stop = Math.max(region.getStop(), stop);
								}
								int length = stop - start;
								// Pads 20% of the span on both sides, e.g. entries covering
								// 1000–1500 load 900–1600.
								zoomOnRegion(new Region(start, stop), start - (int) (length * 0.2), stop + (int) (length * 0.2));
							}
						});

						menu.add(new AbstractAction("Reset zoom")
						{
							@Override
							public void actionPerformed(ActionEvent event)
							{
								resetZoom();
							}
						});

						final ReferenceAlignment alignmentReference = references.get(getCurrentReader()).get(0);
						// Gene selection is offered only for one entry, with no gene chosen yet,
						// when the region's reference names no gene; the loop variable below
						// shadows the gene field.
						if (entries.size() == 1 && gene == null)
						{
							if (alignmentReference.getReferenceGene().isEmpty())
							{
								JMenu geneSelection = new JMenu("Select gene");

								CoverageRegion region = entries.get(0);
								List<Gene> genes = region.getAffectedGenes();
								for (final Gene gene : genes)
								{
									geneSelection.add(new AbstractAction(gene.getName())
									{
										@Override
										public void actionPerformed(ActionEvent event)
										{
											selectGene(gene, alignmentReference);
										}
									});
								}
								if (genes.size() > 0)
								{
									menu.add(geneSelection);
								}
							}
						}
						else if (gene != null && alignmentReference.getReferenceGene().isEmpty())
						{
							menu.add(new AbstractAction("Unselect " + gene.getName())
							{
								@Override
								public void actionPerformed(ActionEvent event)
								{
									// Cleared before resetZoom so that resetZoom does not zoom
									// back onto the gene and restrictModel lifts the gene bounds.
									gene = null;
									overview.setVisible(false);
									resetZoom();
								}
							});
						}
					}

					// The gene info entry gets the affected genes of all selected entries, with
					// duplicates removed by the set.
					Set<Gene> genes = new HashSet<Gene>();
					for (CoverageRegion region : entries)
					{
						genes.addAll(region.getAffectedGenes());
					}
					if (genes.size() > 0)
					{
						VariantGuiUtils.addGeneInfoPlugin(menu, new ArrayList<Gene>(genes));
					}

					return menu;
				}

				// Double click toggles: on the zoomed entry it resets the view, otherwise it zooms
				// on the entry with 20% padding.
				@Override
				public void doubleClickAction(CoverageRegion entry)
				{
					if (getCurrentReader() >= 0)
					{
						if (isZoomed(entry))
						{
							resetZoom();
						}
						else
						{
							int length = entry.getLength();
							zoomOnRegion(entry, entry.getStart() - (int) (length * 0.2), entry.getStop() + (int) (length * 0.2));
						}
					}
				}
			});
			tables.add(table);
			JScrollPane scroll = new JScrollPane(table);
			resultPanel.add(scroll);
			List<List<ReferenceAlignment>> tempList = new ArrayList<List<ReferenceAlignment>>();
			if (i < alignments.size())
			{
				tempList = alignments.get(i);
			}
			tabs.add(resultPanel, getAlignmentsName(tempList, "Other " + i));
		}
		tabs.addChangeListener(this);

		// Loads graphs, markers and filter for the initially selected tab and region.
		selectCurrentTab();
	}

	/**
	 * Builds a tab title from the raw alignments behind a group. Patient and raw alignment are
	 * tracked by identity, and a second distinct one replaces them with a placeholder named
	 * defaultName that the checks below detect.
	 */
	private String getAlignmentsName(List<List<ReferenceAlignment>> alignments, String defaultName)
	{
		Patient patient = null;
		RawDataAlignment rawAlignment = null;
		for (List<ReferenceAlignment> alignment : alignments)
		{
			for (ReferenceAlignment aln : alignment)
			{
				if (aln.getRawAlignment() != null)
				{
					Patient tempPatient = aln.getRawAlignment().getRawData().getPatient();
					RawDataAlignment alnTmp = aln.getRawAlignment();
					if (rawAlignment == null)
					{
						rawAlignment = alnTmp;
					}
					else if (rawAlignment != alnTmp)
					{
						rawAlignment = new RawDataAlignment(defaultName);
					}
					if (patient == null)
					{
						patient = tempPatient;
					}
					else if (patient != tempPatient)
					{
						patient = new Patient(defaultName);
					}
				}
			}
		}

		// A single raw alignment is named as briefly as is unique: only the patient when its raw
		// data and patient each have one child; patient\rawdata when only the raw data has one
		// child; else the full patient\rawdata\alignment path.
		if (rawAlignment != null && !rawAlignment.getName().equals(defaultName))
		{
			if (rawAlignment.getRawData().getChildCount() == 1)
			{
				if (rawAlignment.getRawData().getPatient().getChildCount() == 1)
				{
					return rawAlignment.getRawData().getPatient().getName();
				}
				else
				{
					return rawAlignment.getRawData().getPatient().getName() + "\\" + rawAlignment.getRawData().getName();
				}
			}
			else
			{
				return rawAlignment.getRawData().getPatient().getName() + "\\" + rawAlignment.getRawData().getName() + "\\" + rawAlignment.getName();
			}
		}
		else if (patient != null)
		{
			return patient.getName();
		}
		else
		{
			return defaultName;
		}
	}

	private List<BinaryGraphSource> setupGraph(BinaryGraph graph, ReferenceAlignment[] alignments, Normalizer normalizer, boolean merge)
	{
		List<BinaryGraphSource> readers = new ArrayList<BinaryGraphSource>();
		// Without merging, or with at most one alignment, each alignment gets its own reader;
		// otherwise all share one grouped reader.
		if (!merge || alignments.length <= 1)
		{
			for (ReferenceAlignment referenceAlignment : alignments)
			{
				readers.add(createGraphReader(referenceAlignment));
			}
		}
		else
		{
			readers.add(createMergedGraphReader(Arrays.asList(alignments)));
		}
		graph.setVisible(true);

		// Median and source come from the first alignment and first reader only.
		if (readers.size() > 0)
		{
			ReferenceAlignment referenceAlignment = alignments[0];
			if (referenceAlignment.getRawAlignment() != null)
			{
				if (normalizer == Normalizer.Median)
				{
					graph.setMedian(referenceAlignment.getRawAlignment().getMedianCoverage());
				}
				else
				{
					graph.setMedian(referenceAlignment.getRawAlignment().getAverageCoverage());
				}
			}
			graph.setSource(readers.get(0));
		}
		else
		{
			// An empty alignment array still yields one disabled-data FakeGraphSource, so callers
			// can always take element 0.
			BinaryGraphSource readerComp = new FakeGraphSource();
			readerComp.setResolution(1);
			readerComp.setEnabled(true);
			readers.add(readerComp);
		}
		return readers;
	}

	/**
	 * Returns 0 when the alignment has no reference file, -1 when reading the FASTA fails, else
	 * the length of the named sequence.
	 */
	private int getReferenceLength(ReferenceAlignment alignment)
	{
		if (alignment.getReference().isEmpty())
		{
			return 0;
		}

		int referenceLength = -1;

		try
		{
			FastaSequential fasta = new FastaSequential(alignment.getReference(), alignment.getReferenceChromosomeName(), alignment.getReferenceGene());
			referenceLength = fasta.getLength();
			fasta.close();
		}
		catch (IOException e)
		{
			Utils.logException(e);
		}
		return referenceLength;
	}

	/**
	 * Alignments without a coverage file get a FakeGraphSource; others get a reader at their
	 * reference offset, loaded through resetReader.
	 */
	private BinaryGraphSource createGraphReader(ReferenceAlignment alignment)
	{
		if (alignment.getCoverage().isEmpty())
		{
			return new FakeGraphSource();
		}

		BinaryGraphReader readerComp = new BinaryGraphReader(alignment.getCoverage(), alignment.getReferenceOffset());
		readerComp.setResolution(1);
		readerComp.setEnabled(true);

		resetReader(alignment, readerComp);

		return readerComp;
	}

	/**
	 * Sources and offsets are parallel lists; the window is chosen from the first alignment only.
	 */
	private BinaryGraphSource createMergedGraphReader(List<ReferenceAlignment> alignments)
	{
		List<String> sources = new ArrayList<String>();
		List<Integer> offsets = new ArrayList<Integer>();
		for (ReferenceAlignment alignment : alignments)
		{
			sources.add(alignment.getCoverage());
			offsets.add(alignment.getReferenceOffset());
		}
		GroupedBinaryGraphReader reader = new GroupedBinaryGraphReader(sources, offsets);
		reader.setResolution(1);
		reader.setEnabled(true);

		resetReader(alignments.get(0), reader);

		return reader;
	}

	private void resetReader(ReferenceAlignment alignment, BinaryGraphSource readerComp)
	{
		int referenceLength = getReferenceLength(alignment);
		// Switches to the reference-length window when the reference and coverage lengths differ
		// by more than 20% of the coverage length. Example: reference 1500, coverage 1000 gives
		// 500 > 200, so it loads offset..offset+1500. A reference length of 0 or -1 (see
		// getReferenceLength) never takes this branch.
		boolean useOffset = referenceLength > 0 && Math.abs(referenceLength - readerComp.getLength()) > readerComp.getLength() * 0.2;
		if (useOffset)
		{
			readerComp.loadRegion(alignment.getReferenceOffset(), alignment.getReferenceOffset() + referenceLength);
		}
		else
		{
			readerComp.loadRegion(alignment.getReferenceOffset(), (int) readerComp.getLength());
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		setMarkers();
	}

	/**
	 * Maps the selected view rows to model rows and marks them on both graphs using the first
	 * reference alignment's offset. Markers need a concrete region; export only needs a selected
	 * row.
	 */
	private void setMarkers()
	{
		int index = tabs.getSelectedIndex();
		if (index >= 0)
		{
			JTable table = tables.get(index);
			if (table.getSelectedRow() != -1)
			{
				int[] tableIndexes = table.getSelectedRows();
				int[] modelIndexes = new int[tableIndexes.length];
				for (int i = 0; i < tableIndexes.length; i++)
				{
					modelIndexes[i] = table.convertRowIndexToModel(tableIndexes[i]);
				}
				int readerIndex = getCurrentReader();
				if (readerIndex >= 0)
				{
					setMarker(models.get(index), table, modelIndexes, base.get(getCurrentReader()).get(0).getReferenceOffset());
				}
				export.setEnabled(true);
			}
			else
			{
				export.setEnabled(false);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{

	}

	/**
	 * When a transcript is known, a selected overview position zooms on the exon containing it or
	 * the intron between the previous exon's stop and the next exon's start. E.g. exons 100–200
	 * and 300–400 with position 250 give 200–300 and load 180–320. A negative position resets the
	 * zoom.
	 */
	@Override
	public void changed(OverviewGraph graph)
	{
		if (transcript != null)
		{
			int start = 0;
			int stop = 0;
			int pos = graph.getSelectedPosition();
			if (pos >= 0)
			{
				for (int i = 0; i < transcript.getExons(); i++)
				{
					Exon exon = transcript.getExon(i);
					if (exon.isPointInside(pos))
					{
						start = exon.getStart();
						stop = exon.getStop();
					}
					if (i != 0)
					{
						if (transcript.getExon(i - 1).getStop() < pos)
						{
							if (exon.getStart() > pos)
							{
								start = transcript.getExon(i - 1).getStop();
								stop = exon.getStart();
							}
						}
					}
				}
				// A position outside every exon and intron leaves start and stop at 0, so no zoom
				// happens.
				if (start != stop)
				{
					int length = stop - start;
					zoomOnRegion(new Region(start, stop), start - (int) (length * 0.2), stop + (int) (length * 0.2));
				}
			}
			else
			{
				resetZoom();
			}
		}
	}

	/**
	 * Requires a selected tab and a concrete region, since both index the reader lists unchecked.
	 * Readers and overview use absolute positions, the graphs offset-relative ones: offset 10000
	 * and 10900–11600 give graph region 900 with width 700.
	 */
	private void zoomOnRegion(Region region, int start, int stop)
	{
		zoomed = region;
		int index = tabs.getSelectedIndex();
		int alignmentIndex = getCurrentReader();
		BinaryGraphSource readerRef = referenceReaders.get(alignmentIndex);
		BinaryGraphSource readerOther = otherReaders.get(index).get(alignmentIndex);
		int referenceOffset = base.get(alignmentIndex).get(0).getReferenceOffset();
		readerRef.loadRegion(start, stop);
		readerOther.loadRegion(start, stop);
		referenceGraph.setRegion(start - referenceOffset, stop - start);
		otherGraph.setRegion(start - referenceOffset, stop - start);
		referenceGraph.setMarker(new int[] {}, new int[] {});
		otherGraph.setMarker(new int[] {}, new int[] {});
		// Markers are cleared and then redrawn from the table selection for the new window.
		setMarkers();
		if (overview != null)
		{
			overview.setRegion(start, stop - start);
		}
	}

	/**
	 * Compares only start and stop, so any region with the same bounds counts as zoomed.
	 */
	private boolean isZoomed(CoverageRegion region)
	{
		return zoomed != null && region.getStart() == zoomed.getStart() && region.getStop() == zoomed.getStop();
	}

	/**
	 * Reloads both readers to their full window and shows 0 to the reference length on the graphs.
	 * Then, if the user picked a gene for a region without a named gene, it zooms back onto that
	 * gene, and it refreshes the table filter.
	 */
	private void resetZoom()
	{
		zoomed = null;
		int index = tabs.getSelectedIndex();
		int referenceOffset = 0;
		int alignmentIndex = getCurrentReader();
		if (alignmentIndex >= 0 && index >= 0)
		{
			int referenceLength = getReferenceLength(base.get(alignmentIndex).get(0));
			// Skips the reload when this tab has no alignment group for the region.
			if (alignmentIndex < alignments.get(index).size())
			{
				ReferenceAlignment other = alignments.get(index).get(alignmentIndex).get(0);
				ReferenceAlignment reference = base.get(alignmentIndex).get(0);
				resetReader(other, otherReaders.get(index).get(alignmentIndex));
				resetReader(reference, referenceReaders.get(alignmentIndex));
				referenceGraph.setRegion(referenceOffset, referenceLength);
				otherGraph.setRegion(referenceOffset, referenceLength);
			}
		}
		referenceGraph.setMarker(new int[] {}, new int[] {});
		otherGraph.setMarker(new int[] {}, new int[] {});
		if (overview != null)
		{
			overview.setRegion(-1, -1);
		}
		if (alignmentIndex >= 0)
		{
			ReferenceAlignment reference = base.get(alignmentIndex).get(0);
			if (reference.getReferenceGene().isEmpty() && gene != null)
			{
				zoomOnRegion(gene, gene.getStart(), gene.getStop());
			}
		}
		restrictModel();
	}

	/**
	 * Filters the current tab's model to the region's chromosome, null under "All", and to the
	 * gene bounds, or 0 to Integer.MAX_VALUE without a gene.
	 */
	private void restrictModel()
	{
		int index = tabs.getSelectedIndex();
		int alignmentIndex = getCurrentReader();
		Chromosome chromosome = null;
		if (alignmentIndex >= 0)
		{
			ReferenceAlignment alignmentReference = base.get(alignmentIndex).get(0);
			chromosome = alignmentReference.getReferenceChromosome();
		}
		int start = 0;
		int end = Integer.MAX_VALUE;
		if (gene != null)
		{
			start = gene.getStart();
			end = gene.getStop();
		}
		if (index >= 0)
		{
			models.get(index).setRestrictions(chromosome, start, end);
		}
	}

	/**
	 * Central refresh after setup, a tab change or a region change. It sets graph sources and
	 * medians for the tab and region pair, or clears them when the pair has no data. It then
	 * resets zoom and filter, loads the reference gene when the region names one, and updates
	 * markers and the wizard title.
	 */
	private void selectCurrentTab()
	{
		int index = tabs.getSelectedIndex();
		int alignmentIndex = getCurrentReader();

		if (alignmentIndex >= 0 && index >= 0)
		{
			ReferenceAlignment alignmentReference = base.get(alignmentIndex).get(0);
			List<List<ReferenceAlignment>> tempList = alignments.get(index);
			if (alignmentIndex < tempList.size())
			{
				ReferenceAlignment alignmentOther = tempList.get(alignmentIndex).get(0);
				otherGraph.setSource(otherReaders.get(index).get(alignmentIndex));
				referenceGraph.setSource(referenceReaders.get(alignmentIndex));
				if (normalizer == Normalizer.Median)
				{
					otherGraph.setMedian(alignmentOther.getRawAlignment() != null ? alignmentOther.getRawAlignment().getMedianCoverage() : 0);
					referenceGraph.setMedian(alignmentReference.getRawAlignment() != null ? alignmentReference.getRawAlignment().getMedianCoverage() : 0);
				}
				else
				{
					otherGraph.setMedian(alignmentOther.getRawAlignment() != null ? alignmentOther.getRawAlignment().getAverageCoverage() : 0);
					referenceGraph.setMedian(alignmentReference.getRawAlignment() != null ? alignmentReference.getRawAlignment().getAverageCoverage() : 0);
				}
			}
			else
			{
				otherGraph.setSource(null);
				referenceGraph.setSource(null);
				otherGraph.setMedian(0);
				referenceGraph.setMedian(0);
			}
		}
		else
		{
			otherGraph.setSource(null);
			referenceGraph.setSource(null);
			otherGraph.setMedian(0);
			referenceGraph.setMedian(0);
		}

		// Runs before the gene is loaded, so a gene found below can zoom afterwards through
		// selectGene.
		resetZoom();
		restrictModel();

		if (alignmentIndex >= 0)
		{
			ReferenceAlignment alignmentReference = base.get(alignmentIndex).get(0);

			referenceGraph.setVisible(true);
			otherGraph.setVisible(true);
			if (!alignmentReference.getReferenceGene().isEmpty())
			{
				overview.setVisible(true);
				gene = loadGene(alignmentReference);
				if (gene != null)
				{
					selectGene(gene, alignmentReference);
				}
			}
			else
			{
				overview.setVisible(false);
				referenceGraph.setReverse(false);
				otherGraph.setReverse(false);
			}
		}
		else
		{
			overview.setVisible(false);
			referenceGraph.setVisible(false);
			otherGraph.setVisible(false);
			referenceGraph.setReverse(false);
			otherGraph.setReverse(false);
		}
		if (index >= 0)
		{
			// The title shows the row count of the current tab's table.
			wizard.setTitle(CompareCoverageWizard.TITLE + " - " + tables.get(index).getRowCount());
		}

		setMarkers();
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
		selectCurrentTab();
	}

	/**
	 * Returns -1 for "All" and -2 for no selection; callers treat any negative value as no region.
	 */
	private int getCurrentReader()
	{
		return regionSelector.getSelectedIndex() - 1;
	}

	/**
	 * Clears gene and transcript so a new region starts without the previous gene. JComboBox
	 * reports both the deselected and the selected item, so this can run twice per change.
	 */
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		gene = null;
		transcript = null;
		selectCurrentTab();
	}
}
