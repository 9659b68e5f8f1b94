package genetics.apps.framework.gui.tools.statistics.coverage;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.visualization.viewer.gui.graphs.BinaryGraph;
import genetics.lib.data.coverage.CoverageReader;
import genetics.lib.data.roi.ROITools;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.graphs.LineGraph;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphReader;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;
import genetics.lib.tools.report.html.RawQualityReport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

/**
 * A dialog to visualize coverage
 * @see AbstractDialog
 */
public class CoverageStatistics extends AbstractDialog implements ItemListener, ListSelectionListener {
	/** The controller */
	private final FrameWorkController controller;

	/** The list of alignments */
	private final List<ReferenceAlignment> alignments;

	/** The regions of interest */
	private final RegionsOfInterest rois;

	/**
	 * The list of currently shown regions. Value 0 => no regions, Value 1 =>
	 * all regions, Value > 1 => regionsList[value - 2].
	 */
	private final JComboBox regionSelector = new JComboBox();

	/** A combobox to choose between linear and logarithmic scale */
	private JComboBox scaleSelector;

	/** The list of regions of interests, encoded in integers */
	private final List<Pair<Integer, Integer>> regionsList;

	/** The graph containing the coverage */
	private final LineGraph graph = new LineGraph();

	/** The graph of the coverage per region of interest */
	private BinaryGraph coverageGraph;

	/** The binary graph reader used to visualize the coverage in the graph */
	private BinaryGraphReader coverageReader;

	/** A progress bar */
	private final JProgressBar progress = new JProgressBar();

	/** The tool to enable copying to excel */
	private JTableExcelCopyTool copyTool;

	/** Advanced statistics: coverage peaks */
	private AdvancedStatisticsModel advancedModel;
	private JTable advancedTable;

	/**
	 * Always opens the first alignment. A position of -1 keeps the menu item but does nothing when
	 * it is used.
	 */
	private AbstractAction createVisualizeAction(final int position){
		return new AbstractAction("Visualize", Icons.getViewerIcon16()){

			@Override
			public void actionPerformed(ActionEvent e) {
				if(position != -1){
					controller.visualizeAlignment(alignments.get(0), position);
				}
			}
		};
	}

	/** Table of the coverage per region of interest */
	private JTable detailTable;

	/** The coverage per region of interest model */
	private RegionCoverageModel detailModel;

	private JTabbedPane coverageTabs;

	/**
	 * Constructor
	 * 
	 * @param root
	 *            the root JFrame
	 * @param controller
	 *            the controller
	 * @param alignments
	 *            the alignments for which to calculate coverage
	 * @param rois
	 *            the regions of interest
	 * @see RegionsOfInterest
	 */
	public CoverageStatistics(JFrame root, FrameWorkController controller, List<ReferenceAlignment> alignments, RegionsOfInterest rois) {
		super(root, "Coverage statistics", AbstractDialog.DialogType.Framework);

		this.alignments = alignments;
		this.rois = rois;
		this.controller = controller;
		// Built once. Combo index 2 and above maps to regionsList[index - 2].
		regionsList = getRegionsOfInterests();
	}

	/**
	 * Overrides the die method to set the stop boolean of the load thread when
	 * closing
	 */
	@Override
	protected void die() {
		// Only flags the loader. It notices the flag between steps and is not interrupted.
		if (coverageThread != null) {
			coverageThread.stop = true;
		}
	}

	private int getMaxCoverage() {
		int max = 0;
		for(ReferenceAlignment alignment : alignments){
			max = Math.max(max, alignment.getMaxCoverage());
		}
		return max;
	}

	/**
	 * Integer division truncates, so averages of 10 and 15 give 12. An empty alignment list would
	 * divide by zero.
	 */
	private int getAverageCoverage() {
		int total = 0;
		for(ReferenceAlignment alignment : alignments){
			total += alignment.getAverageCoverage();
		}
		return total / alignments.size();
	}

