/*
 * Runs a raw-read quality check inside a dialog with three cards: the options card takes a read
 * limit, the progress card shows the running check, and the advanced card shows the results.
 * createAdvancedStats starts one quality-checker job for the first file, and a second job when a
 * pair file is given, with this dialog listening to both. jobFinished sets a flag per checker and
 * acts only when both are set. It then fills in missing counts on the raw data and moves to the
 * results card. cancel stops the jobs and returns to the options card.
 */
package genetics.apps.framework.gui.tools.statistics.raw;

import genetics.apps.framework.data.external.quality.RawDataReaderQualityChecker;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.interfaces.ProgressListener;

import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ReadStatistics extends AbstractDialog implements ProgressListener<FrameWorkPlugin> {
    private final ReadStatisticsAdvanced advanced;
    private final ReadStatisticsOptions  options  = new ReadStatisticsOptions(this);
    private final ReadStatisticsProgress progress = new ReadStatisticsProgress(this);
    private       RawDataReaderQualityChecker checker;
    private       RawDataReaderQualityChecker checkerPair;
    private final String                      fasta;
    private final String                      fastaPair;
    private       CardLayout                  layout;
    private       JPanel                      content;
    private final PatientRawData              read;
    /**
     * Reset to false when a run starts and set to true in jobFinished. They are volatile so that a
     * write made in one thread's callback is seen by any thread that reads them later.
     */
    private volatile boolean checkerFinished     = false;
    private volatile boolean checkerPairFinished = false;

    public ReadStatistics(final JFrame root, final String fasta, final String fastaPair, final FrameWorkConfig config, final PatientRawData read) {
        super(root, "Raw read statistics", AbstractDialog.DialogType.Framework);
        this.fasta = fasta;
        this.read = read;
        this.fastaPair = fastaPair;
        this.advanced = new ReadStatisticsAdvanced(this, config);
    }

    @Override
    protected void die() {
        if (this.checker != null) {
            this.checker.stopJob();
        }
        if (this.checkerPair != null) {
            this.checkerPair.stopJob();
        }
    }

    /**
     * Card order is options, progress, advanced, and navigation relies on it. next from options
     * shows progress, next from progress shows advanced, and previous from progress shows options.
     * Changing the add order breaks every move.
     */
    @Override
    protected JPanel content() {
        this.content = new JPanel();
        this.layout = new CardLayout();
        this.content.setLayout(this.layout);
        this.content.add(this.options, "options");
        this.content.add(this.progress, "progress");
        this.content.add(this.advanced, "advanced");
        return this.content;
    }

    public void exit() {
        this.hideDialog();
    }

    /**
     * Once the fields are set to null, a late callback from either stopped job matches neither
     * field in jobFinished, so it sets no flag and cannot open the results card. The bar is reset
     * so the next run starts at zero, and previous goes from the progress card back to options.
     */
    public void cancel() {
        if (this.checker != null) {
            this.checker.removeJobProgressListener(this);
            this.checker.stopJob();
        }
        if (this.checkerPair != null) {
            this.checkerPair.stopJob();
        }
        this.checkerPair = null;
        this.checker = null;
        this.progress.setProgress(0);
        this.layout.previous(this.content);
    }

    /**
     * reads is -1 when the options card has "analyse all reads" ticked, otherwise the spinner
     * value. The move to the progress card happens first. Listeners are registered before each job
     * starts, so no progress or finish call is missed.
     */
    public void createAdvancedStats(final int reads) {
        this.layout.next(this.content);
        this.checkerFinished = false;
        this.checker = new RawDataReaderQualityChecker(this.fasta, true);
        this.checker.setMaxReadsToCheck(reads);
        this.checker.addJobProgressListener(this);
        // A null or empty pair path means a single file. The pair flag is then set true at once,
        // so the first job finishing is enough to complete the run.
        if (this.fastaPair != null && !this.fastaPair.isEmpty()) {
            this.checkerPairFinished = false;
            this.checkerPair = new RawDataReaderQualityChecker(this.fastaPair, true);
            this.checkerPair.setMaxReadsToCheck(reads);
            this.checkerPair.addJobProgressListener(this);
            final FrameWorkJob pairJob = new FrameWorkJob(this.checkerPair);
            pairJob.startJob();
        } else {
            this.checkerPairFinished = true;
        }
        final FrameWorkJob job = new FrameWorkJob(this.checker);
        job.startJob();
    }

    @Override
    public void jobFinished(final FrameWorkPlugin source) {
        if (source == this.checker) {
            this.checkerFinished = true;
        } else if (source == this.checkerPair) {
            this.checkerPairFinished = true;
        }
        if (this.checkerFinished && this.checkerPairFinished) {
            // Counts are written back only when one of them is still -1 (unknown) and the checker
            // read every sequence, so a run capped at, say, 500000 reads never stores partial
            // figures. Only the first file's numbers are used, and the medium length is cast to
            // int.
            if (this.read != null && (this.read.getReads() == -1L || this.read.getMinReadLength() == -1 || this.read.getMaxReadLength() == -1) && this.checker.testedAllSequences()) {
                this.read.setReads(this.checker.getSequences());
                this.read.setMediumReadLength((int) this.checker.getMediumLength());
                this.read.setMinReadLength(this.checker.getMinLength());
                this.read.setMaxReadLength(this.checker.getMaxLength());
            }
            this.advanced.init(this.checker, this.checkerPair);
            // Moves from the progress card to the advanced card.
            this.layout.next(this.content);
        }
    }

    @Override
    public void jobFailed(final FrameWorkPlugin source, final String error) {
    }

    @Override
    public void progressChanged(final FrameWorkPlugin source, final int progress) {
        if (source == this.checker) {
            this.progress.setProgress(progress);
        }
    }

    @Override
    protected Dimension getDialogSize() {
        return new Dimension(550, 550);
    }

    public PatientRawData getRawData() {
        return this.read;
    }

    /**
     * Null without raw data, as for the statistics of an alignment file.
     */
    public Patient getPatient() {
        return this.read != null ? this.read.getPatient() : null;
    }

}
