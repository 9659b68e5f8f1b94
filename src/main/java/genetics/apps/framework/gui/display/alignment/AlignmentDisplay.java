/*
 * Shows one reference alignment in a Swing panel: sequence count, reference, variants, coverage,
 * expression and methylation. It also lets the user edit the file paths and start or view
 * analyses. The constructor builds all widgets once through setupContent. setDataEntry attaches a
 * single alignment and registers for its change events, and updateContent fills every widget from
 * that alignment on the Swing event thread. Edits to the path fields and change events from the
 * alignment go through triggerUpdate, which tells the DataUpdatedListener when the fields differ
 * from the alignment; save writes them back. A shared updating flag silences those notifications
 * while a refresh or save is running.
 */
package genetics.apps.framework.gui.display.alignment;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.expression.ExpressionAnalysis;
import genetics.apps.framework.data.internal.interfaces.PatientDataChangedListener;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.display.MainViewInterface;
import genetics.apps.framework.gui.tools.expression.ExpressionStatistics;
import genetics.apps.framework.gui.tools.methylation.MethylationDisplay;
import genetics.apps.framework.gui.tools.statistics.coverage.CoverageStatistics;
import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsList;
import genetics.apps.framework.gui.tools.variants.verifier.VariantsVerifier;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.algos.methylation.MethylationCalculator;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The panel is its own document listener for the three path fields, change listener for the
 * attached alignment, and patient-data listener; each route ends in either triggerUpdate or
 * updateContent.
 */
public class AlignmentDisplay extends JPanel implements DocumentListener, MainViewInterface<ReferenceAlignment>, PatientDataChangedListener, ChangeListener {
	private final FrameWorkController controller;
	private JLabel sequences;
	private JLabel variantsLabel;
	private final JLabel uniqueness = new JLabel("Part Length: ");
	private JLabel variantsInfo, referenceLabel, alignmentLabel, referenceName;
	private FileChooser referenceChooser, variantChooser, expressionChooser;
	/**
	 * The alignment on display; null until setDataEntry receives exactly one entry, and a queued
	 * refresh returns early while it is null.
	 */
	private ReferenceAlignment entry;
	private JTextField reference, variants, expression;
	private final DataUpdatedListener main;
	private JLabel maxCoverage;
	private JButton coverageButton;
	private JPanel referenceEdit, variantsEdit, expressionEdit;
	private JComboBox variantDetectors;
	/**
	 * True while a refresh is queued or running and during save, so the setText calls on the path
	 * fields, which fire document events, are not reported as user changes; it also drops extra
	 * refresh requests.
	 */
	private boolean updating = false;
	private static final int VERTICAL_SPACER = 30;
	/**
	 * Toggled by the Edit button and reset to false when a different entry is attached. A refresh
	 * also forces it to true when the reference file is missing or empty, or when a variants path
	 * is set but the file is missing or empty.
	 */
	private boolean editing;
	/**
	 * Recomputed on each refresh; the expression, methylation and coverage actions read them to
	 * choose between showing existing results and running a new calculation.
	 */
	private boolean isExpressionPresent = false, isCoveragePresent = false, isMethylatioPresent = false;
	private JPanel expressionPanel;
	private final JLabel expressionLabel = SwingTools.boldenJLabel(new JLabel("Expression Analysis"));
	private JPanel methylationPanel;
	private JButton expressionButton, methylationButton;
	private final JLabel methylationInfo = new JLabel();

	public AlignmentDisplay(final FrameWorkController controller, final DataUpdatedListener main) {
		this.main = main;
		this.controller = controller;
		// The action fields are field initializers, so they exist before this call; controller
		// must be assigned first because the variants section queries it for detectors.
		setupContent();
	}

	private void addAlignmentGUI() {
		alignmentLabel = SwingTools.boldenJLabel(new JLabel("Sequences : "));

		add(SwingTools.createLine(alignmentLabel, sequences, SwingTools.italicJLabel(new JLabel(" sequences")), Box.createHorizontalGlue(), new IconButton(edit, "Edit the file locations")));
	}

