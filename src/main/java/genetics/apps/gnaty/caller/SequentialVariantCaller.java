/*
 * Calls variants on one alignment file against one reference sequence by running a pipeline of
 * five threads that are linked by bounded queues. The reader and the collector share the in queue,
 * the collector and the reference reader share refStep, the reference reader and the detector
 * share caller, and the detector and the writer share out. runJob first applies the options given
 * to setOptions, builds and configures every stage, then starts the threads and waits only for the
 * writer. stopJob sets an abort flag that runJob checks once the writer has ended. Progress
 * reported by the collector is forwarded through progressChanged.
 */
package genetics.apps.gnaty.caller;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.ConfigOption.Type;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.tasks.VariantScanner;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.gnaty.GNATYTools;
import genetics.apps.gnaty.common.QualityContainer;
import genetics.apps.gnaty.common.SequentialAlignmentReader;
import genetics.apps.gnaty.common.SequentialReadCollector;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.data.variants.writer.VariantsWriterFactory;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * This job starts multiple threads to call variants on the given
 * sequencing alignment against its reference.
 *
 */
public class SequentialVariantCaller extends AbstractJob implements VariantScanner, ProgressListener<SequentialReadCollector> {

    /**
     * Capacities of the ArrayBlockingQueues created in runJob, which limit how far each stage can
     * run ahead of the next one.
     */
    private static final int OUTPUT_BUFFER = 10000;
    private static final int CALLER_BUFFER = 500;
    private static final int REFERENCE_BUFFER = 600;
    /**
     * Set once by the constructors. The no-argument constructor leaves all of them null.
     */
    private final String reference, referenceName, bam;
    /**
     * Path of the variant file. It is null when getOutputFile failed or none was given, and it is
     * reset to "" after an abort. getResultFile returns it.
     */
    private String output;
    /**
     * Alignment-side offset. runJob sets it to 0 after moving its value to the reference side.
     */
    private int offset;
    private final Chromosome chromosome;
    private final String gene;
    private List<ConfigOption> options;
    private int variantsCount = 0;
    /**
     * Default filter values. parseOptions overwrites them, and getOptions offers them as defaults.
     * minFrequency 0.2 is shown as 20%, and maxSkipped 1.0 means 100% of bases may be skipped.
     */
    private double minFrequency = 20.0 / 100.0;
    private int minCoverage = 10;
    private int minAllele = 4;
    private int margin = 0;
    private int maxMonomerLength = 0;
    private int minAlignmentQuality = 0;
    private int minBaseQuality = 0;
    private double maxSkipped = 1.0;
    private boolean filterOnRoi = false;
    private double minBayes = 0.0;
    private double minFisher = 0;
    private boolean oneVariantOnly = false;
    private boolean varscan2Emulation = false;
    private boolean removeBadReads = false;
    private boolean reduceOverlapping = false;
    private boolean ignoreClones = false;
    private boolean methylationMode = false;
    /**
     * Passed to the reader in runJob. They stay -1 unless setRegionLimitation is called first.
     */
    private int regionStart = -1;
    private int regionStop = -1;
    private SequentialAlignmentReader reader;
    private Thread readerThread;
    /**
     * Volatile because stopJob runs on a different thread from runJob, which reads the flag after
     * the writer thread has ended.
     */
    private volatile boolean aborted = false;
    /**
     * Either supplied through setOutputWriter or created from output in runJob.
     */
    private VariantsWriter variantsFile = null;
    /**
     * Never null: the constructors turn a null argument into "", and runJob clears it when ROI
     * filtering is off.
     */
    private String roiRestriction = "";
    private SequencingType dataType = SequencingType.UNKOWN;
    private RegionGroup<Region> regions;

    /**
     * Builds an instance with no alignment and all paths null. Unless a writer is set through
     * setOutputWriter, runJob fails at its first check.
     */
    public SequentialVariantCaller() {
        reference = null;
        bam = null;
        output = null;
        offset = 0;
        chromosome = null;
        gene = null;
        referenceName = null;
        regions = null;
    }

