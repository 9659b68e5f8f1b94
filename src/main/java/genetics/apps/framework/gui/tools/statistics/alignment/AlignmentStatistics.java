/*
 * A dialog showing coverage statistics for a list of reference alignments, in one tab for regions
 * of interest and one for the whole alignment. Each tab's Analyze action creates a gatherer over
 * the alignments and regions, registers the dialog as its progress listener and runs it on a new
 * thread. The listener methods tell the two jobs apart by comparing the source with the current
 * gatherer fields. When the RoI job finishes, both RoI models receive the gatherer and the
 * minimum-coverage selector appears. The selector's index minus one is the level passed to models
 * and reports, so "None" becomes -1.
 */
package genetics.apps.framework.gui.tools.statistics.alignment;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.project.Project;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.report.HTMLReportTools;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;
import genetics.lib.tools.coverage.TranscriptCoverage;
import genetics.lib.tools.report.html.RoICoverageReport;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * Gui for viewing statistics concerning a read alignment against the reference
 * genome.<br>
 * This Gui combines the information gained from the
 * {@link AlignmentStatisticsGatherer} with data from the {@link RegionsOfInterest}
 *
 */
public class AlignmentStatistics extends AbstractDialog implements ProgressListener<FrameWorkPlugin>, ItemListener {

	private final JPanel				content				= new JPanel();
	private final List<ReferenceAlignment>			alignments;
	private final RegionsOfInterest		rois;
	/**
	 * Alias for the dialog, used inside anonymous actions to register it as listener and to reach
	 * its content panel.
	 */
	private final AlignmentStatistics		me					= this;

	private final JLabel				totalReadsLabel		= new JLabel();
	private final JLabel				onRoILabel			= new JLabel();
	private final JLabel				pairedLabel			= new JLabel();

	/**
	 * Horizontal bars (orientation 0) running from 0 to 100.
	 */
	private final JProgressBar			progressAlignment	= new JProgressBar(0, 0, 100);
	private final JProgressBar			progressRoI			= new JProgressBar(0, 0, 100);
	
	/**
	 * Both gatherers stay null until their Analyze action runs, and each click replaces the field
	 * with a new gatherer.
	 */
	private AlignmentStatisticsGatherer	gathererAlignment;
	private RoiStatisticsGatherer				gathererRoI;
	
	private final AlignmentStatisticsModel modelAlignments = new AlignmentStatisticsModel();
	private final RoIStatisticsModel modelRoI = new RoIStatisticsModel();
	private final RoiDetailStatisticsModel modelRoiDetails = new RoiDetailStatisticsModel();
	
	private final JComboBox minCoverage;
	private JComponent minCoveragePanel;
	private JButton analyzeButton;
	private final Project project;
	private final FrameWorkConfig config;
	private final FrameWorkController controller;
	
	@SuppressWarnings("serial")
	private final AbstractAction report = new AbstractAction("Report", Icons.getReportIcon()) {
		@Override
		public void actionPerformed(ActionEvent event) {
			// This button only becomes visible once the RoI job has finished, because its panel is
			// hidden until then, so gathererRoI is set by the time it is clicked.
			RoICoverageReport report = new RoICoverageReport(gathererRoI, minCoverage.getSelectedIndex() - 1, getCommonPatient(), config.getInstitute(), project.getName());
			HTMLReportTools.saveReport(report, me.content, new File(project.getBaseDirectory()));
		}
	};

	public AlignmentStatistics(JFrame root, List<ReferenceAlignment> alignments, FrameWorkController controller,
			RegionsOfInterest rois, Project project, FrameWorkConfig config) {
		// The title is built by a static helper because it is needed in the super call, before any
		// field is assigned.
		super(root, createTitle(alignments), DialogType.Framework);
		this.alignments = alignments;
		this.rois = rois;
		this.project = project;
		this.config = config;
		this.controller = controller;
		// One slot more than the level table, so "None" can sit at index 0. With three levels the
		// box holds four entries, and choosing index 2 selects level index 1.
		String[] levels = new String[TranscriptCoverage.MIN_COVERAGE_LEVELS.length + 1];
		levels[0] = "None";
		for (int i = 1; i < levels.length; i++) {
			levels[i] = TranscriptCoverage.MIN_COVERAGE_LEVELS[i - 1] +"";
		}

		minCoverage = new JComboBox(levels);
		minCoverage.addItemListener(this);
	}

