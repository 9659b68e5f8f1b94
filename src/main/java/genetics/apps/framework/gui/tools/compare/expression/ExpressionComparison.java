/*
 * Dialog for differential expression analysis that moves through three cards: sample and parameter
 * selection, a progress bar, and filterable result tables. The Analyze action copies the chosen
 * RNA alignments and settings into an ExpressionComparisonWorker and runs it off the event thread.
 * When the worker finishes, setupResults builds one tab per result alignment on the event thread.
 * The dialog listens to its own filter controls and re-filters every table when any of them
 * changes. The tables and models lists are indexed like the tabs of resultPane, and the actions
 * and title updates read the currently selected tab through that shared index.
 */
package genetics.apps.framework.gui.tools.compare.expression;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.compare.coverage.CoverageCompareStart;
import genetics.apps.framework.gui.tools.compare.expression.ExpressionComparisonWorker.Normalization;
import genetics.apps.framework.gui.tools.compare.expression.correlation.AdvancedStats;
import genetics.apps.framework.gui.tools.compare.expression.statistics.StatisticsGraphs;
import genetics.apps.framework.gui.widgets.compare.DataEntryChecker;
import genetics.apps.framework.gui.widgets.compare.DataSelectionListener;
import genetics.apps.framework.gui.widgets.compare.DataSelector;
import genetics.lib.algos.rna.PromotorTools;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.rna.data.ExpressedRegion.ExpressedRegionType;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.variants.VariantGuiUtils;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.RowFilter;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

