/*
 * A framework job that computes per-position coverage of one contig from an alignment file and
 * writes it as run-length regions. runJob chains four threads through three queues.
 * SequentialAlignmentReader fills in, SequentialReadCollector turns reads into reference-step
 * blocks on refStep, CoverageCollector merges equal-coverage positions into CoverageRegion objects
 * on out, and a CoverageWriter writes them. The job waits only on the writer, then interrupts the
 * other three threads and reports either success or the writer's exception.
 */
package genetics.apps.gnaty.coverage;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.gnaty.GNATYTools;
import genetics.apps.gnaty.caller.ReferenceStepContainer;
import genetics.apps.gnaty.common.SequentialAlignmentReader;
import genetics.apps.gnaty.common.SequentialReadCollector;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CoverageCalculator extends AbstractJob implements ProgressListener<SequentialReadCollector> {

    private SequentialAlignmentReader reader;
    private final String bam, contigName;
    private final Chromosome chromosome;
    private final int offset, referenceLength;
    private final String gene;
    private final String output;
    /**
     * Used only when output is null; set it through setWriter before runJob.
     */
    private Writer outputWriter = null;
    private int minQuality = 0;
    private static final int QUALITY_BUFFER = 200;
    private static final int OUTPUT_BUFFER = 2000;
    private CoverageCollector coverageCollector;

    /**
     * Leaves every input null and referenceLength at -1, and unlike the other constructor it does
     * not set valid.
     */
    public CoverageCalculator() {
        bam = null;
        offset = 0;
        chromosome = null;
        gene = null;
        referenceLength = -1;
        output = null;
        contigName = null;
    }

    public CoverageCalculator(String bam, String contigName, String output, Chromosome chromosome, int offset, int referenceLength, String gene) {
        this.bam = bam;
        this.chromosome = chromosome;
        this.offset = offset;
        this.gene = gene;
        this.output = output;
        this.contigName = contigName;

        this.referenceLength = referenceLength;

        valid = true;
    }

    @Override
    public boolean isAvailable(FrameWorkConfig config) {
        return true;
    }

    @Override
    public void runJob() {
        setProgress(1);
        BlockingQueue<AlignedRead[]> in = new ArrayBlockingQueue<>(GNATYTools.BAM_INPUT_BUFFER, false);
        BlockingQueue<ReferenceStepContainer[]> refStep = new ArrayBlockingQueue<>(QUALITY_BUFFER, false);
        BlockingQueue<CoverageRegion> out = new ArrayBlockingQueue<>(OUTPUT_BUFFER, false);

        try {
            reader = new SequentialAlignmentReader(bam, contigName, gene, offset, in, false, null);
            // Limits reading to the span from 0 to referenceLength.
            reader.setRegionLimitation(0, referenceLength);
            reader.setMinQuality(minQuality);
        } catch (IOException e) {
            Utils.logException(e);
            failed("Could not open file");
            return;
        }

        SequentialReadCollector readCollector;
        try {
            readCollector = new SequentialReadCollector(in, refStep, offset, 0, reader.getLength(), chromosome);
        } catch (IOException e) {
            Utils.logException(e);
            failed("Could not open file");
            return;
        }
        // Progress reported by the collector reaches this job through progressChanged.
        readCollector.setProgressListener(this);
        coverageCollector = new CoverageCollector(chromosome.getName(), refStep, out);
        CoverageWriter writer;
        try {
            if (output != null) {
                // The output name picks the format. A name ending in ".cov", in any case, gets the
                // binary writer, and deletions are counted in coverage. Any other name gets BED
                // text. With no output path the caller's outputWriter is used, and the BED writer
                // leaves it open.
                if (output.toLowerCase().endsWith(".cov")) {
                    writer = new CoverageGensearchWriter(out, new File(output), offset);
                    coverageCollector.setCountDeletions(true);
                } else {
                    writer = new CoverageBedWriter(out, new File(output));
                }
            } else {
                writer = new CoverageBedWriter(out, outputWriter);
            }
        } catch (IOException e) {
            Utils.logException(e);
            failed("Could not open ouput file");
            return;
        }

        // Each stage blocks on its own queue, so the threads can be started in any order.
        Thread collectorThread = new Thread(readCollector, "Read collector");
        collectorThread.start();
        Thread writerThread = new Thread(writer, "Coverage writer");
        writerThread.start();
        Thread coverageCollectorThread = new Thread(coverageCollector, "Coverage collector");
        coverageCollectorThread.start();
        Thread readerThread = new Thread(reader, "BAM reader");
        readerThread.start();

        try {
            // An interrupt during the wait is ignored, and the job goes on to stop the other
            // stages and report.
            writerThread.join();
        } catch (InterruptedException ex) {
        }

        // Once the writer is done, any upstream stage still blocked, for example on a full queue
        // after the writer quit on an IOException, is stopped by these interrupts.
        readerThread.interrupt();
        collectorThread.interrupt();
        coverageCollectorThread.interrupt();

        // The writer's exception message becomes the failure reason.
        if (writer.getException() != null) {
            failed(writer.getException().getMessage());
        } else {
            finished();
        }
    }

    @Override
    public String getName() {
        return "Coverage calculator";
    }

    @Override
    public String getContextName() {
        return "";
    }

    @Override
    public void jobFinished(SequentialReadCollector source) {
    }

    @Override
    public void jobFailed(SequentialReadCollector source, String error) {
    }

    @Override
    public void progressChanged(SequentialReadCollector source, int progress) {
        setProgress(progress);
    }

    public void setWriter(Writer outputWriter) {
        this.outputWriter = outputWriter;
    }

    /**
     * These getters read the collector's totals, so they need runJob to have created and run it;
     * before that coverageCollector is null.
     */
    public int getFastMedian() {
        return coverageCollector.getFastMedian();
    }

    public int getMode() {
        return coverageCollector.getMode();
    }

    public int getMaxCoverage() {
        return coverageCollector.getMaxCoverage();
    }

    public int getAverage() {
        return coverageCollector.getAverage();
    }

    /**
     * Must be set before runJob, which passes it to the reader.
     */
    public void setMinQuality(int minQuality) {
        this.minQuality = minQuality;
    }
}
