/*
 * Builds the results card once both checks have finished. init stores the two checkers and lays
 * out the card: a red warning when the paired counts differ, then either one set of statistics
 * tabs or a "First"/"Pair" pane holding a set for each file, then the buttons. The report action
 * builds an HTML report from the stored checkers, the dialog's patient and the config's institute
 * and author details. It reads the fields set by init, so init must run before the buttons can be
 * used.
 */
package genetics.apps.framework.gui.tools.statistics.raw;

import genetics.apps.framework.data.external.quality.RawDataReaderQualityChecker;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.report.HTMLReportTools;
import genetics.lib.tools.report.html.RawQualityReport;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ReadStatisticsAdvanced extends JPanel {
    private final ReadStatistics dialog;
    private RawDataReaderQualityChecker checker;
    private RawDataReaderQualityChecker checkerPair;
    /**
     * Lets the anonymous actions pass this panel to saveReport, since inside them this refers to
     * the action.
     */
    private final ReadStatisticsAdvanced me = this;
    private final FrameWorkConfig config;

    public ReadStatisticsAdvanced(final ReadStatistics dialog, final FrameWorkConfig config) {
        this.dialog = dialog;
        this.config = config;
    }

    private final AbstractAction close = new AbstractAction("Close") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            ReadStatisticsAdvanced.this.dialog.exit();
        }
    };

    private final AbstractAction report = new AbstractAction("Report", Icons.getHTML()) {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // The patient is null when there is no raw data. The config name is used both as the
            // report's name argument and as its author, together with the config email.
            final RawQualityReport report = new RawQualityReport(ReadStatisticsAdvanced.this.checker, ReadStatisticsAdvanced.this.checkerPair, ReadStatisticsAdvanced.this.dialog.getPatient(), ReadStatisticsAdvanced.this.config.getInstitute(), ReadStatisticsAdvanced.this.config.getName());
            report.setAuthor(ReadStatisticsAdvanced.this.config.getName(), ReadStatisticsAdvanced.this.config.getEmail());
            // The statistics of an alignment file have no raw data.
            if (ReadStatisticsAdvanced.this.dialog.getRawData() != null) {
                report.setOriginalReads(ReadStatisticsAdvanced.this.dialog.getRawData().getOriginalReads());
            }
            HTMLReportTools.saveReport(report, ReadStatisticsAdvanced.this.me);
        }
    };

    /**
     * Adds components without removing earlier ones, so each call appends another full set to the
     * panel. checker must not be null, and checkerPair is null for a single file.
     */
    public void init(final RawDataReaderQualityChecker checker, final RawDataReaderQualityChecker checkerPair) {
        this.checker = checker;
        this.checkerPair = checkerPair;

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Example: 1000000 reads in the first file and 999998 in the pair produce the warning. The
        // tooltip shows both counts formatted for the default locale.
        if (checkerPair != null && checkerPair.getSequences() != checker.getSequences()) {
            final JLabel warning = new JLabel("Warning: first and paired sequence count is not equal");
            warning.setForeground(Color.red);
            warning.setToolTipText("<html>First: " + NumberFormat.getInstance().format(checker.getSequences()) + "<br>Pair: " + NumberFormat.getInstance().format(checkerPair.getSequences()) + "</html>");
            this.add(SwingTools.createLeftAlignedLine(warning));
        }

        if (checkerPair != null) {
            final JTabbedPane pairPane = new JTabbedPane();
            // Each side is given the other as its partner, so both length graphs use the same
            // longest length and line up on the same scale.
            pairPane.add("First", ReadStatisticsAdvanced.createStatisticsPane(checker, checkerPair));
            pairPane.add("Pair", ReadStatisticsAdvanced.createStatisticsPane(checkerPair, checker));
            this.add(pairPane);
        } else {
            this.add(ReadStatisticsAdvanced.createStatisticsPane(checker, null));
        }

        this.add(SwingTools.createRightAlignedLine(new JButton(this.report), new JButton(this.close)));
    }

    /**
     * The length axis uses the larger of the two maxima. For example, 150 for this file and 151
     * for the other gives 151 on both graphs. If other is null, only this file's maximum is used.
     * Without advanced statistics, only the Lengths tab is added.
     */
    public static JTabbedPane createStatisticsPane(final RawDataReaderQualityChecker checker, final RawDataReaderQualityChecker other) {
        final JTabbedPane tabs = new JTabbedPane();
        int maxLength = checker.getMaxLength();
        if (other != null) {
            maxLength = Math.max(maxLength, other.getMaxLength());
        }
        tabs.addTab("Lengths", null, RawQualityReport.createLengthGraph(checker, maxLength), "Graph of the lengths of sequences");
        if (checker.hasAdvancedStatistics()) {
            tabs.addTab("Quality", null, RawQualityReport.createQualityGraph(checker), "Quality graph");
            tabs.addTab("KMers", null, RawQualityReport.createKMerList(checker), "List of frequent KMers");
            tabs.addTab("GC Content", null, RawQualityReport.createGCContentGraph(checker), "GC content of all sequences");
            tabs.addTab("Bases", null, RawQualityReport.createBaseDistributionGraph(checker), "Distribution of base types at sequence positions");
            tabs.addTab("Quality per base", null, RawQualityReport.createQualityDistributionGraph(checker), "Quality graph");
        }
        return tabs;
    }

}