public class ExpressionComparison extends AbstractNonModalDialog implements ItemListener,
		ProgressListener<ExpressionComparisonWorker>, ChangeListener, DocumentListener, DataSelectionListener,
		ListSelectionListener {

	private final JPanel content = new JPanel();
	private final JPanel main = new JPanel();
	private final FrameWorkController controller;
	/**
	 * Holds the "start", "progress" and "result" panels; content() adds them in that order, and
	 * first/next/last below depend on it.
	 */
	private final CardLayout layout = new CardLayout();

	private DataSelector references;
	private DataSelector others;

	/**
	 * Parallel to models and to the tabs of resultPane: entry i of each belongs to tab i, and both
	 * lists are rebuilt together in setupResults.
	 */
	private final List<JTable> tables = new ArrayList<JTable>();
	private final List<ExpressionResultModel> models = new ArrayList<ExpressionResultModel>();

	private final JComboBox normalizeType = new JComboBox(Normalization.values());

	private final JCheckBox mergeOthers = new JCheckBox();

	/**
	 * The maximum of 1.0 is also the default, so rows are not filtered by p-value until the user
	 * lowers it; maxQValue works the same way.
	 */
	private final JSpinner maxPValue = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1.0, 0.001));
	private final JSpinner maxQValue = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1.0, 0.001));

	/**
	 * A default of 0 keeps rows of every fold change, since no absolute logFC is below zero.
	 */
	private final JSpinner minChange = new JSpinner(new SpinnerNumberModel(0.0, 0.0, Double.MAX_VALUE, 0.001));

	private JPanel qValueLine;
	private JPanel pValueLine;

	/**
	 * Read only when Analyze starts; changing fdr or minCount afterwards does not affect results
	 * already shown.
	 */
	private final JSpinner fdr = new JSpinner(new SpinnerNumberModel(0.05, 0.0, 1.0, 0.001));
	private final JSpinner minCount = new JSpinner(new SpinnerNumberModel(1, 0, 10000, 1));
	private final JTextField search = new JTextField();

	private final JComboBox<ExpressedRegionType> types = new JComboBox<ExpressedRegionType>(
			ExpressedRegionType.values());
	private final JTabbedPane resultPane = new JTabbedPane();

	private final JButton actionButton = new JButton();
	private final JProgressBar progressBar = new JProgressBar();

	/**
	 * Lets anonymous and inner classes pass the dialog as a parent, where plain this would refer
	 * to the inner object.
	 */
	private final ExpressionComparison me = this;

	/**
	 * Returns every result of the selected tab's model, ignoring the row filter.
	 */
	private List<ExpressionResult> getAnalyzedList() {
		return models.get(resultPane.getSelectedIndex()).getResults();
	}

	/**
	 * Selected rows are view indices after sorting and filtering, so each one is converted to a
	 * model index before lookup; otherwise a sorted table would return the wrong entries.
	 */
	private List<ExpressionResult> getDifferentiallyExpressedList() {
		List<ExpressionResult> selected = new ArrayList<ExpressionResult>();
		JTable table = tables.get(resultPane.getSelectedIndex());
		ExpressionResultModel model = models.get(resultPane.getSelectedIndex());
		for (int tableIndex : table.getSelectedRows()) {
			selected.add(model.getEntry(table.convertRowIndexToModel(tableIndex)));
		}
		return selected;
	}

	/**
	 * Passes AdvancedStats all results, the selected rows and the region type currently shown; it
	 * needs at least one result tab to exist.
	 */
	private final AbstractAction featureRelations = new AbstractAction("Correlations") {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			List<ExpressionResult> raw = getAnalyzedList();
			List<ExpressionResult> selected = getDifferentiallyExpressedList();
			AdvancedStats dialog = new AdvancedStats(me, raw, selected, (ExpressedRegionType) types.getSelectedItem());
			dialog.showDialog();
		}

	};

	private final AbstractAction graphs = new AbstractAction("Graphs") {

		@Override
		public void actionPerformed(ActionEvent e) {
			List<ExpressionResult> raw = getAnalyzedList();
			List<ExpressionResult> selected = getDifferentiallyExpressedList();
			StatisticsGraphs dialog = new StatisticsGraphs(me, raw, selected, (ExpressedRegionType) types
					.getSelectedItem());
			dialog.showDialog();
		}
	};

	/**
	 * Does nothing if the save dialog is cancelled. Regions without a gene are skipped for both
	 * lists, so genes and alignments stay paired index by index. An IOException is only logged,
	 * and the success message is not shown.
	 */
	private void exportPromotors(List<ExpressionResult> regions) {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new EndingFileFilter(".fasta"));
		int returnVal = fc.showSaveDialog(me);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			List<Gene> genes = new ArrayList<Gene>();
			List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
			for (int i = 0; i < regions.size(); i++) {
				ExpressedRegion region = regions.get(i).getRegion();
				if (region.getGene() != null) {
					genes.add(region.getGene());
					alignments.add(region.getAlignment());
				}
			}
			try {
				PromotorTools.exportPromotor(file, alignments, genes);
				JOptionPane.showMessageDialog(me, "Export finished", "Finished", JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				Utils.logException(e);
			}
		}
	}

	/**
	 * Builds the right-click menu for result rows: one selected row gets a BoxPlot item, and
	 * several get a disabled item showing the count. Every selection gets promoter export and the
	 * gene info entries.
	 */
	private class ExpressionPopup implements PopupProvider<ExpressionResult> {

		@Override
		public JPopupMenu createPopup(final List<ExpressionResult> regions) {
			List<Gene> genesList = new ArrayList<Gene>();
			for (ExpressionResult result : regions) {
				ExpressedRegion region = result.getRegion();
				if (region.getGene() != null) {
					genesList.add(region.getGene());
				}
			}

			JPopupMenu menu = new JPopupMenu();
			if (regions.size() > 1) {
				JMenuItem title = new JMenuItem("Selected " + regions.size() + " entries");
				title.setEnabled(false);
				menu.add(title);
			} else {
				menu.add(new AbstractAction("BoxPlot", Icons.getDetailIcon()) {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						ExpressionDetailDialog dialog = new ExpressionDetailDialog(me, regions.get(0));
						dialog.showDialog();
					}
				});
			}
			menu.addSeparator();
			menu.add(new AbstractAction("Export promotors", Icons.getExportIcon()) {

				@Override
				public void actionPerformed(ActionEvent e) {
					exportPromotors(regions);
				}
			});
			menu.addSeparator();
			VariantGuiUtils.addGeneInfoPlugin(menu, genesList);
			return menu;
		}

		/**
		 * Double-clicking a row has no effect.
		 */
		@Override
		public void doubleClickAction(ExpressionResult entry) {
		}
	}

	/**
	 * Only the filter listeners are wired here. The panels and their other listeners are created
	 * later in content(), and the title starts without a region count.
	 */
	public ExpressionComparison(JFrame root, FrameWorkController controller) {
		super(root, "", 1);
		this.controller = controller;
		types.addItemListener(this);
		maxPValue.addChangeListener(this);
		maxQValue.addChangeListener(this);
		minChange.addChangeListener(this);
		search.getDocument().addDocumentListener(this);
		setTitle(-1, -1);
	}

	/**
	 * A negative count means no results are shown yet. For example, count 1200 and total 5000 give
	 * "Expression analysis : 1,200 / 5,000 regions" in an English locale.
	 */
	private void setTitle(int count, int total) {
		String title = "Expression analysis";
		if (count >= 0) {
			title += " : " + NumberFormat.getInstance().format(count) + " / "
					+ NumberFormat.getInstance().format(total) + " regions";
		}
		setTitle(title);
	}

	/**
	 * Returns to the selection card and puts Analyze back on the button; the previous result tabs
	 * stay until the next run rebuilds them.
	 */
	private final AbstractAction backAction = new AbstractAction("Back") {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			actionButton.setAction(analyze);
			analyze.setEnabled(true);
			layout.first(main);
		}
	};

	/**
	 * Switches to the progress card first, then reads every setting and the current selections
	 * into a new worker. Only ReferenceAlignment entries from the selectors are passed on.
	 */
	private final AbstractAction analyze = new AbstractAction("Analyze") {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			layout.next(main);
			final ExpressionComparisonWorker worker = new ExpressionComparisonWorker(me);
			worker.setFDR((Double) fdr.getValue());
			worker.setMinCounts((Integer) minCount.getValue());

			List<ReferenceAlignment> referenceAlignments = convertToList(references.getSelected());
			worker.setReferences(referenceAlignments);
			List<ReferenceAlignment> otherAlignments = convertToList(others.getSelected());
			worker.setOthers(otherAlignments);

			worker.setRoI(controller.getRegionsOfInterest());
			worker.setNormalization((Normalization) normalizeType.getSelectedItem());
			worker.setMergeOthers(mergeOthers.isSelected());
			// The outer thread blocks on join so that the event thread does not. setupResults
			// touches Swing components, so it is handed back through invokeLater. If the join is
			// interrupted, the stack trace is printed and setupResults still runs.
			new Thread(new Runnable() {

				@Override
				public void run() {
					Thread t = new Thread(worker, "Expression analysis worker");
					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							setupResults(worker);
						}
					});
				}
			}, "Async expression analysis").start();
		}

		// Drops any element that is not a ReferenceAlignment; an empty selection yields an empty
		// list.
		private List<ReferenceAlignment> convertToList(FrameWorkBaseElement[] referenceElements) {
			List<ReferenceAlignment> referenceAlignments = new ArrayList<ReferenceAlignment>();
			for (FrameWorkBaseElement ref : referenceElements) {
				if (ref instanceof ReferenceAlignment)
					referenceAlignments.add((ReferenceAlignment) ref);
			}
			return referenceAlignments;
		}
	};

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(700, 700);
	}

	@Override
	protected void die() {
	}

	private JComponent createSelectorGUI() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		minCount.setMaximumSize(new Dimension(500, 50));
		minCount.setMinimumSize(new Dimension(400, 50));
		minCount.setPreferredSize(new Dimension(100, 30));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Min CPM "), minCount));

		fdr.setMaximumSize(new Dimension(500, 50));
		fdr.setMinimumSize(new Dimension(400, 50));
		fdr.setPreferredSize(new Dimension(100, 30));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("False discovery rate (FDR) "), fdr));

		mergeOthers.setSelected(true);
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Merge test cases "), mergeOthers));

		normalizeType.setMaximumSize(new Dimension(200, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Normalization "), normalizeType));

		// isValid accepts only RNA alignments. isEnabled also rejects DNA data and requires a
		// non-empty expression analysis path whose file exists. getDisabledReason runs the same
		// checks in the same order and returns an empty string when the entry is enabled.
		DataEntryChecker checker = new DataEntryChecker() {

			@Override
			public boolean isValid(FrameWorkBaseElement entry) {
				if (!(entry instanceof ReferenceAlignment))
					return false;
				ReferenceAlignment alignment = (ReferenceAlignment) entry;
				return alignment.getRawAlignment().getRawData().getDataType() == SequencingType.RNA;
			}

			@Override
			public boolean isEnabled(FrameWorkBaseElement entry) {
				if (!(entry instanceof ReferenceAlignment))
					return false;
				ReferenceAlignment alignment = (ReferenceAlignment) entry;
				if (alignment.getRawAlignment().getRawData().getDataType() == SequencingType.DNA)
					return false;
				if (!alignment.getExpressionAnalysis().isEmpty()) {
					if (new File(alignment.getExpressionAnalysis()).exists())
						return true;
				}
				return false;
			}

			@Override
			public String getDisabledReason(FrameWorkBaseElement entry) {
				if (!(entry instanceof ReferenceAlignment))
					return "Not an alignment";
				ReferenceAlignment alignment = (ReferenceAlignment) entry;
				if (alignment.getRawAlignment().getRawData().getDataType() == SequencingType.DNA)
					return "Does not contain RNA data";
				if (!alignment.getExpressionAnalysis().isEmpty()) {
					if (new File(alignment.getExpressionAnalysis()).exists())
						return "";
				}
				return "Expression analysis not yet calculated";
			}
		};
		// Both selectors share one checker and report to this dialog, so selectionChanged can
		// decide whether Analyze is available. The data type comes from a freshly built
		// ReferenceAlignment.
		references = new DataSelector(controller, true, new ReferenceAlignment("").getType());
		references.setDataChecker(checker);
		references.addListSelectionListener(this);
		others = new DataSelector(controller, true, new ReferenceAlignment("").getType());
		others.setDataChecker(checker);
		others.addListSelectionListener(this);

		content.add(SwingTools.createLine(
				CoverageCompareStart.createSelector("References", references),
				CoverageCompareStart.createSelector("Test cases", others)));

		return content;
	}

	/**
	 * The glue above and below the bar centres it vertically in the card.
	 */
	private JComponent createProgressGui() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(Box.createVerticalGlue());
		content.add(progressBar);
		content.add(Box.createVerticalGlue());

		return content;
	}

	/**
	 * The p-value and q-value rows are kept in fields so setupResults can hide them when a result
	 * has no p-values.
	 */
	private JComponent createResultsGui() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		types.setMaximumSize(new Dimension(150, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Region types : "), types));

		maxPValue.setMaximumSize(new Dimension(500, 50));
		maxPValue.setMinimumSize(new Dimension(400, 50));
		maxPValue.setPreferredSize(new Dimension(100, 30));
		pValueLine = SwingTools.createLeftAlignedLine(new JLabel("Max p-value: "), maxPValue);
		content.add(pValueLine);

		maxQValue.setMaximumSize(new Dimension(500, 50));
		maxQValue.setMinimumSize(new Dimension(400, 50));
		maxQValue.setPreferredSize(new Dimension(100, 30));
		qValueLine = SwingTools.createLeftAlignedLine(new JLabel("Max q-value: "), maxQValue);
		content.add(qValueLine);

		minChange.setMaximumSize(new Dimension(500, 50));
		minChange.setMinimumSize(new Dimension(400, 50));
		minChange.setPreferredSize(new Dimension(100, 30));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Min logFC change: "), minChange));

		search.setMinimumSize(new Dimension(300, 0));
		search.setMaximumSize(new Dimension(500, 50));
		search.setPreferredSize(new Dimension(200, 40));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Name filter: "), search));

		content.add(resultPane);
		content.add(SwingTools.createRightAlignedLine(new JButton(graphs), new JButton(featureRelations)));

		return content;
	}

	@Override
	protected JPanel content() {

		// The start card is added before main is placed, and the progress and result cards after
		// it; the card order start, progress, result is what matters for navigation.
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		main.setLayout(layout);
		main.add(createSelectorGUI(), "start");
		content.add(main);
		main.add(createProgressGui(), "progress");
		main.add(createResultsGui(), "result");

		actionButton.setAction(analyze);
		// Analyze stays disabled until selectionChanged sees at least one reference and one test
		// case selected.
		analyze.setEnabled(false);
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		// Switching tabs fires stateChanged, which re-filters the tables and refreshes the title
		// for the newly selected tab.
		resultPane.addChangeListener(this);
		content.add(SwingTools.createRightAlignedLine(actionButton, closeButton));
		return content;
	}

	@Override
	protected void setupData() {
	}

	/**
	 * Rebuilds all tabs from scratch, one per alignment key in the worker's results. Graphs and
	 * Correlations are disabled when the map is empty. The p/q filter rows are shown or hidden for
	 * each alignment in turn, so the last alignment processed decides their final visibility.
	 */
	private void setupResults(ExpressionComparisonWorker worker) {
		actionButton.setAction(backAction);
		resultPane.removeAll();
		tables.clear();
		models.clear();
		Map<RawDataAlignment, List<ExpressionResult>> results = worker.getResults();
		featureRelations.setEnabled(results.size() > 0);
		graphs.setEnabled(results.size() > 0);
		for (final RawDataAlignment alignment : results.keySet()) {
			final ExpressionResultModel model = new ExpressionResultModel();
			models.add(model);
			model.setResults(results.get(alignment));
			final JTable table = TableModel.createTable(model);
			tables.add(table);
			// removeColumn only drops the columns from the view; the model keeps them, so the row
			// filter can still read p-values and q-values by model index.
			if (!worker.getHasPValues().get(alignment)) {
				TableColumn pValueColumn = table.getColumnModel().getColumn(ExpressionResultModel.PVALUE);
				TableColumn qValueColumn = table.getColumnModel().getColumn(ExpressionResultModel.QVALUE);
				table.removeColumn(pValueColumn);
				table.removeColumn(qValueColumn);
				pValueLine.setVisible(false);
				qValueLine.setVisible(false);
			} else {
				pValueLine.setVisible(true);
				qValueLine.setVisible(true);
			}
			TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(model);
			table.setRowSorter(sorter);
			// A row is kept only if its type matches the combo box and its TTEST value is not NaN.
			// It must also pass the p-value and absolute logFC limits and contain the name filter,
			// compared case-insensitively. For example, a logFC of -0.4 with a minimum of 0.5 is
			// dropped.
			sorter.setRowFilter(new RowFilter<Object, Object>() {

				// model columns: 1 name, 2 logFC, 5 p-value, 6 q-value, 7 region type, 8 checked for NaN
				@Override
				public boolean include(Entry<? extends Object, ? extends Object> entry) {
					Object type = entry.getValue(ExpressionResultModel.TYPE);
					if (type.equals(types.getSelectedItem())) {
						if (Double.isNaN((Double) entry.getValue(ExpressionResultModel.TTEST)))
							return false;
						double pValue = (Double) entry.getValue(ExpressionResultModel.PVALUE);
						if (pValue > (Double) maxPValue.getValue()) {
							return false;
						}
						double qValue = (Double) entry.getValue(ExpressionResultModel.QVALUE);
						// The q-value limit applies only when the p-value is zero or more; a
						// negative p-value skips this check.
						if (pValue >= 0) {
							if (qValue > (Double) maxQValue.getValue()) {
								return false;
							}
						}
						if (Math.abs((Double) entry.getValue(ExpressionResultModel.CHANGE)) < (Double) minChange.getValue()) {
							return false;
						}
						// The emptiness test uses the untrimmed text while the match uses trimmed
						// text, so a whitespace-only filter matches every name.
						if (!search.getText().isEmpty()) {
							if (!((String) entry.getValue(ExpressionResultModel.NAME)).toLowerCase()
									.contains(search.getText().toLowerCase().trim())) {
								return false;
							}
						}

						return true;
					}
					return false;
				}
			});
			TableModel.addPopup(table, model, new ExpressionPopup());
			table.getSelectionModel().addListSelectionListener(this);
			// One toggle on the unsorted q-value column sorts each table ascending by q-value when
			// it first appears.
			table.getRowSorter().toggleSortOrder(ExpressionResultModel.QVALUE);
			JScrollPane scroll = new JScrollPane(table);
			// The tab is named by patient name and alignment name when raw data and patient are
			// present, and by alignment name alone otherwise.
			String name = "";
			if (alignment.getRawData() != null && alignment.getRawData().getPatient() != null) {
				name = alignment.getRawData().getPatient().getName() + " ";
			}
			name += alignment.getName();
			resultPane.add(scroll, name);
		}
		// Moves to the result card; Analyze stays disabled until Back is pressed.
		layout.last(main);
		analyze.setEnabled(false);
		updateCorrelationButton();
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		updateTables();
	}

	/**
	 * allRowsChanged makes each sorter re-run the row filter with the current control values; the
	 * title and Correlations button are then refreshed from the new row count.
	 */
	private void updateTables() {
		for (JTable table : tables)
			table.getRowSorter().allRowsChanged();
		updateCorrelationButton();
	}

	/**
	 * Completion is handled by the thread waiting in analyze, not here, and failures are not
	 * reported by this dialog.
	 */
	@Override
	public void jobFinished(ExpressionComparisonWorker source) {
	}

	@Override
	public void jobFailed(ExpressionComparisonWorker source, String error) {
	}

	@Override
	public void progressChanged(ExpressionComparisonWorker source, int progress) {
		progressBar.setValue(progress);
	}

	@Override
	public void stateChanged(ChangeEvent arg0) {
		updateTables();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updateTables();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		updateTables();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updateTables();
	}

	/**
	 * Ignores its arguments and reads both selectors directly. When both are empty, the test-case
	 * tooltip overwrites the reference one.
	 */
	@Override
	public void selectionChanged(FrameWorkBaseElement[] selection, Object source) {
		FrameWorkBaseElement[] selectedRefs = references.getSelected();
		FrameWorkBaseElement[] selectedTestCases = others.getSelected();
		if (selectedRefs.length > 0 && selectedTestCases.length > 0) {
			analyze.setEnabled(true);
			actionButton.setToolTipText(null);
		} else {
			analyze.setEnabled(false);
			if (selectedRefs.length <= 0) {
				actionButton.setToolTipText("Select at least one reference sample");
			}
			if (selectedTestCases.length <= 0) {
				actionButton.setToolTipText("Select at least one test case sample");
			}
		}

	}

	/**
	 * Fired by row selection in any result table (and possibly by the selectors); it keeps
	 * Correlations in step with whether rows are selected.
	 */
	@Override
	public void valueChanged(ListSelectionEvent arg0) {
		updateCorrelationButton();
	}

	/**
	 * The title shows rows still visible after filtering over the model's region count for the
	 * selected type, for example 40 / 900. Correlations is enabled only when at least one row is
	 * selected in the current tab; Graphs is left as setupResults set it.
	 */
	private void updateCorrelationButton() {
		if (tables.size() > 0 && resultPane.getSelectedIndex() >= 0) {
			final JTable table = tables.get(resultPane.getSelectedIndex());
			final ExpressionResultModel model = models.get(resultPane.getSelectedIndex());
			setTitle(table.getRowCount(), model.getRegionCount((ExpressedRegionType) types.getSelectedItem()));
			if (table.getSelectedRowCount() > 0) {
				featureRelations.setEnabled(true);
			} else {
				featureRelations.setEnabled(false);
			}
		} else {
			featureRelations.setEnabled(false);
			setTitle(-1, -1);
		}
	}
}
