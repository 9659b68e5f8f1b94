/*
 * Displays one or more selected RawDataAlignment entries in a Swing panel and lets the user edit
 * their file paths. The display covers aligned read totals, variant counts, coverage, expression,
 * methylation, non-aligned reads and per-reference graphs. setDataEntry moves change listeners
 * from the old entries to the new ones and calls updateContent. updateContent fills labels and
 * text fields from the model, then calls updateGUI, which decides visibility and enabled state.
 * Edits to the path fields raise document events, and these notify the main listener whenever
 * isSaveNeeded sees a difference; save writes the fields back. The path fields, the Edit action
 * and most alignment details apply only when exactly one entry is selected.
 */
package genetics.apps.framework.gui.display.rawAlignment;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.expression.ExpressionAnalysis;
import genetics.apps.framework.data.internal.interfaces.PatientDataChangedListener;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.display.MainViewInterface;
import genetics.apps.framework.gui.display.alignment.AlignmentDisplay;
import genetics.apps.framework.gui.display.alignment.CoverageOptions;
import genetics.apps.framework.gui.display.alignment.VariantOptions;
import genetics.apps.framework.gui.tools.expression.ExpressionStatistics;
import genetics.apps.framework.gui.tools.methylation.MethylationDisplay;
import genetics.apps.framework.gui.tools.statistics.raw.ReadStatistics;
import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsList;
import genetics.apps.framework.gui.tools.variants.verifier.VariantsVerifier;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.algos.methylation.MethylationCalculator;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.graphs.BarGraph;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Acts as its own listener three ways: for model changes on entries and their reference
 * alignments, and for edits to the path text fields.
 */
public class RawDataAlignmentDisplay extends JPanel implements MainViewInterface<RawDataAlignment>, PatientDataChangedListener, DocumentListener {

    private JComponent alignmentPanel;
    private JComponent variantPanel;
    private JComponent coveragePanel;
    private JComponent nonAlignedPanel;
    private JComponent statistics;
    private final JLabel totalAlignedLabel = new JLabel();
    private final JLabel totalVariantsLabel = new JLabel();
    private final JLabel optionsLabel = new JLabel();
    private JButton variantsButton;
    private final FrameWorkController controller;
    /**
     * Set by setDataEntry, which substitutes an empty list for null; every refresh and action
     * iterates it.
     */
    private List<RawDataAlignment> entries;
    private final JTextField variantsFile = new JTextField();
    private final JTextField expressionFile = new JTextField();
    private FileChooser variantsChooser;
    private FileChooser expressionChooser;
    private JPanel alignmentEdit;
    private FileChooser sequenceChooser;
    private final JTextField alignment = new JTextField();
    private JComponent alignmentInfo;
    private final JLabel coverageLabel = SwingTools.boldenJLabel("Coverage");
    private final JLabel alignmentLabel = SwingTools.boldenJLabel(new JLabel("Aligner: "));
    private final JLabel alignerNameLabel = new JLabel();
    private final JLabel nonAlignedLabel = SwingTools.boldenJLabel(new JLabel("Non Aligned: "));
    private final JLabel nonAlignedCount = new JLabel();
    private final JTextField nonAlignedFile = new JTextField();
    private FileChooser nonAlignedChooser;
    /**
     * Edit mode shows the file choosers and enables the path fields. The Edit action toggles it,
     * dataChanged resets it, and updateGUI forces it on when a referenced file is missing.
     */
    private boolean editing;
    /**
     * Guards refreshes. While true, updateContent returns at once and triggerUpdate ignores
     * document events, so setting text fields during a refresh is not treated as a user edit.
     */
    private boolean updating = false;
    private final DataUpdatedListener main;
    private JComponent expression;
    private final JLabel expressionLabel = SwingTools.boldenJLabel(new JLabel("Expression Analysis"));
    private JComponent methylated;
    private JButton expressionButton;
    private JButton methylationButton;
    /**
     * Computed in updateGUI; the expression and methylation actions read these to choose between
     * showing results and starting a new calculation.
     */
    private boolean isExpressionPresent = false;
    private boolean isMethylationPresent = false;
    private final BarGraph readsGraph = new BarGraph();
    private final BarGraph variantsGraph = new BarGraph();
    private final BarGraph averageReadsGraph = new BarGraph();
    private final BarGraph medianReadsGraph = new BarGraph();
    private final BarGraph methylationGraph = new BarGraph();
    private JTabbedPane tabs;
    private JButton bamStatistics;