    /**
     * Stores the inputs as given and sets the inherited valid flag. A null ROI restriction is
     * stored as "".
     */
    public SequentialVariantCaller(
        final String reference,
        final String referenceName,
        final String bam,
        final String output,
        final Chromosome chromosome,
        final int offset,
        final String gene,
        final RegionGroup<Region> regions,
        final String roiRestrictions) {
        this.reference = reference;
        this.referenceName = referenceName;
        this.bam = bam;
        this.output = output;
        this.chromosome = chromosome;
        this.offset = offset;
        this.gene = gene;
        this.roiRestriction = (roiRestrictions == null) ? "" : roiRestrictions;
        this.regions = regions;
        valid = true;
    }

    /**
     * Reads every input from the alignment. The output path comes from getOutputFile, which can
     * yield null.
     */
    public SequentialVariantCaller(ReferenceAlignment alignment, RegionGroup<Region> regions, String roiRestrictions) {
        this(
         alignment.getReference(),
            alignment.getReferenceChromosomeName(),
            alignment.getRawAlignment().getAlignmentFile(),
            getOutputFile(alignment),
            alignment.getReferenceChromosome(),
            alignment.getReferenceOffset(),
            alignment.getReferenceGene(),
            regions,
            roiRestrictions
        );
    }

    /**
     * Builds the path as data folder + BAM file name + "_chr" + chromosome name + ".var". For
     * example, /data/s1.bam on chromosome 7 with no patient gives /data/s1.bam_chr7.var. Returns
     * null when no unique name can be found.
     */
    private static String getOutputFile(ReferenceAlignment alignment) {
        RawDataAlignment rawAlignment = alignment.getRawAlignment();
        File bam = new File(rawAlignment.getAlignmentFile());
        String fileName = bam.getName() + "_chr" + alignment.getReferenceChromosomeName();

        String dataFolder = null;
        // When the raw data or its patient is missing, the BAM's own folder is used with a
        // separator appended. A patient data folder is concatenated as is, with no separator
        // added.
        if (rawAlignment.getRawData() == null || rawAlignment.getRawData().getPatient() == null) {
            dataFolder = bam.getAbsoluteFile().getParent() + File.separator;
        } else {
            dataFolder = rawAlignment.getRawData().getPatient().getDataFolder();
        }
        String fileBase = dataFolder + fileName;
        String file = fileBase + ".var";
        // Same file mapped twice?
        if (!alignment.getVariants().equals(file) && new File(file).exists()) {
            try {
                file = FileTools.findUniqueFile(Arrays.asList(dataFolder, bam.getParent()), fileName, ".var");
            } catch (IOException ex) {
                Utils.logException(ex);
                return null;
            }
        }
        return file;

    }

    /**
     * Opens the reference only to read the length of the selected sequence, then closes it again.
     */
    private int getReferenceLength() throws IOException {
        FastaRandomAccess randomReference = new FastaRandomAccess(0);
        randomReference.setup(reference, referenceName, gene);
        int referenceLength = randomReference.getLength();
        randomReference.close();
        return referenceLength;
    }