	private void setTitle(){
		String title = "Coverage statistics";
		// The title names only the first alignment.
		Patient patient = alignments.get(0).getRawAlignment().getRawData().getPatient();
		setupTitleBar(title + " - " + patient.getName() + "/" + alignments.get(0).getName());
	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// Statistics
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Statistics:")));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Max coverage: " + getMaxCoverage())));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Non zero average coverage: " + getAverageCoverage())));
		
		// The median is only shown for a single alignment
		if(alignments.size() == 1){
			content.add(SwingTools.createLeftAlignedLine(new JLabel("Non zero median coverage: " + alignments.get(0).getMedianCoverage())));
		}
		

		content.add(SwingTools.createHorizontalSeparator());

		// Coverage of the alignment
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Overall coverage")));
		coverageGraph = getALignmentCoverageGraph();
		content.add(coverageGraph);

		//Add tabbed pane
		coverageTabs = new JTabbedPane();
		coverageTabs.add("RoI statistics", createRoiStatisticsPanel());
		coverageTabs.add("Advanced", createAdvancedStatisticsPanel());

		//Add components to main content
		content.add(coverageTabs);
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(closeButton));

		setTitle();

		return content;
	}

	/**
	 * Returns a panel with advanced statistics like the coverage peaks.
	 * @return the advanced statistics panel
	 */
	private JComponent createAdvancedStatisticsPanel(){
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		//Calculate peaks
		final JProgressBar advancedProgress = new JProgressBar(0, 100);
		content.add(advancedProgress);
		
		//Show results
		final AdvancedStatisticsCalculator calculator = new AdvancedStatisticsCalculator(alignments.get(0).getCoverage());
		calculator.setListener(new ProgressListener<AdvancedStatisticsCalculator>() {
			
			@Override
			public void progressChanged(AdvancedStatisticsCalculator caller, int percentage) {
				advancedProgress.setValue(percentage);
			}
			
			@Override
			public void jobFinished(AdvancedStatisticsCalculator job) {
				advancedProgress.setValue(100);
			}
			
			@Override
			public void jobFailed(AdvancedStatisticsCalculator job, String reason) {
			}
		});
		advancedModel = new AdvancedStatisticsModel(calculator);
		
		final JButton calculateAdvanced = new JButton();
		content.add(SwingTools.createLine(Box.createHorizontalGlue(), calculateAdvanced, Box.createHorizontalGlue()));
		
		//Create table
		advancedTable = TableModel.createTable(advancedModel);
		advancedTable.setRowSorter(new TableRowSorter<AdvancedStatisticsModel>(advancedModel));
		TableModel.addPopup(advancedTable, advancedModel, new PopupProvider<CoveragePeak>() {

			@Override
			public JPopupMenu createPopup(List<CoveragePeak> entries) {
				JPopupMenu menu = new JPopupMenu();
				if(entries.size() == 1){
					CoveragePeak peak = entries.get(0);
					// Peak positions count from the start of the coverage track. Adding the
					// reference offset gives the position the viewer expects.
					int position = peak.getPosition() + alignments.get(0).getReferenceOffset();
					menu.add(createVisualizeAction(position));
				}
				return menu;
			}

			@Override
			public void doubleClickAction(CoveragePeak entry) {
				//Not used
				
			}
		});
		final JScrollPane scroll = new JScrollPane(advancedTable);
		content.add(scroll);
		// The table stays hidden until a calculation has finished.
		scroll.setVisible(false);
		
		AbstractAction action = new AbstractAction("Calculate peaks"){

			@Override
			public void actionPerformed(ActionEvent e) {
				// The scan runs on its own thread so the dialog stays responsive. The button is
				// disabled while it runs.
				calculateAdvanced.setEnabled(false);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						calculator.run();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								advancedProgress.setVisible(false);
								calculateAdvanced.setVisible(false);
								advancedModel.fireTableDataChanged();
								scroll.setVisible(true);
							}
						});
					}
				}).start();
			}
		};
		calculateAdvanced.setAction(action);
		
		return content;
	}
	
	/**
	 * Returns a panel with the coverage per region of interest
	 * @return the region of interest statistics panel
	 */
	private JComponent createRoiStatisticsPanel(){
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// Index 0 is the empty choice that clears the selection, and index 1 combines all regions.
		// Entries are labelled from 1.
		String[] regions = new String[regionsList.size() + 2];
		regions[0] = "";
		regions[1] = "All regions";
		for (int i = 0; i < regionsList.size(); i++) {
			regions[i + 2] = (i + 1) + ": " + this.rois.getSourceName(regionsList.get(i).a, regionsList.get(i).b);
		}
		regionSelector.setModel(new DefaultComboBoxModel(regions));
		regionSelector.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		regionSelector.addItemListener(this);

		scaleSelector = new JComboBox(new String[] { "Normal", "Log" });
		scaleSelector.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		scaleSelector.addItemListener(this);

		content.add(SwingTools.createLine(new JLabel("Region of interest Coverage"), regionSelector, new JLabel("Scale"), scaleSelector));

		// Without matching regions only the empty entry exists, so the selector is disabled.
		regionSelector.setEnabled(regionsList.size() > 0);

		graph.setZeroBased(true);
		graph.setLeftRightPercentage(true);
		graph.setPreferredSize(new Dimension(graph.getWidth(), 300));
		graph.setBinningType(LineGraph.BinningType.Maximum);
		graph.setHorizontalLabel("Coverage");
		graph.setVerticalLabel("Positions");
		content.add(graph);

		// Progress
		content.add(progress);
		
		//Add model
		detailModel = new RegionCoverageModel();
		detailTable = TableModel.createTable(detailModel);
		detailTable.setRowSorter(new TableRowSorter<RegionCoverageModel>(detailModel));
		detailTable.getSelectionModel().addListSelectionListener(this);
		
		TableModel.addPopup(detailTable, detailModel, new PopupProvider<Region>() {
	
			@Override
			public JPopupMenu createPopup(final List<Region> entries) {
				JPopupMenu menu = new JPopupMenu();
				if(entries.size() == 1){
					Region region = entries.get(0);
					// Midpoint of the region, for example 100..200 gives 150.
					int position = region.getStart() + (region.getStop() - region.getStart()) / 2;
					menu.add(createVisualizeAction(position));
				}
				// Zooming is offered only while the view equals the unzoomed span. Otherwise the
				// only choice is to return to it.
				if(currentRegion.equals(unzoomedRegion)){
					menu.add(new AbstractAction("Zoom on region(s)") {

						@Override
						public void actionPerformed(ActionEvent e) {
							// Zooms to the bounding span of all selected regions, including any
							// gaps between them.
							int start = Integer.MAX_VALUE, stop = Integer.MIN_VALUE;
							for(Region region : entries){
								start = Math.min(start, region.getStart());
								stop = Math.max(stop, region.getStop());
							}
							zoomOnRegion(start, stop);
						}
					});
				} else{
					menu.add(new AbstractAction("Unzoom") {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							zoomOnRegion(unzoomedRegion.getStart(), unzoomedRegion.getStop());
						}
					});
				}
				return menu;
			}

			@Override
			public void doubleClickAction(Region entry) {
				//Not used
			}
		});
		copyTool = new JTableExcelCopyTool(detailTable);
		JScrollPane scroll = new JScrollPane(detailTable);

		content.add(scroll);
		progress.setIndeterminate(true);
		progress.setVisible(false);

		return content;
	}

	/**
	 * Returns the regions of interest of this project in an easier to use
	 * format
	 * 
	 * @return returns a list of regions of interest, encoded as a pair of
	 *         Integers
	 * @see Pair
	 */
	private List<Pair<Integer, Integer>> getRegionsOfInterests() {
		List<Pair<Integer, Integer>> list = new ArrayList<Pair<Integer, Integer>>();
		for (int i = 0; i < rois.getRegions(); i++) {
			if (rois.isRegionActivated(i)) {
				for (int j = 0; j < rois.getRegionSources(i); j++) {
					Chromosome chr = rois.getSourceChromosome(i, j);
					for(ReferenceAlignment alignment : alignments){
						Chromosome refChromosome = alignment.getReferenceChromosome();
						// A source with no chromosome matches every alignment. A source is added
						// once per matching alignment, so it can appear several times.
						if (chr == null || chr.equals(refChromosome)) {
							list.add(new Pair(i, j));
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns a graph of the alignment's coverage
	 * 
	 * @return a binary graph corresponding to the coverage file of the alignment
	 */
	private BinaryGraph getALignmentCoverageGraph() {
		// The overall graph shows the first alignment only. It is loaded over its whole length
		// starting at the reference offset.
		coverageReader = new BinaryGraphReader(alignments.get(0).getCoverage(), alignments.get(0).getReferenceOffset());
		coverageReader.loadRegion(alignments.get(0).getReferenceOffset(), (int) coverageReader.getLength());
		coverageReader.setResolution(1);
		coverageReader.setEnabled(true);
		BinaryGraph graphReference = new BinaryGraph(null, controller.getGui(), coverageReader, "");
		graphReference.setLogScale(false);
		graphReference.setPreferredSize(new Dimension(graphReference.getWidth(), 200));
		return graphReference;
	}

	/**
	 * Uses the CoverageReader to load the coverage for this region of interest
	 */
	private void setROICoverage(ReferenceAlignment alignment, RegionGroup<? extends Region> group) {
		final CoverageReader coverage = new CoverageReader(new File(alignment.getCoverage()), group,alignment.getReferenceOffset(),
				(int) (alignment.getMaxCoverage() + alignment.getMaxCoverage() * 0.1));
		// Called from the loader thread, so the Swing updates are posted to the event dispatch
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progress.setVisible(false);
				graph.addDatagroup(RawQualityReport.intToDoubleArray(coverage.getCoverage()), "Coverage", Color.blue);
				detailModel.setCoverage(coverage);

				//start
				if (coverage.getRegions() > 0) {
					// The unzoomed span runs from the first region's start, clamped at 0, to the
					// last region's stop.
					int start = Math.max(0, coverage.getRegionStart(0));
					int stop = coverage.getRegionStop(coverage.getRegions() - 1);
					unzoomedRegion = new Region(start, stop);
					zoomOnRegion(start, stop);
				}
			}
		});
	}
	
	/**
	 * The reader is loaded before the graph is given the new span. setRegion takes a length, not a
	 * stop.
	 */
	private void zoomOnRegion(int start, int stop){
		coverageReader.loadRegion(start, stop);
		coverageGraph.setRegion(start, stop - start);
		currentRegion = new Region(start, stop);
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(700, 600);
	}

	/**
	 * Listener for the combo boxes
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
		// The scale selector only switches the graph between linear and log scale. It never
		// reloads data.
		if (event.getSource().equals(scaleSelector)) {
			graph.setLogScale(scaleSelector.getSelectedIndex() == 1);
		} else {
			// Any running loader is flagged to stop before a new one starts.
			if (coverageThread != null) {
				coverageThread.stop = true;
			}
			progress.setVisible(false);
			// Each alignment adds its own data group, so every group is removed before reloading.
			while (graph.getGroupCount() != 0) {
				graph.removeGroup(0);
			}
			if (regionSelector.getSelectedIndex() != 0) {
				coverageThread = new LoadCoverage();
				progress.setVisible(true);
				Thread thread = new Thread(coverageThread, "Coverage statistics loading");
				thread.start();
			} else {
				// The empty choice resets the zoom state and shows the whole track again.
				zoomOnRegion(alignments.get(0).getReferenceOffset(), (int) coverageReader.getLength());
				currentRegion = new Region(-1, -1);
				coverageGraph.repaint();
				detailModel.setCoverage(null);
			}
		}
	}

	/**
	 * The thread to fill the graph with the coverage of each region of
	 * interest.
	 */
	private class LoadCoverage implements Runnable {
		private volatile boolean stop = false;

		@Override
		public void run() {
			// One pass per alignment. Each pass adds a data group and replaces the table contents.
			for(ReferenceAlignment alignment : alignments){
				List<RegionOfInterest<? extends Region>> regions;
				// Index 1 gathers every source in regionsList. Any other index maps to a single
				// source at index - 2.
				if (regionSelector.getSelectedIndex() == 1) {
					regions = new ArrayList<RegionOfInterest<? extends Region>>();
					for (Pair<Integer, Integer> index : regionsList) {
						for (RegionGroup<? extends Region> region : rois.getFileContent(index.a, index.b)) {
							regions.add((RegionOfInterest<? extends Region>) region);
						}
					}
				} else {
					Pair<Integer, Integer> index = regionsList.get(regionSelector.getSelectedIndex() - 2);
					regions = rois.getFileContent(index.a, index.b);
				}

				List<RegionGroup<? extends Region>> filtered = new ArrayList<RegionGroup<? extends Region>>();
				// The stop flag is checked only between steps. A step already in progress runs to
				// completion.
				if (stop) {
					return;
				}
				Chromosome alignmentChromosome = alignment.getReferenceChromosome();
				for (RegionOfInterest<? extends Region> region : regions) {
					// Chromosomes are matched by name here ("chr1" and "1" alike), unlike the equals
					// check used when building regionsList.
					if (Utils.isSameChromosome(region.getChromosome().getName(), alignmentChromosome.getName())) {
						filtered.add(region);
					}
				}
				if (stop) {
					return;
				}
				RegionGroup<Region> finalRegion = ROITools.mergeRegions(filtered);
				if (stop) {
					return;
				}
				setROICoverage(alignment, finalRegion);
			}
		}
	}

	/**
	 * When the user selects a row in the detail table, we'll mark the areas
	 * on the viewer graph
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		int[] index = detailTable.getSelectedRows();
		int[] starts = new int[index.length];
		int[] stops = new int[index.length];
		for (int i = 0; i < index.length; i++) {
			// The table is sortable, so view rows must be converted to model indices before
			// lookup.
			Region region = detailModel.getRegion(detailTable.convertRowIndexToModel(index[i]));
			starts[i] = region.getStart();
			stops[i] = region.getStop();
		}

		coverageGraph.setMarker(starts, stops);
	}

	/** A thread to calculate the coverage */
	private CoverageStatistics.LoadCoverage coverageThread = null;
	
	private Region unzoomedRegion = new Region(-1, -1);
	private Region currentRegion = new Region(-1, -1);
}