    /**
     * Only builds the widgets; entries stays unset until setDataEntry is called.
     */
    public RawDataAlignmentDisplay(FrameWorkController controller, DataUpdatedListener main) {
        this.main = main;
        this.controller = controller;
        setupGui();
    }

    /**
     * Starts each section with a separator and a 30-pixel gap.
     */
    private void addPanelHeader(JComponent panel) {
        panel.add(SwingTools.createHorizontalSeparator());
        panel.add(Box.createVerticalStrut(30));
    }

    /**
     * Besides building the section, stores alignmentInfo and alignmentEdit so updateGUI can hide
     * them, and listens to the path field so typing triggers triggerUpdate.
     */
    private JComponent createAlignmentPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addPanelHeader(panel);
        JPanel alignmentTitle = SwingTools.createLine(alignmentLabel, alignerNameLabel, Box.createHorizontalGlue());
        alignmentInfo = SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Options: ")), optionsLabel);
        panel.add(alignmentTitle);
        panel.add(alignmentInfo);
        alignment.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        alignment.getDocument().addDocumentListener(this);
        sequenceChooser = new FileChooser(alignment, new String[]{".bam"});
        alignmentEdit = SwingTools.createLeftAlignedLine(alignment, sequenceChooser);
        panel.add(alignmentEdit);