    @Override
    public void runJob() {
        // Must come first so that every field read below reflects the options set through
        // setOptions.
        parseOptions();
        // Validate output
        if (output == null && variantsFile == null) {
            failed("Could not access output file");
            return;
        }
        // Initialize buffers
        int readBuffer = GNATYTools.BAM_INPUT_BUFFER;
        // One queue per link between two stages. Their capacities bound memory use while the
        // stages run at different speeds.
        BlockingQueue<AlignedRead[]> in = new ArrayBlockingQueue<>(readBuffer, false);
        BlockingQueue<ReferenceStepContainer[]> refStep = new ArrayBlockingQueue<>(REFERENCE_BUFFER, false);
        BlockingQueue<QualityContainer> caller = new ArrayBlockingQueue<>(CALLER_BUFFER, false);
        BlockingQueue<VariantGensearch> out = new ArrayBlockingQueue<>(OUTPUT_BUFFER, false);
        /*
		Intialize so that they are visible for the rest of the analysis
         */
        SequentialReadCollector collector = null;
        SequentialVariantDetector scanner;
        SequentialVariantReference referenceReader;
        /*
		Create the 'consumer' objects to collect the alignment data
		As well as the reference, using given offsets
         */
        Utils.info("Call variants on " + bam + " with " + reference);
        // With ROI filtering off, regions and restriction are dropped. With it on but no regions
        // given, an empty group stands in so that the stages always receive a non-null group.
        if (!filterOnRoi) {
            regions = null;
            roiRestriction = "";
        } else if (regions == null) {
            regions = new RegionGroup<>(-1, -1);
        }
        try {
            // Each stage constructor that fails logs the error, marks the job failed and returns
            // before any thread has started.
            reader = new SequentialAlignmentReader(bam, referenceName, gene, offset, in, varscan2Emulation, regions);
        } catch (IOException ex) {
            Utils.logException(ex);
            failed("Alignment error");
            return;
        }
        reader.setMaxSkipped(maxSkipped);
        reader.setMinQuality(minAlignmentQuality);
        reader.setRegionLimitation(regionStart, regionStop);
        reader.setRemoveBadReads(removeBadReads);
        reader.setReduceOverlappingReads(reduceOverlapping);
        reader.setIgnoreClones(ignoreClones);
        try {
            scanner = new SequentialVariantDetector(out, caller, regions, reference, chromosome, referenceName, gene);
        } catch (IOException ex) {
            Utils.logException(ex);
            failed("Reference error");
            return;
        }
        try {
            referenceReader = new SequentialVariantReference(refStep, caller, reference, referenceName, gene);
        } catch (IOException ex) {
            Utils.logException(ex);
            appendLog(ex.getMessage());
            failed("Reference not found");
            return;
        }
        // Length reported by the reader, which is compared below with the reference length.
        int bamLength = reader.getLength();
        // Apply the offset to the reference instead when the alignment
        // covers more than half of the reference
        int referenceLength = 0;
        try {
            referenceLength = getReferenceLength();
        } catch (IOException ex) {
            Utils.logException(ex);
            failed("Reference not found");
            return;
        }
        // Integer division: with a reference of length 5001 the limit is 2500. A bamLength of 3000
        // moves the offset to referenceOffset and zeroes offset, while a bamLength of 2000 leaves
        // offset on the alignment side and referenceOffset at 0.
        int referenceOffset = 0;
        if (bamLength > (referenceLength / 2)) {
            referenceOffset = offset;
            offset = 0;
        }
        // The detector and the collector receive both offsets. The reference reader receives only
        // the reference offset.
        scanner.setReferenceOffset(referenceOffset);
        scanner.setOffset(offset);
        scanner.setVarscan2Emulation(varscan2Emulation);
        referenceReader.setReferenceOffset(referenceOffset);
        /*
		Create the collector that combines the reads with the reference steps
         */
        try {
            // Registering this job as listener routes the collector's progress into setProgress
            // through progressChanged.
            collector = new SequentialReadCollector(in, refStep, offset, referenceOffset, bamLength, chromosome);
            collector.setProgressListener(this);
        } catch (IOException ex) {
            Utils.logException(ex);
            failed("Reference not found");
            return;
        }
        // Create output file if not given
        if (variantsFile == null) {
            // Runs only when no writer was supplied. It passes the chromosome's species and
            // version, the serialized options and a one-element array holding an empty string.
            try {
                variantsFile = VariantsWriterFactory.createWriter(new File(output), chromosome.getSpecies(), chromosome.getVersion(), ConfigOption.parseOptions(options), new String[]{""});
            } catch (IOException ex) {
                Utils.logException(ex);
                failed("Output file not found");
                return;
            }
        }
        /*
		Setup the work flow and properties of the objects
         */
        collector.setTrim(margin);
        // All settings are applied before any thread starts, so no stage sees a change while it is
        // running.
        collector.setMinCoverage(minCoverage);
        collector.setMinQuality(minBaseQuality);
        collector.setVarscan2Emulation(varscan2Emulation);
        scanner.setMinCoverage(minCoverage);
        scanner.setMinFrequency(minFrequency);
        scanner.setMaxMonomerLength(maxMonomerLength);
        scanner.setMinAlleles(minAllele);
        scanner.setMinBayes(minBayes);
        scanner.setMinFisher(minFisher);
        scanner.setOneVariantPerPosition(oneVariantOnly);

        scanner.setMethylationMode(methylationMode);

        // The last argument is true whenever an output path exists, even if an external writer was
        // also set.
        SequentialVariantWriter writer = new SequentialVariantWriter(variantsFile, out, output != null);

        /*
		Start all consumer and producers
         */
        readerThread = new Thread(reader, "Variant scan reader");
        readerThread.start();
        Thread collectorThread = new Thread(collector, "Variant read collector");
        collectorThread.start();
        Thread referenceThread = new Thread(referenceReader, "Variant reference reader");
        referenceThread.start();
        Thread scannerThread = new Thread(scanner, "Variant scanner");
        scannerThread.start();
        Thread writerThread = new Thread(writer, "Variant scan writer");
        writerThread.start();
        // Wait till the writer thread completes
        try {
            // If this thread is interrupted while waiting, the exception is logged and shutdown
            // continues anyway.
            writerThread.join();
        } catch (InterruptedException ex) {
            Utils.logException(ex);
        }
        // Stop the threads if they are still running
        readerThread.interrupt();
        // Interrupts the other stages so that none stays blocked on a queue after the writer has
        // finished.
        collectorThread.interrupt();
        scannerThread.interrupt();
        referenceThread.interrupt();
        // Read only after the writer has ended, so the count is final.
        variantsCount = writer.getVariantsCount();
        // On abort the partial file at output is deleted, output becomes "" and the count becomes
        // 0.
        if (aborted) {
            if (output != null) {
                FileTools.deleteFile(new File(output));
            }
            output = "";
            variantsCount = 0;
        }
        appendLog("Found " + variantsCount + " variants");
        // Called on both the normal and the aborted path.
        finished();
    }