	private void addReferenceGUI() {

		add(SwingTools.createHorizontalSeparator());
		add(Box.createVerticalStrut(VERTICAL_SPACER));

		referenceLabel = new JLabel("Reference : ");
		referenceLabel = SwingTools.boldenJLabel(referenceLabel);

		referenceName = SwingTools.italicJLabel(new JLabel());

		add(SwingTools.createLeftAlignedLine(referenceLabel, referenceName));
		// Starts disabled; a refresh enables it only for a writable project in edit mode.
		reference.setEnabled(false);

		// The chooser is bound to the reference field and accepts the listed extensions, including
		// their gzipped forms.
		referenceChooser = new FileChooser(reference,
						new String[] { ".fasta", ".fa", ".bfa",
										".fasta.gz", ".fa.gz",
										".bfa.gz" });
		referenceEdit = SwingTools.createLeftAlignedLine(reference, referenceChooser);

		add(referenceEdit);

		// Hidden unless editing; each refresh sets this visibility again.
		referenceChooser.setVisible(editing);
	}

	private void addVariantsGUI() {

		add(SwingTools.createHorizontalSeparator());
		add(Box.createVerticalStrut(VERTICAL_SPACER));

		variantsLabel = new JLabel("Variants : ");
		variantsLabel = SwingTools.boldenJLabel(variantsLabel);
		// Both counts are -1 before an entry is loaded, which renders as just "Unknown".
		variantsInfo = new JLabel(getVariantLabel(-1, -1));

		// Names are filled in the controller's detector order, because the Scan action passes the
		// selected combo index back as the detector index.
		final String[] detectors = new String[controller.getVariantDetectors()];
		for (int i = 0; i < detectors.length; i++)
			detectors[i] = controller.getVariantDetector(i).getName();
		variantDetectors = new JComboBox(detectors);
		variantDetectors.setMaximumSize(new Dimension(200, 50));

		add(SwingTools.createLine(variantsLabel, variantsInfo, Box.createHorizontalGlue(), new JButton(variantsDisplay), new JButton(verifyVariants), variantDetectors, new JButton(findVars)));
		variants.setEnabled(false);
		variantChooser = new FileChooser(variants, new String[] { ".var", ".vcf", ".vcf.gz" });

		variantsEdit = SwingTools.createLeftAlignedLine(variants, variantChooser);
		add(variantsEdit);
		add(SwingTools.createHorizontalSeparator());
		variantChooser.setVisible(editing);
	}

	private void addCoverageGUI() {

		maxCoverage = new JLabel("Not calculated");
		// A refresh swaps this button's text and icon depending on whether a coverage file is
		// present.
		coverageButton = new JButton(calculateCoverage);

		add(Box.createVerticalStrut(VERTICAL_SPACER));
		add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Coverage : ")), maxCoverage, Box.createHorizontalGlue(), coverageButton));

	}

	private JPanel addExpressionGui() {
		final JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(SwingTools.createHorizontalSeparator());
		content.add(Box.createVerticalStrut(VERTICAL_SPACER));

		// The button text and icon change on refresh, depending on whether an expression analysis
		// file exists.
		expressionButton = new JButton(expressionAnalysis);
		content.add(SwingTools.createLine(expressionLabel, Box.createHorizontalGlue(), expressionButton));

		expressionChooser = new FileChooser(expression, new String[] { ".ges", ".txt" });
		expression.setEnabled(false);

		expressionEdit = SwingTools.createLeftAlignedLine(expression, expressionChooser);
		return content;
	}

	private JPanel addMethylationGui() {
		final JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(SwingTools.createHorizontalSeparator());
		content.add(Box.createVerticalStrut(VERTICAL_SPACER));

		methylationButton = new JButton(methylationAnalysis);

		content.add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Methylation : ")), methylationInfo, Box.createHorizontalGlue(), methylationButton));

		return content;
	}