	private static String createTitle(List<ReferenceAlignment> alignments) {
		// The sets count the distinct patients and raw alignments, which decide whether their
		// names go into the title.
		Set<Patient> patients = new HashSet<Patient>();
		Set<RawDataAlignment> rawAlignments = new HashSet<RawDataAlignment>();
		for (ReferenceAlignment refAlignment : alignments) {
			RawDataAlignment raw = refAlignment.getRawAlignment();
			rawAlignments.add(raw);
			Patient patient = raw.getRawData().getPatient();
			patients.add(patient);
		}
		String title = "";
		// A name is added only when exactly one patient or exactly one raw alignment is involved;
		// an empty list gives just "Alignment statistics".
		if (patients.size() == 1) {
			title += patients.iterator().next().getName() + " ";
		}
		if (rawAlignments.size() == 1) {
			title += rawAlignments.iterator().next().getName() + " ";
		}
		title += "Alignment statistics";
		return title;
	}

	@Override
	protected void die() {
		// Only the alignment gatherer is stopped here; a running RoI gatherer is not touched.
		if (gathererAlignment != null) {
			gathererAlignment.stopJob();
		}
		gathererAlignment = null;
	}

	@SuppressWarnings("serial")
	private final AbstractAction	analyzeAlignment	= new AbstractAction("Analyze") {
															@Override
															public void actionPerformed(ActionEvent event) {
																// A new gatherer replaces the field, so jobFinished
																// and progressChanged ignore callbacks from an
																// earlier run, which no longer match the field by
																// identity.
																gathererAlignment = new AlignmentStatisticsGatherer(alignments, rois);
																gathererAlignment.addJobProgressListener(me);
																progressAlignment.setVisible(true);
																Thread thread = new Thread(gathererAlignment);
																thread.start();
															}
														};
												
			

	@SuppressWarnings("serial")
	private final AbstractAction	analyzeRoI	= new AbstractAction("Analyze") {
														@Override
														public void actionPerformed(ActionEvent event) {
															gathererRoI = new RoiStatisticsGatherer(alignments, rois);
															gathererRoI.addJobProgressListener(me);
															progressRoI.setVisible(true);
															Thread thread = new Thread(gathererRoI, "RoI statistics gatherer");
															thread.start();
															// The RoI action is disabled once started, so only
															// one RoI run can be launched from this dialog.
															setEnabled(false);
														}
													};