    @Override
    public boolean isAvailable(FrameWorkConfig config) {
        return true;
    }

    @Override
    public String getResultFile() {
        return output;
    }

    @Override
    public List<ConfigOption> getOptions(SequencingType type, boolean advanced, boolean roi) {
        // Each entry pairs a label and a flag with the field's current value as its default.
        // parseOptions later reads the values back by matching the same flags.
        List<ConfigOption> options = new ArrayList<>();
        options.add(new ConfigOption("Minimum frequency (%)", "-freq", Type.PERCENTAGE, minFrequency));
        options.add(new ConfigOption("Minimum coverage", "-cov", Type.INTEGER, minCoverage));
        options.add(new ConfigOption("Minimum allele occurence", "-allel", Type.INTEGER, minAllele));
        options.add(new ConfigOption("Ignore X bases from read borders", "-trim", Type.INTEGER, margin, !advanced));
        options.add(new ConfigOption("Maximum homopolymer length", "-ml", Type.INTEGER, maxMonomerLength, false));

        /*
		Advanced options
         */
        options.add(new ConfigOption("Minimum alignment quality (phred)", "-qual", Type.INTEGER, minAlignmentQuality));
        options.add(new ConfigOption("Minimum base quality (phred)", "-qbase", Type.INTEGER, minBaseQuality, !advanced));
        options.add(new ConfigOption("Maximum amount of skipped bases (%)", "-sb", Type.PERCENTAGE, maxSkipped, !advanced));
        options.add(new ConfigOption("Remove anomalous reads-pairs", "-rar", Type.BOOLEAN, removeBadReads, true));
        options.add(new ConfigOption("Reduce overlapping reads quality", "-rx", Type.BOOLEAN, reduceOverlapping, true));
        options.add(new ConfigOption("Ignore duplicate reads", "-dup", Type.BOOLEAN, ignoreClones, advanced));
        // The ROI option is offered only when the caller asks for it.
        if (roi) {
            options.add(new ConfigOption("Filter with Regions of interests", "-roi", Type.BOOLEAN, filterOnRoi));
        }
        options.add(new ConfigOption("Maximum artifact probability", "-prob", Type.DOUBLE, minFisher, !advanced));
        options.add(new ConfigOption("One variant per position", "-one", Type.BOOLEAN, oneVariantOnly, true));

        /*
		Quality reimplementations and emulations
         */
        options.add(new ConfigOption("Varscan 2 emulation", "-vs2", Type.BOOLEAN, varscan2Emulation, true));

        /*
		Methylation mode
         */
        if (type == SequencingType.DNA_Meth) {
            // Offered only for methylation data, with a default of true.
            options.add(new ConfigOption("CpG methylation mode", "-cpg", Type.BOOLEAN, true));
        }

        // Annotation
        options.add(new ConfigOption("Annotate variants (slow)", "-ann", Type.BOOLEAN, false, !advanced));

        return options;
    }