        return panel;
    }

    /**
     * Keeps variantsButton in a field because updateContent recolours it and sets its tooltip when
     * a variants file is missing.
     */
    private JComponent createVariantPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addPanelHeader(panel);
        JLabel variantLabel = SwingTools.boldenJLabel(new JLabel("Total variants: "));
        variantsButton = new JButton(variantsDisplay);
        panel.add(SwingTools.createLine(variantLabel, totalVariantsLabel,
                Box.createHorizontalGlue(), variantsButton, new JButton(verifyVariants), new JButton(findVars)));
        // The chooser accepts plain and gzipped variant files; the text field it fills is compared
        // with the common variants file by isSaveNeeded.
        variantsChooser = new FileChooser(variantsFile, new String[]{".var", ".vcf", ".var.gz", ".vcf.gz"});
        variantsFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        variantsFile.getDocument().addDocumentListener(this);
        panel.add(SwingTools.createLine(variantsFile, variantsChooser));

        return panel;
    }

    /**
     * The coverage label's tooltip is filled by updateGUI with max, average and median coverage
     * when these are known.
     */
    private JComponent createCoveragePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addPanelHeader(panel);
        panel.add(SwingTools.createLine(coverageLabel, Box.createHorizontalGlue(), new JButton(calculateCoverage)));
        return panel;
    }

    /**
     * Shown only in single-entry mode and only when a non-aligned count is recorded; updateGUI
     * decides.
     */
    private JComponent createNonAlignedPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addPanelHeader(panel);
        panel.add(SwingTools.createLeftAlignedLine(nonAlignedLabel, nonAlignedCount, new IconButton(openStatistics, "Raw read statistics")));
        nonAlignedChooser = new FileChooser(nonAlignedFile, new String[]{".fastq", "fastq.gz"});
        nonAlignedFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        panel.add(SwingTools.createLine(nonAlignedFile, nonAlignedChooser));
        nonAlignedFile.getDocument().addDocumentListener(this);
        return panel;
    }

    /**
     * Tab order matters: updateGUI enables or disables the last tab as the methylation tab. The
     * methylation graph is capped at 1.0 because its values are methylated-to-reference CpG
     * ratios.
     */
    private JComponent createStatisticsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addPanelHeader(panel);

        tabs = new JTabbedPane();
        panel.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Statistics"))));
        tabs.add("Reads", readsGraph);
        tabs.add("Average coverage", averageReadsGraph);
        tabs.add("Median coverage", medianReadsGraph);
        tabs.add("Variants", variantsGraph);
        tabs.add("Methylation", methylationGraph);
        methylationGraph.setHorizontalMax(1.0);
        panel.add(tabs);
        return panel;
    }

    private JComponent createExpressionAnalysisPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addPanelHeader(panel);
        expressionButton = new JButton(expressionAnalysis);
        panel.add(SwingTools.createLine(expressionLabel, Box.createHorizontalGlue(), expressionButton));
        expressionChooser = new FileChooser(expressionFile, new String[]{".ges", ".txt"});
        expressionFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        expressionFile.getDocument().addDocumentListener(this);
        panel.add(SwingTools.createLine(expressionFile, expressionChooser));
        return panel;
    }

    private JComponent createMethylationAnalysisPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addPanelHeader(panel);
        methylationButton = new JButton(methylationAnalysis);
        panel.add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Methylation : ")),
                Box.createHorizontalGlue(), methylationButton));
        return panel;
    }

    /**
     * Toggling edit mode and refreshing makes updateGUI show or hide the choosers and enable or
     * disable the path fields.
     */
    private final AbstractAction edit = new AbstractAction("Edit", Icons.getEdit()) {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            editing = !editing;
            updateContent();
        }
    };


    /**
     * Opens the variant scan dialog over the reference alignments of every selected entry.
     */
    private final AbstractAction findVars = new AbstractAction("Scan") {
        @Override
        public void actionPerformed(ActionEvent e) {
            VariantOptions dialog = new VariantOptions(controller.getGui(), controller, getAlignments(), 0);
            dialog.showDialog();
        }
    };

    /**
     * Collects the reference alignments of every entry, as getAlignments does, and hands them to
     * the coverage dialog.
     */
    private final AbstractAction calculateCoverage = new AbstractAction("Calculate coverage") {
        @Override
        public void actionPerformed(ActionEvent e) {
            List<ReferenceAlignment> alignmentsList = new ArrayList<>();
            for (RawDataAlignment alignment : entries) {
                alignmentsList.addAll(alignment.getAlignments());
            }
            CoverageOptions dialog = new CoverageOptions(controller.getGui(), controller, alignmentsList);
            dialog.showDialog();
        }
    };

    private final AbstractAction variantsDisplay = new AbstractAction("List", Icons.getVariantsIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            AlignmentVariantsList list = new AlignmentVariantsList(controller.getGui(), controller, getAlignments());
            list.showDialog();
        }
    };

    private final AbstractAction verifyVariants = new AbstractAction("Check variants", Icons.getSearchIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            VariantsVerifier verifier = new VariantsVerifier(controller.getGui(), controller, getAlignments());
            verifier.showDialog();
        }
    };

    /**
     * Wraps the non-aligned reads in a temporary PatientRawData so ReadStatistics can treat them
     * like raw data. updateGUI enables this only in single-entry mode with a recorded count, so
     * getRawDataAlignment is not null here.
     */
    private final AbstractAction openStatistics = new AbstractAction("", Icons.getCoverageCompareIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            PatientRawData read = new PatientRawData("Non Aligned");
            read.setRawSourceFile(getRawDataAlignment().getNonAlignedFile());
            read.setReads(getRawDataAlignment().getNonAlignedCount());
            // The pair file is read back from the temporary object, which was given no pair here.
            ReadStatistics dialog = new ReadStatistics(controller.getGui(), read.getRawSourceFile(), read.getRawSourceFilePair(), controller.getConfig(), read);
            dialog.showDialog();
        }
    };

    /**
     * Runs read statistics on the alignment file alone, with no pair file and no raw data object.
     * Its button is visible only in single-entry mode with advanced options on.
     */
    private final AbstractAction openStatisticsBAM = new AbstractAction("", Icons.getCoverageCompareIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            ReadStatistics dialog = new ReadStatistics(controller.getGui(), getRawDataAlignment().getAlignmentFile(), null, controller.getConfig(), null);
            dialog.showDialog();
        }
    };

    private final AbstractAction expressionAnalysis = new AbstractAction("Expression Analysis") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Shift or Ctrl click forces a new calculation even if results exist
            if (isExpressionPresent && (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)) == 0) {
                // Results exist for every alignment and no modifier key is held, so the stored
                // expression results are shown for the regions of interest.
                ExpressionStatistics dialog = new ExpressionStatistics(controller.getGui(), controller, getAlignments(), controller.getRegionsOfInterest());
                dialog.showDialog();
            } else {
                // Otherwise a fresh analysis over all reference alignments is run through the
                // controller's plugin runner.
                ExpressionAnalysis analysis = new ExpressionAnalysis(getAlignments());
                controller.runPlugin(analysis, false);
            }
        }
    };

    private final AbstractAction methylationAnalysis = new AbstractAction("Methylation Analysis") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Shift or Ctrl click forces a new calculation even if results exist
            if (isMethylationPresent && (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)) == 0) {
                // Shows the stored methylation results; isMethylationPresent means every alignment
                // is methylation data with an existing methylation file.
                MethylationDisplay dialog = new MethylationDisplay(controller.getGui(), getAlignments());
                dialog.showDialog();
            } else {
                // Computes methylation anew for all reference alignments, restricted to the
                // controller's regions of interest.
                MethylationCalculator analysis = new MethylationCalculator(getAlignments(), controller.getRegionsOfInterest());
                controller.runPlugin(analysis, false);
            }
        }
    };

    /**
     * Sections are stacked in the order they are added. The top line holds the aligned count, the
     * BAM statistics button and the Edit button. The trailing vertical glue keeps the sections
     * packed at the top.
     */
    private void setupGui() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JLabel countLabel = SwingTools.boldenJLabel(new JLabel("Aligned sequences: "));
        bamStatistics = new IconButton(openStatisticsBAM, "Aligned reads statistics");
        add(SwingTools.createLine(countLabel, totalAlignedLabel,
                bamStatistics, Box.createHorizontalGlue(), new IconButton(edit, "Edit the file locations")));
        alignmentPanel = createAlignmentPanel();
        add(alignmentPanel);
        variantPanel = createVariantPanel();
        add(variantPanel);
        coveragePanel = createCoveragePanel();
        add(coveragePanel);
        expression = createExpressionAnalysisPanel();
        add(expression);
        methylated = createMethylationAnalysisPanel();
        add(methylated);
        nonAlignedPanel = createNonAlignedPanel();
        add(nonAlignedPanel);
        statistics = createStatisticsPanel();
        add(statistics);
        add(Box.createVerticalGlue());
    }

    /**
     * Detaches this view from each entry and from each of its reference alignments, matching what
     * setDataEntry attached. On the first call entries is still null, so there is nothing to
     * detach.
     */
    private void removeListeners() {
        if (entries == null) {
            return;
        }
        for (RawDataAlignment entry : entries) {
            entry.removeChangeListener(this);
            for (ReferenceAlignment aln : entry.getAlignments()) {
                aln.removeChangeListener(this);
            }
        }
    }

    /**
     * Listeners go on both levels, so a change to an entry or to any of its reference alignments
     * triggers dataChanged. A null list becomes an empty one, which makes isSingleRawAlingment
     * false and hides the single-entry sections.
     */
    @Override
    public void setDataEntry(List<RawDataAlignment> entries) {
        removeListeners();
        if (entries == null) {
            entries = Collections.emptyList();
        }
        this.entries = entries;
        for (RawDataAlignment alignment : entries) {
            alignment.addChangeListener(this);
            for (ReferenceAlignment aln : alignment.getAlignments()) {
                aln.addChangeListener(this);
            }
        }
        updateContent();
    }

    /**
     * Flattens all reference alignments into a new list, ordered by entry and then by each entry's
     * own order. The graphs in updateGUI use this order.
     */
    private List<ReferenceAlignment> getAlignments() {
        List<ReferenceAlignment> list = new ArrayList<>();
        for (RawDataAlignment alignment : entries) {
            list.addAll(alignment.getAlignments());
        }
        return list;
    }

    /**
     * The variants and expression fields are cleared first, so with several entries they stay
     * empty. In single-entry mode they are refilled below with the common path.
     */
    private synchronized void updateContent() {
        if (updating) {
            return;
        }
        updating = true;
        variantsFile.setText("");
        expressionFile.setText("");

        int totalSequences = 0;
        int totalVariants = 0;
        int totalKnownVariants = 0;
        Set<String> roiNames = new HashSet<>();
        for (ReferenceAlignment alignment : getAlignments()) {
            totalSequences += alignment.getSequences();
            // Negative counts mean the value is unknown and are skipped, so a -1 never lowers a
            // total.
            if (alignment.getVariantsCount() >= 0) {
                totalVariants += alignment.getVariantsCount();
            }
            if (alignment.getKnownVariants() >= 0) {
                totalKnownVariants += alignment.getKnownVariants();
            }
            // Region-of-interest names are collected into a set, so duplicates across alignments
            // are listed once and empty names are dropped.
            String[] rois = alignment.getVariantRoIRestrictionsArray();
            for (String roi : rois) {
                if (!roi.isEmpty()) {
                    roiNames.add(roi);
                }
            }
        }
        String sequenceText = NumberFormat.getInstance().format(totalSequences);
        // In single-entry mode the aligned total is also shown as a share of the raw reads.
        // Paired-end data counts two sequences per read, so the reads are doubled. Example: 1,000
        // paired reads give 2,000, and 1,500 aligned sequences pass 0.75 to
        // Utils.probabilityString. totalRaw is a double, so the division is not truncated.
        if (isSingleRawAlingment()) {
            PatientRawData rawReads = getRawDataAlignment().getRawData();
            if (rawReads != null
                    && rawReads.getReads() != -1) {
                double totalRaw = 0;
                if (rawReads.isPairedEnd()) {
                    totalRaw = rawReads.getReads() * 2;
                } else {
                    totalRaw = rawReads.getReads();
                }
                sequenceText += " , " + Utils.probabilityString(totalSequences / totalRaw) + " of raw data ";
            }
        }
        totalAlignedLabel.setText(sequenceText);
        // Sums the sizes of the non-empty alignment paths; File.length gives 0 for a missing file.
        // Integer division then truncates to whole megabytes: 5,000,000 bytes become 4,882 KB and
        // then 4 MB.
        long totalSize = 0;
        for (RawDataAlignment data : entries) {
            if (!data.getAlignmentFile().isEmpty()) {
                File temp = new File(data.getAlignmentFile());
                totalSize += temp.length();
            }
        }
        if (totalSize > 0) {
            totalAlignedLabel.setToolTipText("File size: " + NumberFormat.getInstance().format(totalSize / 1024 / 1024) + " MB");
        } else {
            totalAlignedLabel.setToolTipText(null);
        }
        totalVariantsLabel.setText(AlignmentDisplay.getVariantLabel(totalVariants, totalKnownVariants));
        String variantsTooltip = null;
        // The tooltip is HTML with one line per distinct region-of-interest name, headed by their
        // count.
        if (roiNames.size() > 0) {
            variantsTooltip = "<html>";
            variantsTooltip += "<b>Regions of interest restrictions</b>: " + roiNames.size() + "<br>";
            for (String roi : roiNames) {
                variantsTooltip += roi + "<br>";
            }
            variantsTooltip += "</html>";
        }
        totalVariantsLabel.setToolTipText(variantsTooltip);
        // The list is enabled when variants were counted. With a single entry whose reference
        // alignments share a non-empty variants file, it is also enabled even though the count is
        // zero.
        boolean variantListEnabled = totalVariants > 0;
        if (!variantListEnabled && isSingleRawAlingment()) {
            String variantFile = getCommonVariantsFile();
            variantListEnabled = variantFile != null && !variantFile.isEmpty();
        }
        if (variantListEnabled) {
            // A set variants path whose file no longer exists disables the list, marks the button
            // red and names the file. Only the first missing file is reported.
            for (ReferenceAlignment alignment : getAlignments()) {
                String variantFile = alignment.getVariants();
                if (variantFile != null && !variantFile.isEmpty() && !new File(variantFile).exists()) {
                    variantListEnabled = false;
                    variantsButton.setForeground(Color.red);
                    variantsButton.setToolTipText("Could not find " + variantFile);
                    break;
                }
            }
        }
        // The red marking is cleared only when the list stays enabled.
        if (variantListEnabled) {
            variantsButton.setForeground(null);
            variantsButton.setToolTipText(null);
        }
        variantsDisplay.setEnabled(variantListEnabled);
        if (isSingleRawAlingment()) {
            alignment.setText(getRawDataAlignment().getAlignmentFile());
            alignerNameLabel.setText(getRawDataAlignment().getAlignerName());
            optionsLabel.setText(getRawDataAlignment().getAlignmentOptions());
            // When no alignment options are recorded, the aligner name follows the Options heading
            // instead. Processing time, alignment time and date are added only when greater than
            // 0.
            String alignerTooltip = "<html><b>Options:</b> " + getRawDataAlignment().getAlignmentOptions();
            if (getRawDataAlignment().getAlignmentOptions().isEmpty()) {
                alignerTooltip += getRawDataAlignment().getAlignerName();
            }
            if (getRawDataAlignment().getAlignmentTime() > 0) {
                alignerTooltip += "<br><b>Processing time:</b> " + Utils.createTimeString(getRawDataAlignment().getAlignmentTime(), true);
            }
            if (getRawDataAlignment().getPureAlignmentTime() > 0) {
                alignerTooltip += "<br><b>Alignment time:</b> " + Utils.createTimeString(getRawDataAlignment().getPureAlignmentTime(), true);
            }
            if (getRawDataAlignment().getAlignmentDate() > 0) {
                alignerTooltip += "<br><b>Alignment date:</b> " + Utils.timestampToDate(getRawDataAlignment().getAlignmentDate());
            }
            alignerTooltip += "</html>";
            alignerNameLabel.setToolTipText(alignerTooltip);
            nonAlignedFile.setText(getRawDataAlignment().getNonAlignedFile());
            // A count of -1 is formatted here too, but updateGUI hides the non-aligned panel in
            // that case.
            nonAlignedCount.setText(NumberFormat.getInstance().format(getRawDataAlignment().getNonAlignedCount()) + " sequences ");
            // Only a path shared by all reference alignments is shown; a mismatch yields an empty
            // string, and the field keeps the blank set at the start.
            String variantsFile = getCommonVariantsFile();
            if (variantsFile != null && !variantsFile.isEmpty()) {
                this.variantsFile.setText(variantsFile);
            }
            String expressionFile = getCommonExpressionFile();
            if (expressionFile != null && !expressionFile.isEmpty()) {
                this.expressionFile.setText(expressionFile);
            }
        }
        // updateGUI runs while updating is still true, so its changes to the path fields are not
        // taken as edits.
        updateGUI();
        updating = false;
    }

    /**
     * Returns null when there are no alignments, the path when all alignments agree, and an empty
     * string once any differs. Example: a.vcf, a.vcf, b.vcf give an empty string, which then stays
     * empty because later paths never equal it unless they are empty too.
     */
    private String getCommonVariantsFile() {
        String variantsFile = null;
        for (ReferenceAlignment alignment : getAlignments()) {
            if (variantsFile == null) {
                variantsFile = alignment.getVariants();
            } else {
                if (!variantsFile.equals(alignment.getVariants())) {
                    variantsFile = "";
                }
            }
        }
        return variantsFile;
    }

    /**
     * Same rule as getCommonVariantsFile, applied to expression analysis paths.
     */
    private String getCommonExpressionFile() {
        String expressionFile = null;
        for (ReferenceAlignment alignment : getAlignments()) {
            if (expressionFile == null) {
                expressionFile = alignment.getExpressionAnalysis();
            } else {
                if (!expressionFile.equals(alignment.getExpressionAnalysis())) {
                    expressionFile = "";
                }
            }
        }
        return expressionFile;
    }

    /**
     * hasData starts true so that, with several entries, the scan action depends only on the
     * read-only check. In single-entry mode it follows whether the alignment file exists.
     */
    private void updateGUI() {
        boolean hasData = true;
        if (isSingleRawAlingment()) {
            hasData = false;
            if (AlignmentDisplay.fileExists(getRawDataAlignment().getAlignmentFile())) {
                hasData = true;
                SwingTools.markAsFileFound(alignmentLabel, alignment);
            } else {
                SwingTools.markAsFileNotFound(alignmentLabel, alignment);
                // A missing alignment file switches on edit mode so the user can point to its new
                // location.
                editing = true;
            }
            // A non-aligned count of -1 means no non-aligned reads are recorded. In that case the
            // file is not checked and the panel and statistics action are hidden.
            if (getRawDataAlignment().getNonAlignedCount() != -1 && !AlignmentDisplay.fileExists(getRawDataAlignment().getNonAlignedFile())) {
                SwingTools.markAsFileNotFound(nonAlignedLabel, nonAlignedFile);
                editing = true;
            } else {
                SwingTools.markAsFileFound(nonAlignedLabel, nonAlignedFile);
            }
            nonAlignedPanel.setVisible(getRawDataAlignment().getNonAlignedCount() != -1);
            openStatistics.setEnabled(getRawDataAlignment().getNonAlignedCount() != -1);
            // Coverage can be calculated only when the alignment path is non-empty and the file
            // exists.
            calculateCoverage.setEnabled(!getRawDataAlignment().getAlignmentFile().isEmpty() && new File(getRawDataAlignment().getAlignmentFile()).exists());
            bamStatistics.setVisible(controller.getConfig().useAdvancedOptions());

            if (getRawDataAlignment().getMaxCoverage() > 0) {
                coverageLabel.setToolTipText("<html>Max coverage: " + getRawDataAlignment().getMaxCoverage()
                        + "<br>Average non zero coverage: " + getRawDataAlignment().getAverageCoverage()
                        + "<br>Median non zero coverage: " + getRawDataAlignment().getMedianCoverage() + "</html>");
            } else {
                coverageLabel.setToolTipText(null);
            }
        } else {
            nonAlignedPanel.setVisible(false);
            coverageLabel.setToolTipText(null);
            bamStatistics.setVisible(false);
        }
        // The flags start true and any alignment can clear them. RNA and methylation sections need
        // all alignments to be of that type, and results count as present only when every
        // alignment has an existing file. With no alignments the flags stay true.
        boolean isRna = true;
        isExpressionPresent = true;
        isMethylationPresent = true;
        boolean isMeth = true;
        long totalMissed = 0;
        long totalSequences = 0;
        for (ReferenceAlignment alignment : getAlignments()) {
            SequencingType type = alignment.getRawAlignment().getRawData().getDataType();
            if (type != SequencingType.RNA) {
                isRna = false;
                isExpressionPresent = false;
            } else {
                if (alignment.getExpressionAnalysis().isEmpty() || !new File(alignment.getExpressionAnalysis()).exists()) {
                    isExpressionPresent = false;
                }
            }
            if (type != SequencingType.DNA_Meth) {
                isMeth = false;
                isMethylationPresent = false;
            } else {
                // The file check is skipped once presence is already false.
                if (isMethylationPresent && (alignment.getMethylationFile().isEmpty() || !new File(alignment.getMethylationFile()).exists())) {
                    isMethylationPresent = false;
                }
            }
            // Missed expression reads and sequence counts are summed only when positive, so
            // unknown negative values are ignored.
            if (alignment.getMissedExpressionReads() > 0) {
                totalMissed += alignment.getMissedExpressionReads();
            }
            if (alignment.getSequences() > 0) {
                totalSequences += alignment.getSequences();
            }
        }

        // Path fields and choosers follow edit mode. The alignment path section and its chooser
        // appear only for a single entry.
        nonAlignedChooser.setVisible(editing);
        alignment.setEnabled(editing);
        nonAlignedFile.setEnabled(editing);
        alignmentPanel.setVisible(isSingleRawAlingment());
        alignmentEdit.setVisible(isSingleRawAlingment());
        alignmentInfo.setVisible(isSingleRawAlingment() && !getRawDataAlignment().getAlignmentOptions().isEmpty());
        sequenceChooser.setVisible(isSingleRawAlingment() && editing);
        variantsFile.setVisible(editing);
        variantsChooser.setVisible(editing);
        expressionFile.setVisible(editing);
        expressionChooser.setVisible(editing);
        expression.setVisible(isRna);
        if (isExpressionPresent) {
            expressionButton.setText("Display expression");
            expressionButton.setIcon(Icons.getCompareGraphIcon());
            String tooltip = null;
            // The tooltip reports missed reads and, when sequences are known, their share.
            // Example: 50 missed of 1,000 sequences pass 0.05 to Utils.probabilityString.
            if (totalMissed >= 0) {
                tooltip = "<html>";
                tooltip += "Missed: " + NumberFormat.getInstance().format(totalMissed);
                if (totalSequences > 0) {
                    tooltip += ", " + Utils.probabilityString((double) totalMissed / totalSequences);
                }
                tooltip += "</html>";
            }
            expressionLabel.setToolTipText(tooltip);
        } else {
            expressionButton.setText("Calculate expression");
            expressionButton.setIcon(null);
        }
        if (isMethylationPresent) {
            methylationButton.setText("Display methylation");
        } else {
            methylationButton.setText("Calculate methylation");
        }
        methylated.setVisible(isMeth);

        // Graphs are shown only for a single entry whose reference alignments all have an empty
        // reference gene. One named gene hides them.
        if (isSingleRawAlingment()) {
            boolean chrOnly = true;
            for (ReferenceAlignment aln : getAlignments()) {
                if (!aln.getReferenceGene().isEmpty()) {
                    chrOnly = false;
                    break;
                }
            }
            statistics.setVisible(chrOnly);
        } else {
            statistics.setVisible(false);
        }

        // Graphs are rebuilt from scratch on each refresh, one bar per reference alignment in
        // getAlignments order.
        if (statistics.isVisible()) {
            List<ReferenceAlignment> alignments = getAlignments();
            readsGraph.removeAllValues();
            variantsGraph.removeAllValues();
            averageReadsGraph.removeAllValues();
            medianReadsGraph.removeAllValues();
            methylationGraph.removeAllValues();
            for (int i = 0; i < alignments.size(); i++) {
                ReferenceAlignment alignment = alignments.get(i);
                String name = alignment.getReferenceGene();
                // Bars are labelled by reference gene, or by chromosome name when no gene is set.
                if (name.isEmpty()) {
                    name = alignment.getReferenceChromosomeName();
                }
                readsGraph.addValue(name, alignment.getSequences(), 1.0);
                variantsGraph.addValue(name, alignment.getVariantsCount(), 1.0);
                averageReadsGraph.addValue(name, alignment.getAverageCoverage(), 1.0);
                medianReadsGraph.addValue(name, alignment.getMedianCoverage(), 1.0);
                // The methylation ratio is methylated CpGs over reference CpGs, e.g. 30 of 120
                // gives 0.25. The cast avoids integer division, and -1 marks alignments with no
                // reference CpGs.
                double value = -1;
                if (alignment.getCpgRef() > 0) {
                    value = (double) alignment.getMethCpG() / alignment.getCpgRef();
                }
                methylationGraph.addValue(name, value, 1.0);
            }
            // The last tab is the methylation tab added in createStatisticsPanel. It is usable
            // only when every alignment is methylation data.
            tabs.setEnabledAt(tabs.getTabCount() - 1, isMeth);
        }
        // Scanning is blocked for read-only projects and, for a single entry, when its alignment
        // file is missing. Editing paths is allowed only with one entry.
        findVars.setEnabled(!controller.getProject().isReadOnly() && (!isSingleRawAlingment() || hasData));
        edit.setEnabled(isSingleRawAlingment());
    }

    /**
     * True only for exactly one entry; an empty selection or several entries give false.
     */
    private boolean isSingleRawAlingment() {
        return entries.size() == 1;
    }

    /**
     * Returns null unless exactly one entry is selected; callers check isSingleRawAlingment first.
     */
    private RawDataAlignment getRawDataAlignment() {
        if (isSingleRawAlingment()) {
            return entries.get(0);
        }
        return null;
    }

    /**
     * Compares each path field with the model: alignment and non-aligned paths directly, variants
     * and expression with the common value. With several entries no save is ever needed.
     */
    @Override
    public boolean isSaveNeeded() {
        if (isSingleRawAlingment()) {
            if (!alignment.getText().equals(getRawDataAlignment().getAlignmentFile())
                    || !nonAlignedFile.getText().equals(getRawDataAlignment().getNonAlignedFile())
                    || !variantsFile.getText().equals(getCommonVariantsFile())) {
                return true;
            }
            if (!expressionFile.getText().equals(getCommonExpressionFile())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The alignment and non-aligned paths are always written back. The variants and expression paths are written
     * only when they differ from the common value. An empty variants field clears the variants via
     * setVariants(null). The view is then refreshed from the model.
     */
    @Override
    public void save() {
        if (isSingleRawAlingment()) {
            RawDataAlignment rawAlignment = getRawDataAlignment();
            rawAlignment.setAlignmentFile(alignment.getText());
            rawAlignment.setNonAlignedFile(nonAlignedFile.getText());
            // Variants are written only when the field differs from the common path, so an
            // unchanged field leaves mixed per-alignment files as they are.
            if (!variantsFile.getText().equals(getCommonVariantsFile())) {
                if (variantsFile.getText().isEmpty()) {
                    rawAlignment.setVariants(null);
                } else {
                    rawAlignment.setVariants(new File(variantsFile.getText()));
                }
            }
            if (!expressionFile.getText().equals(getCommonExpressionFile())) {
                rawAlignment.setExpression(expressionFile.getText());
            }
            // Notifies the main listener, then reloads the fields. The reload runs under the
            // updating guard, so it does not re-trigger triggerUpdate.
            main.dataUpdated(this);
            updateContent();
        }
    }

    /**
     * Model events are handled later on the Swing event thread, since they may arrive from
     * elsewhere. Each leaves edit mode, though updateGUI can switch it back on if a file is
     * missing.
     */
    @Override
    public void dataChanged(FrameWorkBaseElement source, DefaultMutableTreeNode child, int index, int type) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                editing = false;
                updateContent();
            }
        });
    }

    /**
     * Each of the three document callbacks funnels into triggerUpdate.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        triggerUpdate();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        triggerUpdate();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        triggerUpdate();
    }

    /**
     * Ignored during a refresh; otherwise the main listener is told only when a field now differs
     * from the model.
     */
    private void triggerUpdate() {
        if (!updating) {
            if (isSaveNeeded()) {
                main.dataUpdated(this);
            }
        }
    }

}