	@Override
	protected JComponent content() {
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		JTabbedPane coverageTabs = new JTabbedPane();
		coverageTabs.add("RoI statistics", createRoIStatisticsPanel());
		coverageTabs.add("Alignment statistics", createAlignmentStatisticsPanel());
		content.add(coverageTabs);
		
		analyzeButton = new JButton(analyzeRoI);
		// Analysis is offered only when the regions of interest contain at least one usable
		// region.
		analyzeRoI.setEnabled(rois.getUsableRegions() > 0);
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(analyzeButton, closeButton));
		return content;
	}
	
	private JComponent createAlignmentStatisticsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(progressAlignment);
		progressAlignment.setVisible(false);
		panel.add(SwingTools.createLeftAlignedLine(new JLabel("Total reads: "), totalReadsLabel));
		panel.add(SwingTools.createLeftAlignedLine(new JLabel("On RoI: "), onRoILabel));
		panel.add(SwingTools.createLeftAlignedLine(new JLabel("Paired: "), pairedLabel));
		panel.add(new JScrollPane(TableModel.createTable(modelAlignments)));
		panel.add(SwingTools.createRightAlignedLine(new JButton(analyzeAlignment)));
		return panel;
	}

	private JComponent createRoIStatisticsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(progressRoI);
		progressRoI.setVisible(false);
		minCoverage.setMaximumSize(new Dimension(120, 50));
		// The report button beside the selector is added only when every alignment belongs to one
		// patient.
		if (getCommonPatient() != null){
			minCoveragePanel = SwingTools.createLine(new JLabel("Minimum 100% coverage : "), minCoverage, Box.createHorizontalGlue(), new JButton(report));	
		}else{
			minCoveragePanel = SwingTools.createLeftAlignedLine(new JLabel("Minimum 100% coverage : "), minCoverage);
		}
		panel.add(minCoveragePanel);
		// The selector row stays hidden until jobFinished receives the RoI gatherer.
		minCoveragePanel.setVisible(false);
		JTabbedPane roiTabs = new JTabbedPane();
		final JTable table = TableModel.createTable(modelRoI);
		final JScrollPane scroll = new JScrollPane(table);
		roiTabs.add("Overview", scroll);
				
		final JTable tableDetails = TableModel.createTable(modelRoiDetails);
		final JScrollPane scrollDetails = new JScrollPane(tableDetails);
		TableModel.addPopup(tableDetails, modelRoiDetails, new PopupProvider<DetailRegion>() {
			@Override
			public JPopupMenu createPopup(List<DetailRegion> entries) {
				JPopupMenu menu = new JPopupMenu();
				if (entries.size() == 1) {
					final DetailRegion region = entries.get(0);
					for (final ReferenceAlignment alignment : alignments) {
						// One Open entry is added for each alignment on the region's chromosome;
						// if none match, only Report is listed.
						if (alignment.getReferenceChromosome().equals(region.getChromosome())) {
							menu.add(new AbstractAction("Open on " + alignment.getName(), Icons.getViewerIcon16()) {
								@Override
								public void actionPerformed(ActionEvent event) {
									System.out.println(region.getGeneName() + " " + region.getTranscriptID());
									// The viewer is centred on the region's midpoint, using
									// integer division: start 1000 and length 151 give 1075.
									controller.visualizeAlignment(alignment, region.getStart() + region.getLength() / 2, region.getGeneName(),
											region.getTranscriptID());
								}
							});
						}
					}
				} else {
					// With more than one row selected, a disabled item shows the count instead of
					// Open actions.
					JMenuItem title = new JMenuItem("Selected " + entries.size() + " entries");
					title.setEnabled(false);
					menu.add(title);
				}
				menu.add(new AbstractAction("Report", Icons.getReportIcon()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int[] selected = tableDetails.getSelectedRows();
						if (selected.length > 0){
							for (int i = 0 ;i < selected.length; i++){
								// Selected view rows are turned into model rows, because sorting
								// the table can change their order.
								selected[i] = tableDetails.convertRowIndexToModel(selected[i]);
							}
							RoICoverageReport report = new RoICoverageReport(gathererRoI, selected, minCoverage.getSelectedIndex() - 1, getCommonPatient(), config.getInstitute(), project.getName());
							HTMLReportTools.saveReport(report, me.content, new File(project.getBaseDirectory()));
						}
					}
				});
				return menu;
			}

			@Override
			public void doubleClickAction(DetailRegion entry) {
				
			}
		});
		roiTabs.add("Details", scrollDetails);
		
		panel.add(roiTabs);

		if (!analyzeRoI.isEnabled()) {
			analyzeButton.setToolTipText("No valid RoIs have been found, check RoI manager");
		}
		return panel;
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(800, 500);
	}

	private void updateLabelsAlignment() {
		modelAlignments.setGatherer(gathererAlignment);
		// Counts are summed as longs over every alignment, indexed in the same order as the list
		// given to the gatherer.
		long total = 0;
		long onRoI = 0;
		long paired = 0;
		for (int i = 0; i < alignments.size(); i++) {
			total += gathererAlignment.getTotalReads(i);
			onRoI += gathererAlignment.getOnRoIReads(i);
			paired += gathererAlignment.getPairedReads(i);
		}

		totalReadsLabel.setText("" + total);
		// Ratios are computed in double; for example, 150 reads on RoI out of 200 total gives
		// 0.75. With zero total reads the result is 0.0/0.0, which is NaN.
		onRoILabel.setText(onRoI + ", " + Utils.probabilityString((double) onRoI / (double) total));
		pairedLabel.setText(paired + ", " + Utils.probabilityString((double) paired / (double) total));
	}

	@Override
	public void jobFinished(FrameWorkPlugin source) {
		// The two checks are independent, and each matches by reference to the current gatherer
		// field.
		if (source == gathererAlignment) {
			progressAlignment.setVisible(false);
			updateLabelsAlignment();
		}
		if (source == gathererRoI) {
			progressRoI.setVisible(false);
			modelRoI.setGatherer(gathererRoI);
			modelRoiDetails.setGatherer(gathererRoI);
			// After a RoI run finishes, the Analyze button is hidden and the coverage selector is
			// shown.
			analyzeButton.setVisible(false);
			minCoveragePanel.setVisible(true);
		}
	}

	@Override
	public void jobFailed(FrameWorkPlugin source, String error) {
		if (source == gathererAlignment) {
			progressAlignment.setVisible(false);
		}
		if (source == gathererRoI) {
			progressRoI.setVisible(false);
		}
		// The error message is shown for any failing source, including a gatherer that has already
		// been replaced.
		JOptionPane.showMessageDialog(dialog, error, "Analyzing error", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void progressChanged(FrameWorkPlugin source, int progress) {
		if (source == gathererAlignment) {
			progressAlignment.setValue(progress);
		}
		if (source == gathererRoI) {
			progressRoI.setValue(progress);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// Index 0 ("None") becomes -1; every other index becomes its position in the level table.
		modelRoI.setMinLevel(minCoverage.getSelectedIndex() - 1);
		modelRoiDetails.setMinLevel(minCoverage.getSelectedIndex() - 1);
	}
	
	private Patient getCommonPatient(){
		// Returns the patient that every alignment shares, compared by reference. It returns null
		// for an empty list, or as soon as a different patient appears: for patients A, A, B it
		// returns null at B.
		Patient patient = null;
		for (ReferenceAlignment alignment : alignments){
			Patient temp = alignment.getRawAlignment().getRawData().getPatient();
			if (patient == null){
				patient = temp;
			}else if (patient != temp){
				patient = null;
				break;
			}
		}
		return patient;
	}
}
