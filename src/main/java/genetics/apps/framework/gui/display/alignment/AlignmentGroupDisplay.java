/*
 * Shows a summary panel for a group of reference alignments: totals of aligned sequences and
 * variants, plus buttons that open variant, coverage, expression and methylation dialogs or start
 * those calculations through the controller. setDataEntry installs the group and registers the
 * panel as a change listener on each entry, and every change notification leads back to
 * updateContent on the Swing event thread. updateContent recomputes the totals, decides which
 * sections are visible, and decides whether the expression and methylation buttons show stored
 * results or start a new calculation. The action fields read the shared entries list only when
 * clicked, so they act on whatever group was set last.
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
import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsList;
import genetics.apps.framework.gui.tools.variants.verifier.VariantsVerifier;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.algos.methylation.MethylationCalculator;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Utils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class AlignmentGroupDisplay extends JPanel implements MainViewInterface<ReferenceAlignment>, PatientDataChangedListener,
        DocumentListener {
    private final JLabel totalAlignedLabel = new JLabel();
    private final JLabel totalVariantsLabel = new JLabel();
    private final FrameWorkController controller;
    /**
     * Current group. It is null until setDataEntry first runs and never null afterwards, because a
     * null argument is replaced by an empty list; the actions and updateContent read it directly.
     */
    private List<ReferenceAlignment> entries;
    private final DataUpdatedListener main;
    private JComponent expression;
    private final JLabel expressionLabel = SwingTools.boldenJLabel(new JLabel("Expression Analysis"));

    private JComponent methylation;

    private static final int VERTICAL_SPACER = 30;
    /**
     * Set by updateContent and true only when every entry has a stored result path that exists on
     * disk; the analysis actions use them to choose between displaying and recalculating.
     */
    private boolean isExpressionPresent = false, isMethylationPresent = false;
    private JButton expressionButton, methylationButton;

    private final AbstractAction findVars = new AbstractAction("Scan") {

        @Override
        public void actionPerformed(final ActionEvent event) {
            // Opens the scan options for the controller's variant detector at index 0.
            final VariantOptions dialog = new VariantOptions(controller.getGui(), controller, entries, 0);
            dialog.showDialog();
        }
    };

    private final AbstractAction variantsDisplay = new AbstractAction("List", Icons.getVariantsIcon()) {

        @Override
        public void actionPerformed(final ActionEvent event) {
            final AlignmentVariantsList list = new AlignmentVariantsList(controller.getGui(), controller, entries);
            list.showDialog();
        }
    };

    private final AbstractAction verifyVariants = new AbstractAction("Check variants", Icons.getSearchIcon()) {

        @Override
        public void actionPerformed(final ActionEvent event) {
            final VariantsVerifier verifier = new VariantsVerifier(controller.getGui(),
                    controller, entries);
            verifier.showDialog();
        }
    };

    private final AbstractAction expressionAnalysis = new AbstractAction("Expression Analysis") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Stored results are shown only when every entry has them and neither Shift nor Ctrl
            // is held; holding either modifier, or lacking results, runs a fresh analysis through
            // the controller instead.
            if (isExpressionPresent && (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)) == 0) {
                final ExpressionStatistics dialog = new ExpressionStatistics(controller.getGui(), controller, entries, controller
                        .getRegionsOfInterest());
                dialog.showDialog();
            } else {
                final ExpressionAnalysis analysis = new ExpressionAnalysis(entries);
                controller.runPlugin(analysis, false);
            }
        }
    };

    private final AbstractAction methylationAnalysis = new AbstractAction("Methylation Analysis") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Same rule as expression: a held Shift or Ctrl, or any missing methylation file,
            // forces a new calculation over the entries and the regions of interest.
            if (isMethylationPresent && (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)) == 0) {
                final MethylationDisplay dialog = new MethylationDisplay(controller.getGui(), entries);
                dialog.showDialog();
            } else {
                final MethylationCalculator analysis = new MethylationCalculator(entries, controller.getRegionsOfInterest());
                controller.runPlugin(analysis, false);
            }
        }
    };

    private final AbstractAction calculateCoverage = new AbstractAction("Calculate coverage") {

        @Override
        public void actionPerformed(ActionEvent event) {
            final CoverageOptions dialog = new CoverageOptions(controller.getGui(), controller, entries);
            dialog.showDialog();

        }
    };

    public AlignmentGroupDisplay(final FrameWorkController controller, final DataUpdatedListener main) {
        this.main = main;
        this.controller = controller;
        setupGui();
    }

    /**
     * The separator and strut go straight into this display, not into the returned panel; because
     * setupGui calls this just before adding the panel, they still end up above the coverage line.
     */
    private JComponent createCoveragePanel() {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        add(SwingTools.createHorizontalSeparator());
        add(Box.createVerticalStrut(VERTICAL_SPACER));
        panel.add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Coverage")), Box.createHorizontalGlue(), new JButton(
                calculateCoverage)));
        return panel;
    }

    /**
     * Builds every section once, from top to bottom. The expression and methylation sections and
     * their buttons are kept in fields so updateContent can hide them and relabel the buttons; the
     * final vertical glue pushes everything to the top.
     */
    private void setupGui() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        final JLabel countLabel = SwingTools.boldenJLabel(new JLabel("Total aligned sequences: "));
        add(SwingTools.createLine(countLabel, totalAlignedLabel, Box.createHorizontalGlue()));
        add(SwingTools.createHorizontalSeparator());
        add(Box.createVerticalStrut(VERTICAL_SPACER));
        final JLabel variantLabel = SwingTools.boldenJLabel(new JLabel("Total variants: "));
        add(SwingTools.createLine(variantLabel, totalVariantsLabel, Box.createHorizontalGlue(), new JButton(variantsDisplay),
                new JButton(verifyVariants), new JButton(findVars)));
        add(createCoveragePanel());
        expression = new JPanel();
        expression.setLayout(new BoxLayout(expression, BoxLayout.Y_AXIS));
        expression.add(SwingTools.createHorizontalSeparator());
        expressionButton = new JButton(expressionAnalysis);
        expression.add(Box.createVerticalStrut(VERTICAL_SPACER));
        expression.add(SwingTools.createLine(expressionLabel, Box.createHorizontalGlue(), expressionButton));

        add(expression);

        methylation = new JPanel();
        methylation.setLayout(new BoxLayout(methylation, BoxLayout.Y_AXIS));
        methylation.add(SwingTools.createHorizontalSeparator());
        methylationButton = new JButton(methylationAnalysis);
        methylation.add(Box.createVerticalStrut(VERTICAL_SPACER));
        methylation.add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Methylation : ")), Box
                .createHorizontalGlue(), methylationButton));

        add(methylation);
        add(Box.createVerticalGlue());
    }

    /**
     * Detaches from the previous group so entries that are no longer shown stop triggering
     * refreshes of this panel; it does nothing before the first group is set, since entries is
     * then null.
     */
    private void removeListeners() {
        if (entries != null) {
            for (final ReferenceAlignment entry : entries) {
                entry.removeChangeListener(this);
            }
        }
    }

    @Override
    public void setDataEntry(List<ReferenceAlignment> entries) {
        // Must run before entries is replaced, otherwise the old entries keep this panel
        // registered.
        removeListeners();
        if (entries == null) {
            entries = Collections.emptyList();
        }
        this.entries = entries;
        for (final ReferenceAlignment entry : entries) {
            entry.addChangeListener(this);
        }
        updateContent();
    }

    /**
     * Sums the sequence, variant and known-variant counts over all entries. The RNA and
     * methylation flags start true and any entry of another type clears them, so a section appears
     * only when every entry has its type; the present flags also need each entry's result path to
     * be non-empty and to name an existing file. Synchronized because it is reached both from
     * setDataEntry and from queued change events.
     */
    private synchronized void updateContent() {
        int totalSequences = 0;
        int totalVariants = 0;
        int totalKnownVariants = 0;
        long totalMissed = 0;
        boolean isRNA = true;
        boolean isMeth = true;
        isExpressionPresent = true;
        isMethylationPresent = true;
        for (final ReferenceAlignment entry : entries) {
            totalSequences += entry.getSequences();
            totalVariants += entry.getVariantsCount();
            totalKnownVariants += entry.getKnownVariants();
            SequencingType type = entry.getRawAlignment().getRawData().getDataType();
            if (type != SequencingType.RNA) {
                isRNA = false;
                isExpressionPresent = false;
            } else {
                if (entry.getExpressionAnalysis().isEmpty() || !new File(entry.getExpressionAnalysis()).exists()) {
                    isExpressionPresent = false;
                }
            }
            if (type != SequencingType.DNA_Meth) {
                isMeth = false;
                isMethylationPresent = false;
            } else {
                // Once the flag is false, the files of the remaining entries are not checked.
                if (isMethylationPresent && (entry.getMethylationFile().isEmpty() || !new File(entry.getMethylationFile()).exists())) {
                    isMethylationPresent = false;
                }
            }
            // Only positive missed-read counts are added, so a negative value from an entry cannot
            // lower the total.
            if (entry.getMissedExpressionReads() > 0) {
                totalMissed += entry.getMissedExpressionReads();
            }
        }
        String sequenceText = NumberFormat.getInstance().format(totalSequences);
        final PatientRawData rawReads = getRawSequences(entries);
        // A read count of -1 means the raw count is unknown, so no percentage is shown;
        // getRawSequences returns null when the entries come from different raw data sets.
        if (rawReads != null && rawReads.getReads() != -1l) {
            double totalRaw = 0d;
            // Paired-end data counts each read twice. Example: 1,000 paired reads give 2,000 raw
            // reads, and 1,500 aligned sequences yield 1500 / 2000 = 0.75, which is passed to
            // Utils.probabilityString.
            if (rawReads.isPairedEnd()) {
                totalRaw = rawReads.getReads() * 2l;
            } else {
                totalRaw = rawReads.getReads();
            }
            sequenceText += " , " + Utils.probabilityString((double) totalSequences / totalRaw) + " of " + rawReads.getName();
        }
        totalAlignedLabel.setText(sequenceText);
        totalVariantsLabel.setText(AlignmentDisplay.getVariantLabel(totalVariants, totalKnownVariants));
        // Only the list action needs at least one variant; the check and scan actions stay
        // enabled.
        variantsDisplay.setEnabled(totalVariants > 0);
        expression.setVisible(isRNA);
        if (isExpressionPresent) {
            expressionButton.setText("Display expression");
            expressionButton.setIcon(Icons.getCompareGraphIcon());
            String tooltip = null;
            if (totalMissed >= 0) {
                tooltip = "<html>";
                tooltip += "Missed: " + NumberFormat.getInstance().format(totalMissed);
                // The ratio of missed reads to aligned sequences is added only when there are
                // sequences, which avoids dividing by zero.
                if (totalSequences > 0) {
                    tooltip += ", " + Utils.probabilityString((double) totalMissed / (double) totalSequences);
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
        methylation.setVisible(isMeth);
    }

    /**
     * Returns the raw data object shared by all entries, compared by identity rather than equals.
     * It returns null for an empty list or as soon as any entry points to a different object.
     */
    private PatientRawData getRawSequences(final List<ReferenceAlignment> entries) {
        PatientRawData read = null;
        for (final ReferenceAlignment entry : entries) {
            if (read == null) {
                read = entry.getRead();
            } else {
                if (read != entry.getRead()) {
                    // different data sets
                    return null;
                }
            }
        }
        if (read != null) {
            return read;
        }
        return null;
    }

    @Override
    public boolean isSaveNeeded() {
        // The panel holds no editable state, so there is never anything to save.
        return false;
    }

    @Override
    public void save() {

    }

    /**
     * Any notification, whatever its source, node, index or type, schedules a full recompute.
     * invokeLater runs it on the Swing event dispatch thread, so the labels are updated there even
     * when the notification arrives on another thread.
     */
    @Override
    public void dataChanged(final FrameWorkBaseElement source, final DefaultMutableTreeNode child, final int index, final int type) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                updateContent();
            }
        });
    }

    @Override
    public void changedUpdate(final DocumentEvent event) {
        triggerUpdate();
    }

    @Override
    public void insertUpdate(final DocumentEvent event) {
        triggerUpdate();
    }

    @Override
    public void removeUpdate(final DocumentEvent event) {
        triggerUpdate();
    }

    private void triggerUpdate() {
    }
}