	private void setupContent() {
		// Width is unbounded and height capped at 50, so BoxLayout stretches the path fields
		// sideways without letting them grow tall.
		final Dimension textSize = new Dimension(Integer.MAX_VALUE, 50);
		reference = new JTextField();
		reference.setMaximumSize(textSize);
		// Every edit of a path field reaches triggerUpdate through the three DocumentListener
		// methods.
		reference.getDocument().addDocumentListener(this);

		variants = new JTextField();
		variants.setMaximumSize(textSize);
		variants.getDocument().addDocumentListener(this);

		expression = new JTextField();
		expression.setMaximumSize(textSize);
		expression.getDocument().addDocumentListener(this);

		sequences = new JLabel();

		// The order of the add calls below sets the top-to-bottom order of the sections.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		addAlignmentGUI();

		addReferenceGUI();
		addVariantsGUI();

		addCoverageGUI();

		// Expression and methylation each get their own panel so a refresh can hide a whole
		// section according to the sequencing type.
		expressionPanel = addExpressionGui();
		add(expressionPanel);

		methylationPanel = addMethylationGui();
		add(methylationPanel);

		add(Box.createVerticalGlue());
	}

	/**
	 * A negative count becomes "Unknown" and a negative known count adds nothing. In an English
	 * locale, (1234, 5) gives "1,234, 5 known locally", and (-1, -1) gives "Unknown". Only the
	 * first count is locale-formatted.
	 */
	public static String getVariantLabel(final int variants, final int known) {
		String temp = "";
		if (variants >= 0)
			temp = "" + NumberFormat.getInstance().format(variants) + "";
		else
			temp = "Unknown";
		String knownTemp = "";
		if (known >= 0)
			knownTemp = ", " + known + " known locally";
		return temp + knownTemp;
	}