    private void parseOptions() {
        // With no options set, the field defaults stay in effect.
        if (options == null) {
            return;
        }
        // Flags are matched exactly, and unknown flags are skipped. A later duplicate flag
        // overwrites an earlier one. Each value is cast to its boxed type and unboxed, so a value
        // of another type throws ClassCastException and a null value throws NullPointerException.
        for (ConfigOption option : options) {
            if (option.getOption().equals("-cov")) {
                minCoverage = (Integer) option.getValue();
            } else if (option.getOption().equals("-allel")) {
                minAllele = (Integer) option.getValue();
            } else if (option.getOption().equals("-freq")) {
                minFrequency = (Double) option.getValue();
            } else if (option.getOption().equals("-qual")) {
                minAlignmentQuality = (Integer) option.getValue();
            } else if (option.getOption().equals("-qbase")) {
                minBaseQuality = (Integer) option.getValue();
            } else if (option.getOption().equals("-trim")) {
                margin = (Integer) option.getValue();
            } else if (option.getOption().equals("-roi")) {
                filterOnRoi = (Boolean) option.getValue();
            } else if (option.getOption().equals("-ml")) {
                maxMonomerLength = (Integer) option.getValue();
            } else if (option.getOption().equals("-sb")) {
                maxSkipped = (Double) option.getValue();
            } else if (option.getOption().equals("-bayes")) {
                minBayes = (Double) option.getValue();
            } else if (option.getOption().equals("-prob")) {
                minFisher = (Double) option.getValue();
            } else if (option.getOption().equals("-one")) {
                oneVariantOnly = (Boolean) option.getValue();
            } else if (option.getOption().equals("-vs2")) {
                varscan2Emulation = (Boolean) option.getValue();
            } else if (option.getOption().equals("-rar")) {
                removeBadReads = (Boolean) option.getValue();
            } else if (option.getOption().equals("-rx")) {
                reduceOverlapping = (Boolean) option.getValue();
            } else if (option.getOption().equals("-dup")) {
                ignoreClones = (Boolean) option.getValue();
            } else if (option.getOption().equals("-cpg")) {
                methylationMode = (Boolean) option.getValue();
            }
        }
    }

    @Override
    public void setOptions(List<ConfigOption> options) {
        // The list is stored as given. runJob and getOptionsString read it.
        this.options = options;
    }

    @Override
    public int getVariantsCount() {
        return variantsCount;
    }

    @Override
    public String getName() {
        return "Variant scanner";
    }

    @Override
    public String getOptionsString() {
        return ConfigOption.parseOptions(options);
    }

    @Override
    public void pauseJob() {
        // Pause and resume act only on the reader that runJob created.
        reader.pause();
    }

    @Override
    public void resumeJob() {
        reader.resume();
    }

    @Override
    public void stopJob() {
        // Sets the flag runJob checks after the writer ends, then aborts and interrupts the
        // reader. runJob interrupts the remaining stages itself.
        aborted = true;
        if (reader != null) {
            reader.abort();
            if (readerThread != null) {
                readerThread.interrupt();
            }
        }
    }

    /**
     * Of the collector's callbacks only progress is used. Finishing and failure are not acted on
     * here.
     */
    @Override
    public void jobFinished(SequentialReadCollector source) {
        /*
		ignore
         */
    }

    @Override
    public void jobFailed(SequentialReadCollector source, String reason) {
        /*
		ignore
         */
    }

    @Override
    public void progressChanged(SequentialReadCollector source, int progress) {
        setProgress(progress);
    }

    public void setOutputWriter(VariantsWriter writer) {
        // Takes effect only if called before runJob, which then skips creating its own file.
        this.variantsFile = writer;
    }

    public void setRegionLimitation(int startPosition, int stopPosition) {
        // Stored and passed to the reader when runJob configures it.
        this.regionStart = startPosition;
        this.regionStop = stopPosition;
    }

    @Override
    public void setSequencingType(SequencingType type) {
        this.dataType = type;
    }

    @Override
    public String getRoIRestrictions() {
        // Returns "" after runJob when ROI filtering is off.
        return roiRestriction;
    }

    @Override
    public String getContextName() {
        return "";
    }

}
