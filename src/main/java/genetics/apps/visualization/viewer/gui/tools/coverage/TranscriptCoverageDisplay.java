/*
 * Shows read coverage for one transcript of the controller's selected gene in a non-modal dialog,
 * with summary labels, a graph and table of per-exon average coverage, and a minimum-coverage
 * graph with transcript and exon tables. The one TranscriptCoverage object is built by calculate()
 * and handed to every model and graph. Recalculate updates that object in place, then repaints and
 * refreshes the views. Order matters: content() creates the margin spinner and UTR checkbox before
 * calling calculate(), which reads both. It builds the tables and graphs before itemStateChanged()
 * pushes the min-coverage threshold into them. Table clicks and popup items move the viewer
 * through controller.gotoBase.
 */
package genetics.apps.visualization.viewer.gui.tools.coverage;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.report.HTMLReportTools;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.tools.Utils;
import genetics.lib.tools.coverage.TranscriptCoverage;
import genetics.lib.tools.report.html.CoverageReport;
import genetics.lib.tools.report.html.ReportPatient;
import genetics.lib.tools.report.html.coverage.AverageCoverageModel;
import genetics.lib.tools.report.html.coverage.ExonCoverageGraph;
import genetics.lib.tools.report.html.coverage.MinCoverageGraph;
import genetics.lib.tools.report.html.coverage.MinCoverageModel;
import genetics.lib.tools.report.html.coverage.MinimalTranscriptCoverageModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TranscriptCoverageDisplay extends AbstractNonModalDialog
		implements ListSelectionListener, ItemListener {

	private final ViewerController controller;
	/**
	 * Created on the first calculate() call and reused afterwards, so the models and graphs built
	 * from it stay attached across recalculations.
	 */
	private TranscriptCoverage coverage;
	private JTable tableAverage;
	private ExonCoverageGraph graphAverage;
	private AverageCoverageModel modelAverage;
	private JTable tableMinimum;
	private MinCoverageGraph graphMinCoverage;
	private MinCoverageModel modelMinimum;
	private MinimalTranscriptCoverageModel minTransModel;
	/**
	 * Index into the selected gene's transcripts, fixed by the constructor and read by calculate()
	 * when the coverage object is first created.
	 */
	private int transcript = 0;
	/**
	 * Bases added before and after each exon when coverage is calculated; the spinner allows 0 to
	 * 500.
	 */
	private JSpinner margin;
	private JTableExcelCopyTool copyToolAverage;
	private JTableExcelCopyTool copyToolMinimum;
    /**
     * Whether UTR regions are included; calculate() copies its state into the coverage object
     * before each calculation.
     */
    private JCheckBox useUtr;

	/**
	 * Popup-menu action that moves the viewer to a base position captured when the menu is built,
	 * not when the item is chosen.
	 */
	private class JumpTo extends AbstractAction {
		private final int pos;

		public JumpTo(final String title, final int pos) {
			super(title);
			this.pos = pos;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			controller.gotoBase(pos);
		}
	}

	/**
	 * Fills a ReportPatient from the alignment metadata and builds a coverage report using the
	 * currently selected min-coverage threshold. The report is saved into the directory that holds
	 * the project file.
	 */
	private final AbstractAction report = new AbstractAction("Report", Icons
			.getHTML()) {
		@Override
		public void actionPerformed(final ActionEvent event) {
			ReportPatient patient = new ReportPatient();
			patient.setId(controller.getMetaData().getSubjectId());
			patient.setGender(controller.getMetaData().getSubjectGender());
			patient.setName(controller.getMetaData().getSubjectName());
			patient.setInternalName(controller.getMetaData()
					.getSubjectInternalName());
			patient.setPhenotype(controller.getMetaData().getPatientPhenotype());
			CoverageReport report = new CoverageReport(controller
					.getMetaData().getSubmitterInstitute(), controller
					.getMetaData().getProjectName(), coverage, patient,
					(Integer) minCoverage.getSelectedItem());
			HTMLReportTools.saveReport(report, content, new File(
					controller.getMetaData().getProjectFile()).getParentFile());
		}
	};

	/**
	 * calculate() must run first so the labels, graphs and table models read the new values from
	 * the shared coverage object.
	 */
	private final AbstractAction calculate = new AbstractAction("Recalculate") {
		@Override
		public void actionPerformed(final ActionEvent event) {
			calculate();
			averageLabel.setText("" + coverage.getMediumCoverage());
			minCoverageLabel.setText("" + coverage.getMinCoverage());
			maxCoverageLabel.setText("" + coverage.getMaxCoverage());
			graphAverage.repaint();
			graphMinCoverage.repaint();
			modelAverage.fireTableDataChanged();
			modelMinimum.fireTableDataChanged();
			minTransModel.fireTableDataChanged();
		}
	};

	private final AbstractAction close = new AbstractAction("Close") {
		@Override
		public void actionPerformed(final ActionEvent e) {
			setVisible(false);
		}
	};

	/**
	 * Jumps to the exon of the selected row in the average table, converting the view row to a
	 * model row first so sorting does not pick the wrong exon.
	 */
	private final AbstractAction jumpAverage = new AbstractAction("Jump") {
		@Override
		public void actionPerformed(final ActionEvent event) {
			int index = tableAverage.convertRowIndexToModel(tableAverage
					.getSelectedRow());
			// On a reverse transcript the rows run in reverse exon order, so the index is flipped:
			// with 10 exons, model row 0 maps to exon 10 - 0 - 1 = 9.
			if (coverage.isReverse())
				index = coverage.getExons() - index - 1;
			int pos = coverage.getTranscript().getExon(index).getStart();
			// When the action carries the triggering mouse event under "event", a click in column
			// 3 or 4 jumps to the exon's minimum or maximum coverage position instead of its
			// start.
			MouseEvent e = (MouseEvent) getValue("event");
			if (e != null) {
				int column = tableAverage.columnAtPoint(e.getPoint());
				switch (column) {
				case 3: // min coverage column
					pos = coverage.getMinExonPosition(index);
					break;
				case 4: // max coverage column
					pos = coverage.getMaxExonPosition(index);
					break;
				default:
					break;
				}
			}
			controller.gotoBase(pos);
		}
	};
	/**
	 * Same row-to-exon mapping as jumpAverage, including the reverse-strand flip, but it always
	 * jumps to the exon start.
	 */
	private final AbstractAction jumpMinimum = new AbstractAction("Jump") {
		@Override
		public void actionPerformed(final ActionEvent event) {
			int index = tableMinimum.convertRowIndexToModel(tableMinimum.getSelectedRow());
			if (coverage.isReverse())
				index = coverage.getExons() - index - 1;
			int pos = coverage.getTranscript().getExon(index).getStart();
			controller.gotoBase(pos);
		}
	};

	/**
	 * Builds a context menu for the average-table row under the pointer, selecting that row first
	 * so the highlight follows the click.
	 */
	private final AbstractAction popup = new AbstractAction() {
		@Override
		public void actionPerformed(final ActionEvent event) {
			MouseEvent e = (MouseEvent) getValue("event");
			int index = tableAverage.convertRowIndexToModel(tableAverage
					.rowAtPoint(e.getPoint()));
			if (tableAverage.getSelectedRow() != index) { // change selection
															// only if it's a
															// different row
				tableAverage.getSelectionModel().setSelectionInterval(index,
						index);
			}
			// The flip happens after the selection is set, because the selection uses the table
			// row and the coverage lookups use the exon index.
			if (coverage.isReverse())
				index = coverage.getExons() - index - 1;
			JPopupMenu menu = new JPopupMenu();

			AbstractAction exonJump = new JumpTo("Exon start", coverage
					.getTranscript().getExon(index).getStart());
			AbstractAction exonMinJump = new JumpTo("Exon minimum", coverage
					.getMinExonPosition(index));
			AbstractAction exonMaxJump = new JumpTo("Exon maximum", coverage
					.getMaxExonPosition(index));
			menu.add(new JMenuItem(exonJump));
			menu.add(new JMenuItem(exonMinJump));
			menu.add(new JMenuItem(exonMaxJump));
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	};

	private final JLabel averageLabel = new JLabel();
	private final JLabel minCoverageLabel = new JLabel();
	private final JLabel maxCoverageLabel = new JLabel();
	/**
	 * Coverage threshold chosen from TranscriptCoverage.MIN_COVERAGE_LEVELS; changes reach the
	 * graphs and models through itemStateChanged.
	 */
	private final JComboBox<Integer> minCoverage;

	public void close() {
		setVisible(false);
	}

	/**
	 * Boxes the int levels into an Integer array for the combo box. Index 2 is the default, so at
	 * least three levels must exist.
	 */
	public TranscriptCoverageDisplay(final JFrame root,
			final ViewerController controller, final int transcript) {
		super(root, "Transcript coverage", 0);
		this.controller = controller;
		this.transcript = transcript;
		Integer[] minCoverageLevels = new Integer[TranscriptCoverage.MIN_COVERAGE_LEVELS.length];
		for (int i = 0; i < minCoverageLevels.length; i++) {
			minCoverageLevels[i] = TranscriptCoverage.MIN_COVERAGE_LEVELS[i];
		}
		minCoverage = new JComboBox<>(minCoverageLevels);
		minCoverage.setSelectedIndex(2);
		// The listener is added after the default is selected, so that selection does not call
		// itemStateChanged while the graphs and models are still null.
		minCoverage.addItemListener(this);
	}

	private void setTitle() {
		setTitle("Transcript coverage - "
				+ getPatientName(controller.getMetaData()));
	}

	@Override
	protected void die() {
		// Do nothing
	}

	/**
	 * Joins subject ID and name with " : " only when both are present, then falls back to the
	 * internal name when the result is blank. For example, ID "P1" and name "Smith" give "P1 :
	 * Smith"; an empty ID gives "Smith"; both empty give the internal name.
	 */
	public static String getPatientName(AlignmentMetaData meta) {
		String name = meta.getSubjectId();
		if (!name.isEmpty() && !meta.getSubjectName().trim().isEmpty())
			name += " : ";
		name += meta.getSubjectName();
		if (name.trim().isEmpty())
			name = meta.getSubjectInternalName();
		return name;
	}

	@Override
	protected JPanel content() {

		JPanel content = new JPanel();
		content.setLayout(new javax.swing.BoxLayout(content,
				javax.swing.BoxLayout.Y_AXIS));

		margin = new JSpinner(new SpinnerNumberModel(0, 0, 500, 1));
		margin.setMaximumSize(new Dimension(200, 50));
        useUtr = new JCheckBox();

		// Also sets the UTR checkbox from the transcript type on first use, so it has to run
		// before the checkbox is shown.
		calculate();

		String name = getPatientName(controller.getMetaData());

		// The Report button appears only when the controller allows report creation; otherwise the
		// patient line has just the label.
		if (controller.canCreateReports()) {
			content.add(SwingTools.createLine(new JLabel("Patient: " + name),
					Box.createHorizontalGlue(), new JButton(report)));
		} else {
			content.add(SwingTools.createLeftAlignedLine(new JLabel("Patient: "
					+ name)));
		}
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Transcript: "
				+ coverage.getTranscript().getName())));
		content.add(SwingTools.createLeftAlignedLine(new JLabel(
				"Average coverage: "), averageLabel));
		averageLabel.setText("" + coverage.getMediumCoverage());
		content.add(SwingTools.createLeftAlignedLine(new JLabel(
				"Minimum coverage: "), minCoverageLabel));
		minCoverageLabel.setText("" + coverage.getMinCoverage());
		content.add(SwingTools.createLeftAlignedLine(new JLabel(
				"Maximum coverage: "), maxCoverageLabel));
		maxCoverageLabel.setText("" + coverage.getMaxCoverage());
		content.add(SwingTools.createHorizontalSeparator());
        content.add(SwingTools.createLine(
                new JLabel("Include UTR regions: "),
                useUtr,
                Box.createHorizontalGlue(),
                new JLabel("Min coverage: "),
                minCoverage
        ));
        content.add(SwingTools.createLine(
				new JLabel("Margin (Bases before & after exons) "), margin,
				Box.createHorizontalGlue(), new JButton(calculate)));

		JTabbedPane coverageTabs = new JTabbedPane();
		coverageTabs.add("Average Coverage", getAveragePanel());
		coverageTabs.add("Minimum Coverage", getMinimumPanel());
		content.add(coverageTabs);

		content.add(SwingTools.createRightAlignedLine(new JButton(close)));
		setTitle();
		// A null event is passed because the handler ignores it; this applies the initial
		// threshold once the graphs and models exist.
		itemStateChanged(null);
		return content;
	}

	private JComponent getAveragePanel() {
		JPanel content = new JPanel();
		content.setLayout(new javax.swing.BoxLayout(content,
				javax.swing.BoxLayout.Y_AXIS));

		modelAverage = new AverageCoverageModel(coverage);
		tableAverage = TableModel.createTable(modelAverage);
		graphAverage = new ExonCoverageGraph(coverage, tableAverage, jumpAverage);
		content.add(graphAverage);
		copyToolAverage = new JTableExcelCopyTool(tableAverage);
		tableAverage.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		tableAverage.getSelectionModel().addListSelectionListener(this);
		// TableMouseListener gets the jump action plus the popup action; the minimum table below
		// gets no popup.
		tableAverage.addMouseListener(new TableMouseListener(jumpAverage,
				popup));
		JScrollPane scroll = new JScrollPane(tableAverage);
		content.add(scroll);
		return content;
	}

	private JComponent getMinimumPanel() {
		JPanel content = new JPanel();
		content.setLayout(new javax.swing.BoxLayout(content,
				javax.swing.BoxLayout.Y_AXIS));
		graphMinCoverage = new MinCoverageGraph(coverage);
		JScrollPane scrollMinCoverage = new JScrollPane(graphMinCoverage);
		scrollMinCoverage.setMinimumSize(new Dimension(0, 200));
		content.add(scrollMinCoverage);
		content.add(SwingTools.createLeftAlignedLine(SwingTools
				.boldenJLabel("Transcript")));

		minTransModel = new MinimalTranscriptCoverageModel(coverage);
		JTable transMinTable = TableModel.createTable(minTransModel);
		JScrollPane minTransScroll = new JScrollPane(transMinTable);
		// Width Integer.MAX_VALUE lets the BoxLayout stretch the transcript table horizontally
		// while capping its height at 120.
		minTransScroll.setPreferredSize(new Dimension(Integer.MAX_VALUE, 120));
		minTransScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
		content.add(minTransScroll);
		content.add(SwingTools.createLeftAlignedLine(SwingTools
				.boldenJLabel("Exons")));

		modelMinimum = new MinCoverageModel(coverage);
		tableMinimum = TableModel.createTable(modelMinimum);
		tableMinimum.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		tableMinimum.getSelectionModel().addListSelectionListener(this);
		copyToolMinimum = new JTableExcelCopyTool(tableMinimum);
		tableMinimum.addMouseListener(new TableMouseListener(jumpMinimum, null));
		JScrollPane scroll = new JScrollPane(tableMinimum);
		content.add(scroll);
		return content;
	}

	/**
	 * Does nothing when no gene is selected or the gene has no transcripts. Otherwise it creates
	 * the coverage object once and then recalculates it with the current UTR setting and margin.
	 */
	private void calculate() {
		Gene gene = controller.getSelectedGene();
		if (gene != null) {
			if (gene.getTranscripts() > 0) {
				if (coverage == null){
					coverage = new TranscriptCoverage(controller
							.getSequence(), gene.getTranscript(transcript));
					// Non-protein transcripts always include UTR, so the checkbox is forced on and
					// locked; protein transcripts start from the coverage object's own default.
					if (coverage.getTranscript().getType() != Transcript.Type.Protein) {
                        useUtr.setSelected(true);
                        useUtr.setEnabled(false);
                    } else {
                        useUtr.setSelected(coverage.useUTR());
                    }
				}
                coverage.setIncludeUTR(useUtr.isSelected());
				coverage.calculate((Integer) margin.getValue());
				Utils.info("Medium "  + coverage.getMediumCoverage());
				Utils.info("Min "  + coverage.getMinCoverage());
				Utils.info("Max "  + coverage.getMaxCoverage());
			}
		}
	}

	@Override
	protected void setupData() {
		// Do nothing
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(500, 600);
	}

	/**
	 * Fired by both tables, but it always reads the average table's selection range and highlights
	 * those exons in the average graph. An empty selection gives -1 for both ends.
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		graphAverage.setSelectedExons(tableAverage.getSelectionModel()
				.getMinSelectionIndex(), tableAverage.getSelectionModel()
				.getMaxSelectionIndex());
	}

	/**
	 * Sends the selected threshold to both graphs and both per-exon models, so they all use the
	 * same cutoff.
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
		int minCov = (Integer) minCoverage.getSelectedItem();
		graphAverage.setMinCoverage(minCov);
		modelMinimum.setMinCoverage(minCov);
		modelAverage.setMinCoverage(minCov);
		graphMinCoverage.setMinCoverage(minCov);
	}
}