	/**
	 * Requests arriving while one is already queued are dropped, so bursts of events cause a
	 * single refresh.
	 */
	private void updateContent() {
		if (updating)
			return;
		updating = true;
		// The work runs later on the Swing event thread, and updating stays true until it
		// finishes, so triggerUpdate ignores the document events raised by the setText calls
		// below.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The flag must be cleared on this early return as well, or no later refresh could
				// run.
				if (entry == null) {
					updating = false;
					return;
				}
				final boolean enabled = !controller.getProject().isReadOnly();
				final boolean referenceExists = new File(entry.getReference()).exists();
				final boolean alignmentExists = !entry.getRawAlignment().getAlignmentFile().isEmpty() && new File(entry.getRawAlignment().getAlignmentFile()).exists();
				// Both files only need to exist, with no size check, for the Scan and coverage
				// actions to be enabled.
				final boolean filesPresent = referenceExists && alignmentExists;

				if (fileExists(entry.getReference())) {
					SwingTools.markAsFileFound(referenceLabel, reference);
				} else {
					SwingTools.markAsFileNotFound(referenceLabel, reference);
					editing = true;
				}

				// An empty variants path is marked as found; only a non-empty path to a missing or
				// empty file is flagged and forces edit mode.
				if (!entry.getVariants().isEmpty() && !fileExists(entry.getVariants())) {

					SwingTools.markAsFileNotFound(variantsLabel, variants);
					editing = true;

				} else {
					SwingTools.markAsFileFound(variantsLabel, variants);
				}

				reference.setText(entry.getReference());
				// The fields are editable only when the project is writable and edit mode is on.
				reference.setEnabled(enabled && editing);

				referenceName.setText(entry.getSpecies() + " (" + entry.getReferenceVersion() + ") chr" + entry.getReferenceChromosomeName() + " "
								+ entry.getReferenceGene());

				variants.setText(entry.getVariants());
				variants.setEnabled(enabled && editing);
				expression.setText(entry.getExpressionAnalysis());
				expression.setEnabled(enabled && editing);

				sequences.setText(NumberFormat.getInstance().format(entry.getSequences()));
				variantsInfo.setText(getVariantLabel(entry.getVariantsCount(), entry.getKnownVariants()));

				String variantTooltip = "<html><b>Scanner options:</b><br>" + entry.getVariantOptions();
				// The RoI section is added only when restrictions are set. More than 30 regions
				// collapse to a count, so 45 regions show "45 regions"; 30 or fewer are listed in
				// full.
				if (!entry.getVariantRoIRestrictions().isEmpty()) {
					variantTooltip += "<br><b>RoI restrictions:</b><br>";
					final int roiCount = entry.getVariantRoIRestrictionsArray().length;
					if (roiCount > 30)
						variantTooltip += roiCount + " regions<br>";
					else
						variantTooltip += entry.getVariantRoIRestrictions() + "<br>";
				}
				if (entry.getKnownPhenotypes().size() > 0) {
					variantTooltip += "<br><b>Associated phenotypes:</b>";
					for (final String phenotype : entry.getKnownPhenotypes()) {
						variantTooltip += "<br>" + phenotype;
					}
				}
				variantTooltip += "</html>";
				variantsInfo.setToolTipText(variantTooltip);

				// -1 means coverage was never computed. Coverage counts as present only when the
				// statistics exist and the coverage file is on disk.
				if (entry.getMaxCoverage() != -1) {
					maxCoverage.setText("Calculated ");
					String tooltip = "<html>Max coverage: " + NumberFormat.getInstance().format(entry.getMaxCoverage()) + "<br>" + "Non zero average coverage: "
									+ NumberFormat.getInstance().format(entry.getAverageCoverage());
					if (entry.getMedianCoverage() != -1)
						tooltip += "<br>Non zero median coverage: " + entry.getMedianCoverage();
					if (entry.getCoverageMode() != -1)
						tooltip += "<br>Mode coverage: " + NumberFormat.getInstance().format(entry.getCoverageMode());
					tooltip += "</html>";
					maxCoverage.setToolTipText(tooltip);
					isCoveragePresent = new File(entry.getCoverage()).exists();
				} else {
					maxCoverage.setText("Not calculated ");
					maxCoverage.setToolTipText(null);

					isCoveragePresent = false;
				}

				// The detector list is rebuilt on each refresh. The combo is hidden when there is
				// a single detector, and its selected index then stays 0.
				final String[] detectors = new String[controller.getVariantDetectors()];
				for (int i = 0; i < detectors.length; i++)
					detectors[i] = controller.getVariantDetector(i).getName();
				variantDetectors.setModel(new DefaultComboBoxModel<String>(detectors));
				variantDetectors.setEnabled(enabled);
				if (detectors.length == 1)
					variantDetectors.setVisible(false);
				else
					variantDetectors.setVisible(true);

				findVars.setEnabled(enabled && filesPresent);
				calculateCoverage.setEnabled(enabled && filesPresent);

				referenceChooser.setEnabled(enabled);
				variantChooser.setEnabled(enabled);
				// Listing variants depends only on the variants file existing, not on the project
				// being writable.
				variantsDisplay.setEnabled(!entry.getVariants().isEmpty() && new File(entry.getVariants()).exists());

				edit.setEnabled(enabled);
				referenceChooser.setVisible(editing);
				variantChooser.setVisible(editing);
				expressionChooser.setEnabled(editing);

				final PatientRawData rawReads = entry.getRead();
				String tooltip = null;
				if (rawReads != null) {
					// Paired-end data counts each read twice. For example, 1,000 paired reads and
					// 1,500 sequences give 1500 / 2000 = 0.75, shown through probabilityString
					// together with the raw data name.
					double totalRaw = 0;
					if (rawReads.isPairedEnd())
						totalRaw = rawReads.getReads() * 2;
					else
						totalRaw = rawReads.getReads();
					tooltip = Utils.probabilityString((double) entry.getSequences() / totalRaw) + " of " + rawReads.getName();
				}
				sequences.setToolTipText(tooltip);

				// The expression section is shown only for RNA data.
				expressionPanel.setVisible(entry.getRawAlignment().getRawData().getDataType() == SequencingType.RNA);

				isExpressionPresent = !entry.getExpressionAnalysis().isEmpty() && new File(entry.getExpressionAnalysis()).exists();

				if (isExpressionPresent) {
					expressionButton.setText("Show expression");
					expressionButton.setIcon(Icons.getCompareGraphIcon());

					String tooltipExpr = null;
					// With a negative missed-read count the label tooltip is left as it was. The
					// share of sequences is added only when the sequence count is positive.
					if (entry.getMissedExpressionReads() >= 0) {

						tooltipExpr = "<html>";
						tooltipExpr += "Missed: " + NumberFormat.getInstance().format(entry.getMissedExpressionReads());
						if (entry.getSequences() > 0)
							tooltipExpr += ", " + Utils.probabilityString((double) entry.getMissedExpressionReads() / entry.getSequences());

						tooltipExpr += "</html>";
						expressionLabel.setToolTipText(tooltipExpr);

					}
				} else {
					expressionButton.setText("Calculate expression");
					expressionButton.setIcon(null);

				}

				if (entry.getRawAlignment().getRawData().getDataType() == SequencingType.DNA_Meth) {
					String info = "";
					String tooltipMeth = null;
					// Statistics are built only when the reference CpG count is positive;
					// otherwise the label is blank with no tooltip. For example, 200 methylated C
					// over 800 CpG shows 0.25 as methylated.
					if (entry.getCpgRef() > 0) {

						final double methylationCpG = (double) entry.getMethCpG() / entry.getCpgRef();

						info = Utils.probabilityString(methylationCpG) + " methylated";

						tooltipMeth = "<html>";
						tooltipMeth += "CpG count: " + entry.getCpgRef() + "<br>";
						tooltipMeth += "Methylated C: " + entry.getMethCpG() + "<br>";
						tooltipMeth += "Non methylated C: " + entry.getNormCpG() + "<br>";
						tooltipMeth += "Methylated C outside CpG: " + entry.getMethOther() + "<br>";
						tooltipMeth += "Average read methylation: " + Utils.probabilityString(entry.getAverageMethylation()) + "<br>";
						tooltipMeth += "<br>";

						// The bins are summed first so each bin can be shown as a share of all
						// binned reads. Indexes 0 to 3 are labelled as quarter ranges of per-read
						// methylation.
						long totalReads = 0;
						for (final long reads : entry.getBinnedMethylatedReads())
							totalReads += reads;
						for (int i = 0; i < entry.getBinnedMethylatedReads().length; i++) {
							String methPercentage = "";
							if (i == 0)
								methPercentage = "0% - 25%";
							else if (i == 1)
								methPercentage = "25% - 50%";
							else if (i == 2)
								methPercentage = "50% - 75%";
							else if (i == 3)
								methPercentage = "75% - 100%";

							tooltipMeth += "Reads at " + methPercentage + " : " + entry.getBinnedMethylatedReads()[i] + " ( "
											+ Utils.probabilityString((double) entry.getBinnedMethylatedReads()[i] / totalReads) + ")<br>";
						}
						tooltipMeth += "</html>";
					}
					methylationInfo.setText(info);
					methylationInfo.setToolTipText(tooltipMeth);
					methylationPanel.setVisible(true);
					// The methylation file counts only for DNA_Meth data and only when its path is
					// set and the file exists.
					isMethylatioPresent = !entry.getMethylationFile().isEmpty() && new File(entry.getMethylationFile()).exists();
				} else {
					methylationPanel.setVisible(false);
					isMethylatioPresent = false;

				}

				if (isCoveragePresent) {
					coverageButton.setText("Display coverage");
					coverageButton.setIcon(Icons.getCoverageIcon());
				} else {
					coverageButton.setText("Calculate coverage");
					coverageButton.setIcon(null);
				}

				if (isMethylatioPresent)
					methylationButton.setText("Display methylation");
				else
					methylationButton.setText("Calculate methylation");

				// Cleared last, so triggerUpdate starts reporting edits again only after every
				// field has been set.
				updating = false;
			}
		});

	}

	/**
	 * An empty path returns false without touching the file system, and a file of zero length also
	 * counts as absent.
	 */
	public static boolean fileExists(final String source) {
		if (source.isEmpty())
			return false;
		final File file = new File(source);
		return file.exists() && file.length() > 0;

	}

	private final AbstractAction verifyVariants = new AbstractAction("Check variants", Icons.getSearchIcon()) {

		@Override
		public void actionPerformed(final ActionEvent arg0) {
			// The verifier and the other dialogs take a list, so the single displayed entry is
			// wrapped in a one-element list.
			final List<ReferenceAlignment> alignments = getAlignments();
			final VariantsVerifier verifier = new VariantsVerifier(controller.getGui(), controller, alignments);
			verifier.showDialog();
		}

	};

	private List<ReferenceAlignment> getAlignments() {
		final List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
		alignments.add(entry);
		return alignments;
	}

	// Holding Shift or Ctrl forces a recalculation even when results already exist
	private final AbstractAction expressionAnalysis = new AbstractAction("Expression Analysis") {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (isExpressionPresent && (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)) == 0) {
				final ExpressionStatistics dialog = new ExpressionStatistics(controller.getGui(), controller, getAlignments(), controller.getRegionsOfInterest());
				dialog.showDialog();
			} else {
				// Runs when no expression file exists yet or a modifier is held; the analysis is
				// handed to the controller to execute.
				final ExpressionAnalysis analysis = new ExpressionAnalysis(getAlignments());
				controller.runPlugin(analysis, false);
			}
		}
	};

	private final AbstractAction methylationAnalysis = new AbstractAction("Methylation Analysis") {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Viewing needs an existing methylation file, which is only tracked for DNA_Meth data;
			// otherwise, or with Shift or Ctrl held, a new calculation is started.
			if (isMethylatioPresent && (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)) == 0) {
				final MethylationDisplay dialog = new MethylationDisplay(controller.getGui(), getAlignments());
				dialog.showDialog();
			} else {
				final MethylationCalculator analysis = new MethylationCalculator(getAlignments(), controller.getRegionsOfInterest());
				controller.runPlugin(analysis, false);
			}

		}
	};

	private final AbstractAction calculateCoverage = new AbstractAction("Calculate coverage") {

		@Override
		public void actionPerformed(ActionEvent e) {
			final List<ReferenceAlignment> list = new ArrayList<ReferenceAlignment>();
			list.add(entry);

			// With existing coverage and no modifier held the statistics dialog opens; otherwise
			// the coverage options dialog opens instead.
			if (isCoveragePresent && (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)) == 0) {
				final CoverageStatistics stats = new CoverageStatistics(controller.getGui(), controller, list, controller.getRegionsOfInterest());
				stats.showDialog();
			} else {
				final CoverageOptions dialog = new CoverageOptions(controller.getGui(), controller, list);
				dialog.showDialog();
			}
		}
	};

	private final AbstractAction findVars = new AbstractAction("Scan") {

		@Override
		public void actionPerformed(final ActionEvent arg0) {
			final List<ReferenceAlignment> entries = new ArrayList<ReferenceAlignment>();
			entries.add(entry);

			// The combo index is used as the detector index, matching the order in which the names
			// were filled.
			final VariantOptions dialog = new VariantOptions(controller.getGui(), controller, entries, variantDetectors.getSelectedIndex());
			dialog.showDialog();

		}

	};

	private final AbstractAction variantsDisplay = new AbstractAction("List", Icons.getVariantsIcon()) {

		@Override
		public void actionPerformed(final ActionEvent arg0) {
			final ArrayList<ReferenceAlignment> entries = new ArrayList<ReferenceAlignment>();
			entries.add(entry);
			final AlignmentVariantsList list = new AlignmentVariantsList(controller.getGui(), controller, entries);
			list.showDialog();
		}

	};

	private final AbstractAction edit = new AbstractAction("Edit", Icons.getEdit()) {

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Flipping edit mode only takes effect through the refresh, which sets the field
			// enabling and chooser visibility.
			editing = !editing;
			updateContent();

		}
	};

	/**
	 * Notifies the listener only outside a refresh or save, and only when a path differs from the
	 * entry, so programmatic refreshes and unchanged edits do not mark the data as changed.
	 */
	private void triggerUpdate() {
		if (!updating && isSaveNeeded())
			main.dataUpdated(this);
	}

	@Override
	public void changedUpdate(final DocumentEvent arg0) {
		triggerUpdate();
	}

	@Override
	public void insertUpdate(final DocumentEvent arg0) {
		triggerUpdate();
	}

	@Override
	public void removeUpdate(final DocumentEvent arg0) {
		triggerUpdate();
	}

	/**
	 * Compares the three path fields with the entry's stored values; any single mismatch, such as
	 * a newly typed reference path, makes the result true.
	 */
	@Override
	public boolean isSaveNeeded() {
		boolean difference = false;
		if (!entry.getReference().equals(reference.getText()))
			difference = true;
		if (!entry.getVariants().equals(variants.getText()))
			difference = true;
		if (!entry.getExpressionAnalysis().equals(expression.getText()))
			difference = true;

		return difference;
	}

	@SuppressWarnings("unused")
	private int getUniquenessLenght() {
		String unique = entry.getUniqueness();
		if (unique.isEmpty())
			return -1;
		unique = unique.substring(0, unique.lastIndexOf("."));
		unique = unique.substring(unique.lastIndexOf(".") + 1);
		return Integer.parseInt(unique);
	}

	@Override
	public void save() {
		// Change events the setters may raise reach triggerUpdate while updating is true and are
		// ignored; the listener is told once, explicitly, after the writes.
		updating = true;
		final String reference = this.reference.getText();
		final String variants = this.variants.getText();
		entry.setReference(reference);
		entry.setVariants(variants);
		// Reference and variants are written unconditionally; the expression path is written only
		// when its text differs.
		if (!entry.getExpressionAnalysis().equals(expression.getText()))
			entry.setExpressionAnalysis(expression.getText(), 0);
		updating = false;
		main.dataUpdated(this);
		// The refresh re-checks the new paths on disk and updates the found and not-found markers.
		updateContent();
	}

	@Override
	public void dataChanged(final FrameWorkBaseElement source, final DefaultMutableTreeNode child, final int action, final int position) {
		// The check is by identity, so events from any other element are ignored.
		if (source == entry)
			updateContent();
	}

	@Override
	public void setDataEntry(final List<ReferenceAlignment> entries) {
		// Anything other than exactly one entry detaches the current one; the widgets then keep
		// their last content because no refresh runs for null.
		ReferenceAlignment entry = null;
		if (entries != null && entries.size() == 1)
			entry = entries.get(0);
		// Re-selecting the same entry returns early, which keeps the current edit mode.
		if (this.entry == entry)
			return;
		editing = false;
		// The change listener moves from the old entry to the new one, so only the entry on
		// display can trigger updates.
		if (this.entry != null)
			this.entry.removeChangeListener(this);
		this.entry = entry;
		if (entry != null) {
			entry.addChangeListener(this);
			updateContent();
		}
	}

	@Override
	public void stateChanged(final ChangeEvent arg0) {
		// Change events from the attached entry go through the same dirty check as text edits.
		triggerUpdate();
	}

}
