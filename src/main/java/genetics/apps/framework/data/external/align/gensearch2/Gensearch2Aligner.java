/*
 * Aligns one patient's raw reads, from a single file or a read pair, against one or more
 * references and writes the result to a BAM file. runJob drives the whole job: it parses options
 * and prepares a writer, then a reader that fills a bounded input queue, a local worker node and
 * any remote or cloud nodes that drain it, and the output queue that feeds the writer thread.
 * Options set through setOptions are read once in runJob, and the reference list set through
 * setReferences is shared by the index, naming, remote setup and save steps. The job is stopped,
 * paused and resumed through the shared stop flag, the reader and the synchronized worker node
 * list. After the writer finishes, the per-reference aligned counts are stored through
 * saveAlignments, or the output is deleted when nothing aligned.
 */
package genetics.apps.framework.data.external.align.gensearch2;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.index.CustomIndexNoHash;
import genetics.apps.framework.data.external.align.gensearch2.index.IndexGenerator;
import genetics.apps.framework.data.external.align.gensearch2.index.IndexReader;
import genetics.apps.framework.data.external.align.gensearch2.index.ReferenceIndex;
import genetics.apps.framework.data.external.align.gensearch2.nodes.WorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.local.LocalWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalGenericWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi.LocalDIRMIWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.popjava.LocalPOPJavaWorker;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.LocalRMIWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.workers.RawWriterWorker;
import genetics.apps.framework.data.external.align.gensearch2.workers.ReaderWorker;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.cloud.CloudManager;
import genetics.lib.resources.cloud.CloudManagerAmazon;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.resources.network.GensearchNGSAccessPoint;
import genetics.lib.resources.network.RemoteGensearchListener;
import genetics.lib.resources.network.RemoteGensearchNGS;
import genetics.lib.tools.Config;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * External aligner bundled with the framework
 *
 */
public class Gensearch2Aligner extends AbstractAligner implements Aligner, ProgressListener<ReaderWorker>,
        RemoteGensearchListener {

    /**
     * Increase skip percentage for spliced alignments
     */
    public static final int SPLICED_SKIP_MULTIPLIER = 8;
    /**
     * Maximum number of sequences to try a full alignment on
     */
    private static final int FULLMODE_SEQUENCE_MAX = 100000;
    public static final String NAME = "GensearchNGS";
    /**
     * Number of input buffers to queue
     */
    private static final int INPUT_SIZE = 50;
    /**
     * Number of output buffers to queue
     */
    private static final int OUTPUT_SIZE = 150;

    /**
     * Bounded at INPUT_SIZE buffers, so the reader blocks once the worker nodes fall 50 batches
     * behind, which limits the reads held in memory.
     */
    private final BlockingQueue<Record[]> inputQueue = new ArrayBlockingQueue<Record[]>(INPUT_SIZE, false);
    /**
     * Shared by the local node and all remote nodes as their sink; the writer thread drains it,
     * and runJob also pushes empty arrays into it to signal the end.
     */
    private final BlockingQueue<Alignment[]> outputQueue = new ArrayBlockingQueue<Alignment[]>(OUTPUT_SIZE, false);

    /**
     * Null until setAlignmentFile or runJob's getOutputFile assigns it; abort deletes this file
     * and its index.
     */
    private File output = null;
    private final File firstRawFile;
    private final File secondRawFile;
    private List<FrameWorkReference> references;
    /**
     * Filled at the start of runJob and used by getOutputFile to build the output name, so it must
     * be set before that call.
     */
    private String[] alignmentNames;

    private PatientRawData entry;

    private List<ConfigOption> options;

    /**
     * Default thread count for the local node; the full constructor replaces it with the caller's
     * value.
     */
    private int threads = Runtime.getRuntime().availableProcessors();
    private int maxIndelSize = 2;
    private double errorMargin = 0.04;
    /**
     * -1 means all reads; runJob replaces it with the entry's read count when that count is known.
     */
    private long maxAlign = -1;
    /**
     * Passed to AlignerOptions; runJob multiplies it by SPLICED_SKIP_MULTIPLIER for spliced RNA
     * jobs, so 0.05 becomes 0.4.
     */
    private double borderSkipPercentage = 0.05;
    private final double precision = 1.0;

    /**
     * These flags keep their defaults unless parseOptions finds the matching option switch.
     */
    private boolean useGrid = false, fullSearch = false, improved = false, moreIndels = false;
    private boolean removeBadReads = false, saveUnaligned = false, isRNA = false;
    private final boolean replaceN = true;
    private boolean alignRemoteOnly = false, spliceAlingment = false;
    private int cloudInstances = 0;
    private CloudManagerAmazon.MachineType cloudInstanceType = CloudManagerAmazon.MachineType.Tiny;

    private Thread writerThread;
    private Thread readerThread;

    /**
     * Holds the local node and each remote node whose setup succeeded; every iteration over it is
     * wrapped in synchronized, because the wrapper does not lock iteration itself.
     */
    private final List<WorkerNode> workerNodes = Collections.synchronizedList(new ArrayList<WorkerNode>());

    private ReaderWorker reader;
    private RawWriterWorker writer;
    /**
     * Set once the writer has joined; remote setup tasks still running check it and stop their
     * node instead of starting it.
     */
    private boolean finished = false;

    private final GensearchLighthouse lighthouse;
    private final CloudManager cloud;
    private final FrameWorkController controller;

    /**
     * Runs the startRemote setup tasks so slow remote setups don't hold up runJob; shut down with
     * shutdownNow once the job is finished.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Stays -1 unless the job reaches the point where it measures alignment time, so
     * getPureAlignmentTime reports -1 for jobs that stop earlier.
     */
    private long alignmentTime = -1;
    private long startTime;

    /**
     * Empty constructor for option querying
     */
    public Gensearch2Aligner() {
        // Yields an instance without controller, files, lighthouse or cloud; getOptions treats the
        // missing controller as permission to offer the grid, remote and cloud options.
        this(null);
    }

    public Gensearch2Aligner(FrameWorkController controller) {
        // No patient is passed up, so an instance built here can list options but has no raw files
        // or entry for runJob.
        super(null);
        this.controller = controller;
        this.firstRawFile = null;
        this.secondRawFile = null;
        this.lighthouse = null;
        this.cloud = null;
    }

    public Gensearch2Aligner(GensearchLighthouse lighthouse, CloudManager cloud, File firstRawFile,
            File secondRawFile, PatientRawData entry, int threads) {
        // entry must be non-null, since its patient is read before any field is assigned; with no
        // controller, getOptions offers every option.
        super(entry.getPatient());
        this.firstRawFile = firstRawFile;
        this.secondRawFile = secondRawFile;
        this.threads = threads;
        this.entry = entry;
        this.lighthouse = lighthouse;
        this.cloud = cloud;
        this.controller = null;
    }

    @Override
    public boolean isAvailable(FrameWorkConfig config) {
        return true;
    }

    @Override
    public String getAlignmentFile() {
        // Throws if called before setAlignmentFile or runJob has assigned output.
        return output.getAbsolutePath();

    }

    public void setAlignmentFile(File output) {
        this.output = output;
    }

    /**
     * Maps job size to a value from 0.0 to 1.0 in steps of 0.01; -1 for any argument means unknown
     * and is treated as the largest possible value.
     */
    public static double getComplexity(long referenceLength, int sequences, int averageLength) {
        // set max complexity and convert inf to usable number
        if (referenceLength == -1) {
            referenceLength = Long.MAX_VALUE;
        }
        if (sequences == -1) {
            sequences = Integer.MAX_VALUE;
        }
        if (averageLength == -1) {
            averageLength = Integer.MAX_VALUE;
        }

        // scale number
        double sequenceComplexity = sequences * (averageLength / 100.0);
        sequenceComplexity /= 200000;
        // Integer division, so any reference shorter than 1,000,000 bases becomes 0 and the result
        // is 0.0 whatever the reads are.
        referenceLength /= 1000000;

        // Clamped before dividing; for example 3,000,000,000 bases with 1,000,000 reads of length
        // 100 gives 5 × 3000 = 15000, capped to 100, which returns 1.0.
        return Math.min(100, Math.max(0, (int) (sequenceComplexity * referenceLength))) / 100.0;
    }

    @Override
    public List<ConfigOption> getOptions(boolean advanced, long referenceLength, int sequences, int averageLength,
            SequencingType type, boolean updated) {
        // These defaults, not the field initialisers, apply when no options were set, because
        // parseOptions falls back to this list.
        double errorRate = 0.06;
        int indelLength = 12;

        ArrayList<ConfigOption> options = new ArrayList<ConfigOption>();
        options.add(new ConfigOption("Allowed error rate (%)", "-e", ConfigOption.Type.PERCENTAGE, errorRate));
        options.add(new ConfigOption("Maximum indel length", "-l", ConfigOption.Type.INTEGER, indelLength));
        options.add(new ConfigOption("Sequences to align (-1 = all)", "-n", ConfigOption.Type.INTEGER, (int) maxAlign,
                !advanced));
        // Full search defaults to on only for a known read count from 0 to 100,000 and a reference
        // under 1,000,000 bases; the unknown value -1 turns it off.
        options.add(new ConfigOption("Try out all possibile alignments", "-f", ConfigOption.Type.BOOLEAN,
                (sequences >= 0 && sequences <= FULLMODE_SEQUENCE_MAX && referenceLength < 1000000), true));

        options.add(new ConfigOption("Tolerate more/longer indels", "-ti", ConfigOption.Type.BOOLEAN, moreIndels));
        options.add(new ConfigOption("Remove bad reads", "-rb", ConfigOption.Type.BOOLEAN, false, true));
        options.add(new ConfigOption("Use improved algorithm (20% slower)", "-i", ConfigOption.Type.BOOLEAN, improved,
                !advanced));
        options.add(new ConfigOption("Save unaligned sequences", "-u", ConfigOption.Type.BOOLEAN, saveUnaligned, false));
        options.add(new ConfigOption("Experimental splice alignment (RNA)", "-sa", ConfigOption.Type.BOOLEAN, false,
                (type != SequencingType.RNA && type != SequencingType.UNKOWN)));

        // The grid switch is offered when there is no controller or the controller's config
        // enables the dynamic grid.
        if (controller == null || controller.getConfig().useDynamicGrid()) {
            options.add(new ConfigOption("Use grid alignment", "-g", ConfigOption.Type.BOOLEAN, useGrid));
        }

        if (controller == null || controller.getConfig().useDynamicGrid()
                || controller.getCloudManager().isCloudConfigured()) {
            options.add(new ConfigOption("Remote alignment only", "-ro", ConfigOption.Type.BOOLEAN, alignRemoteOnly));
        }

        // Cloud options appear only when the caller passes updated=true and either no controller
        // exists or its cloud manager reports a configured cloud.
        if (updated && (controller == null || controller.getCloudManager().isCloudConfigured())) {
            options.add(new ConfigOption("Cloud instances", "-cc", ConfigOption.Type.INTEGER, 0, !advanced));
            options.add(new ConfigOption("Cloud instance type", "-ct", ConfigOption.Type.ENUM,
                    CloudManagerAmazon.MachineType.Tiny, !advanced));

        }

        return options;
    }

    @Override
    public void setOptions(List<ConfigOption> options) {
        this.options = options;
    }

    /**
     * Copies each option's value into the matching field by its switch string; values are cast
     * directly, so each must have the type its switch implies.
     */
    private void parseOptions() {
        if (options == null) {
            // Falls back to the non-advanced defaults with every size unknown, which leaves full
            // search off.
            options = getOptions(false, -1, -1, -1, SequencingType.UNKOWN, false);
        }
        for (ConfigOption option : options) {
            Utils.info(option.toString());
            // -e and -l form their own chain apart from the one below, so a single option is
            // checked against both chains.
            if (option.getOption().equals("-e")) {
                errorMargin = (Double) option.getValue();
            } else if (option.getOption().equals("-l")) {
                maxIndelSize = (Integer) option.getValue();
            }

            if (option.getOption().equals("-n")) {
                maxAlign = (Integer) option.getValue();
            } else if (option.getOption().equals("-g")) {
                useGrid = (Boolean) option.getValue();
            } else if (option.getOption().equals("-f")) {
                fullSearch = (Boolean) option.getValue();
            } else if (option.getOption().equals("-i")) {
                improved = (Boolean) option.getValue();
            } else if (option.getOption().equals("-ti")) {
                moreIndels = (Boolean) option.getValue();
            } else if (option.getOption().equals("-rb")) {
                removeBadReads = (Boolean) option.getValue();
            } else if (option.getOption().equals("-u")) {
                saveUnaligned = (Boolean) option.getValue();
            } else if (option.getOption().equals("-sa")) {
                spliceAlingment = (Boolean) option.getValue();
            } else if (option.getOption().equals("-ro")) {
                alignRemoteOnly = (Boolean) option.getValue();
            } else if (option.getOption().equals("-cc")) {
                cloudInstances = (Integer) option.getValue();
            } else if (option.getOption().equals("-ct")) {
                // Accepts either the enum constant or its name as a string; a string matching no
                // constant leaves the Tiny default.
                if (option.getValue().getClass().isEnum()) {
                    cloudInstanceType = (CloudManagerAmazon.MachineType) option.getValue();
                } else {
                    for (CloudManagerAmazon.MachineType type : CloudManagerAmazon.MachineType.values()) {
                        if (type.name().equals(option.getValue())) {
                            cloudInstanceType = type;
                        }
                    }

                }
            }

        }
    }

    @Override
    public boolean isPairedEndCompatible() {
        return true;
    }

    @Override
    public boolean supportsMultipleReference() {
        return true;
    }

    @Override
    public void setReferences(List<FrameWorkReference> references) {
        this.references = references;
    }

    /**
     * Builds one display name per reference, in list order, by falling back from gene, to
     * chromosome, to species, to the file name.
     */
    private String[] getAlignmentNames() {

        String[] names = new String[references.size()];
        for (int i = 0; i < names.length; i++) {
            FrameWorkReference reference = references.get(i);
            String alignmentName = reference.getGene();
            if (alignmentName == null || alignmentName.isEmpty()) {
                alignmentName = reference.getChromosomeName();

                if (alignmentName != null && !alignmentName.isEmpty()) {
                    // Example: chromosome "7" becomes "chr7", while "chrX" stays as it is.
                    if (!alignmentName.startsWith("chr")) {
                        alignmentName = "chr" + alignmentName;
                    }
                } else {
                    alignmentName = reference.getSpecies();

                    if (alignmentName == null || alignmentName.isEmpty()) {
                        alignmentName = new File(reference.getAbsoluteFile()).getName();
                    }
                }
            }
            names[i] = alignmentName;
        }
        return names;
    }

    /**
     * Opens each reference as FASTA only to read its length, in list order, for the writer's
     * header data.
     */
    private int[] getReferenceLengths() throws IOException {
        int[] lengths = new int[references.size()];
        for (int i = 0; i < lengths.length; i++) {
            // TODO support other references types
            FastaRandomAccess reference = new FastaRandomAccess(0);
            reference.setup(references.get(i).getAbsoluteFile(), references.get(i).getChromosomeName(), references
                    .get(i).getGene());
            lengths[i] = reference.getLength();
            reference.close();
        }
        return lengths;
    }

    /**
     * Reuses an output already set by setAlignmentFile; otherwise derives the name from
     * alignmentNames, which runJob must fill first.
     */
    private File getOutputFile() throws IOException {
        if (output == null) {
            String name = "";
            if (alignmentNames.length == 1) {
                name = alignmentNames[0];
            } else {
                // aligning many references
                for (String temp : alignmentNames) {
                    name += temp;
                }
                // Several references are joined and reduced to their string hash so the file name
                // stays short; the same set in the same order always yields the same name.
                name = name.hashCode() + "";
            }

            // The path is the first raw file's path plus "." and the name, passed with the ".bam"
            // suffix to findUniqueFile.
            output = new File(FileTools.findUniqueFile(firstRawFile.getAbsolutePath() + "." + name, ".bam"));
        }
        return output;
    }

    /**
     * Load all references that should be aligned
     *
     * @return
     */
    private byte[][] loadReferences() {
        long start = System.currentTimeMillis();
        byte[][] reference = new byte[references.size()][];
        // Loading stops at the first failure, because the array is set to null, and the loop
        // condition then exits.
        for (int i = 0; i < references.size() && reference != null; i++) {
            FrameWorkReference ref = references.get(i);
            try {
                // TODO support other reference types
                reference[i] = getReference(ref);
            } catch (OutOfMemoryError e) {
                Utils.warning("Out of memory exception while loading reference");
                // Only this path and the generic exception path call failed here; a null buffer
                // aborts silently and runJob reports the failure.
                failed("Out of memory");
                reference = null;
            } catch (Exception e) {
                appendLog("There was a error while loading the reference");
                failed("loading reference");
                Utils.logException(e);
                reference = null;
            }
            // Checked only while the array still exists, since a catch above may just have set it
            // to null.
            if (reference != null) {
                if (reference[i] == null) {
                    // abort
                    reference = null;
                }
            }
        }
        appendLog("Time needed to load references " + (System.currentTimeMillis() - start) / 1000 + " s");
        // Null if any reference failed; otherwise one complete base buffer per reference, in list
        // order.
        return reference;
    }

    /**
     * Loads whole reference and returns as reference buffer
     *
     * @param reference
     * @return
     * @throws Exception
     */
    public static byte[] getReference(FrameWorkReference reference) throws Exception {
        String referenceFile = reference.getAbsoluteFile();

        FastaSequential seq = null;
        byte[] refBuffer = null;
        try {
            seq = new FastaSequential(referenceFile, reference.getChromosomeName(), reference.getGene());
            // Requests the sequence's full length in one call, so the whole reference is held in
            // memory.
            refBuffer = seq.getNextBasesArray(seq.getLength());
        } finally {
            // seq stays null if the constructor threw, so the close is guarded; any exception
            // still reaches the caller.
            if (seq != null) {
                seq.close();
            }
        }
        return refBuffer;
    }

    /**
     * Creates a reference id for a given reference
     *
     * @param chr
     *            chromsome name
     * @param gene
     *            gene name
     * @param offset
     *            offset value
     * @return unique reference ide
     */
    public static String getReferenceId(Chromosome chr, String gene, int offset) {
        // Folds the chromosome hash, the gene hash and the offset into a long with the multipliers
        // 31, 13 and 17; gene must be non-null since its hashCode is called.
        long hash = 1;
        hash = 31 * hash + chr.hashCode();
        hash = 13 * hash + gene.hashCode();
        hash = 17 * hash + offset;
        return "" + hash;
    }

    /**
     * Ids follow the reference list order, matching the name and gene arrays handed to remote
     * nodes.
     */
    private String[] getReferenceIds() {
        String[] refIds = new String[references.size()];
        for (int i = 0; i < refIds.length; i++) {
            FrameWorkReference reference = references.get(i);
            refIds[i] = getReferenceId(reference.getChromsome(), reference.getGene(), reference.getOffset());
        }
        return refIds;
    }

    private String[] getReferenceNames() {
        String[] referenceNames = new String[references.size()];
        for (int i = 0; i < referenceNames.length; i++) {
            referenceNames[i] = references.get(i).getChromosomeName();
        }
        return referenceNames;
    }

    private String[] getGeneNames() {
        String[] referenceNames = new String[references.size()];
        for (int i = 0; i < referenceNames.length; i++) {
            referenceNames[i] = references.get(i).getGene();
        }
        return referenceNames;
    }

    /**
     * Loads reference indexes for faster index search
     *
     * @return
     */
    private ReferenceIndex getIndex() {
        String[] fastaFiles = new String[references.size()];
        String[] referenceNames = getReferenceNames();
        String[] geneNames = getGeneNames();
        for (int i = 0; i < fastaFiles.length; i++) {
            fastaFiles[i] = references.get(i).getAbsoluteFile();
        }
        // TODO allow usage of other non hashed index
        ReferenceIndex index = new CustomIndexNoHash(fastaFiles, referenceNames, geneNames, improved);
        if (!index.isValid()) {
            appendLog("There was a error while creating/loading the reference index");

            // Returning null lets runJob fail the job and stop the cloud instances.
            return null;
        }
        return index;
    }

    @Override
    public void stopJob() {
        // Set before interrupting so that the reader, the cloud wait loop in getRemotes and the
        // checks in runJob all see the stop request.
        stop = true;
        if (readerThread != null) {
            System.out.println("Interupt reader thread");
            readerThread.interrupt();
            // Unpausing lets a paused reader wake up and notice the stop and interrupt.
            reader.unpause();
        }
        if (writerThread != null) {
            System.out.println("Interupt writer thread");
            writerThread.interrupt();
        }

        // Also stops nodes that are still running, although runJob stops them again at its end.
        synchronized (workerNodes) {
            for (WorkerNode node : workerNodes) {
                node.stop();
            }
        }
    }

    @Override
    public void pauseJob() {
        if (reader != null) {
            reader.pause();
        }
    }

    @Override
    public void resumeJob() {
        if (reader != null) {
            reader.unpause();
        }
    }

    /**
     * Builds an index file only for references that lack one; exceptions from the generator
     * propagate to runJob, which treats them as reference errors.
     */
    private boolean generateIndexes() {
        for (int i = 0; i < references.size(); i++) {
            if (!IndexReader.indexExists(references.get(i).getAbsoluteFile(), references.get(i).getChromosomeName(),
                    references.get(i).getGene())) {
                IndexGenerator.generateIndex(references.get(i).getAbsoluteFile(), references.get(i).getChromosomeName(),
                        references.get(i).getGene());
            }
        }
        return true;
    }

    /**
     * Collects remote installs from two sources into a set, so a remote found by both the grid
     * step and the cloud step is kept once.
     */
    private List<RemoteGensearchNGS> getRemotes() throws InterruptedException {
        // find remote installs
        Set<RemoteGensearchNGS> remotes = new HashSet<RemoteGensearchNGS>();

        // check local network
        if (useGrid && lighthouse != null) {
            for (RemoteGensearchNGS remote : lighthouse.getRemotes()) {
                // Only lighthouse-discovered and manually added remotes count for grid use; other
                // types are ignored here.
                if (remote.getType() == RemoteGensearchNGS.Type.Lighthouse
                        || remote.getType() == RemoteGensearchNGS.Type.Manual) {
                    remotes.add(remote);
                }
            }

        }

        // start cloud instances
        if (cloudInstances > 0 && lighthouse != null && cloud != null) {
            // Instances are created first and matched by IP to the remotes the lighthouse already
            // knows about.
            List<String> ips = cloud.createInstances(cloudInstanceType, cloudInstances);

            // wait for instances to come online
            List<RemoteGensearchNGS> cloudRemotes = new ArrayList<RemoteGensearchNGS>();
            for (RemoteGensearchNGS remote : lighthouse.getRemotes()) {
                if (ips.contains(remote.getIp().getHostAddress())) {
                    cloudRemotes.add(remote);
                }
            }
            boolean allOk = false;
            while (!allOk && !stop) {
                // Polls every second until all are available or the job is stopped. An interrupt
                // propagates, and runJob then fails the job as aborted.
                Thread.sleep(1000);
                lighthouse.updateRemotes(true);
                allOk = true;
                for (RemoteGensearchNGS remote : cloudRemotes) {
                    if (!remote.isAvailable()) {
                        allOk = false;
                    }
                }
            }

            // Each cloud remote that is still unavailable, because of a version mismatch or
            // because the wait was stopped, is shut down so it is not left running.
            List<String> failedInstances = new ArrayList<String>();
            for (RemoteGensearchNGS remote : cloudRemotes) {
                if (remote.isAvailable()) {
                    remotes.add(remote);
                } else {
                    if (!Config.isSameVersion(remote.getVersion())) {
                        appendLog("Remote install does not have matching version " + remote.getVersion()
                                + " should be " + "5.71");
                    }
                    failedInstances.add(remote.getIp().getHostAddress());
                }
            }
            cloud.stopInstances(failedInstances);
        }

        return new ArrayList<RemoteGensearchNGS>(remotes);
    }

    /**
     * Checks if any reference was added twice
     *
     * @param names
     * @return
     */
    private boolean noDuplicateReferences(String[] names) {
        // Example: ["chr1", "chr1"] yields a set of size 1 against an array of length 2, so the
        // result is false.
        HashSet<String> set = new HashSet<String>();
        for (String name : names) {
            set.add(name);
        }

        return set.size() == names.length;
    }

    @Override
    public void runJob() {
        // A job stopped before it began only reports finished, with no log or failure.
        if (stop) {
            finished();
            return;
        }

        setProgress(1);
        startTime = System.currentTimeMillis();
        // Must come before getOutputFile, which builds the file name from these names.
        alignmentNames = getAlignmentNames();
        if (!noDuplicateReferences(alignmentNames)) {
            appendLog("A reference was used twice");
            failed("Duplicate reference");
            return;
        }
        try {
            output = getOutputFile();
        } catch (IOException e) {
            Utils.logException(e);
            failed("Output error");
            return;
        }

        // Options are parsed before the writer is built, because the writer needs saveUnaligned
        // and the parsed option list.
        parseOptions();

        try {
            writer = new RawWriterWorker(outputQueue, output, alignmentNames, getReferenceLengths(),
                    ConfigOption.parseOptions(options), saveUnaligned);
        } catch (IOException e) {
            Utils.logException(e);
            appendLog("Could not load create alignment writer: " + e.getMessage());
            failed("Output error");
            return;
        }

        // When the read count is unknown or 0, maxAlign stays -1, and the reader receives it as
        // is.
        if (maxAlign == -1 && entry.getReads() > 0) {
            maxAlign = entry.getReads();
        }

        reader = new ReaderWorker(inputQueue, firstRawFile, secondRawFile, maxAlign);
        reader.addListener(this);

        if (spliceAlingment && entry.getDataType() == SequencingType.RNA) {
            isRNA = true;
            borderSkipPercentage *= SPLICED_SKIP_MULTIPLIER;
        }

        // The second margin is half the main one; for example an error rate of 0.06 gives 0.03.
        AlignerOptions options = new AlignerOptions(errorMargin, errorMargin / 2, borderSkipPercentage, maxIndelSize,
                fullSearch, improved, moreIndels, removeBadReads, spliceAlingment, isRNA, precision, true);

        List<RemoteGensearchNGS> remoteInstalls;
        try {
            remoteInstalls = getRemotes();
        } catch (InterruptedException e1) {
            failed("Aborted");
            return;
        }
        if (remoteInstalls.size() == 0 && alignRemoteOnly) {
            appendLog("No remote aligners could be initialized");
            failed("No remote aligners");
            return;
        }

        // Remote nodes are created before local setup, so those that already hold all references
        // can start while the local index and references are still loading.
        List<LocalGenericWorkerNode> remotes = setupRemoteNodes(getReferenceIds(), getReferenceNames(),
                getGeneNames(), options, remoteInstalls);

        long referenceLoading = -1, indexCreation = -1, indexLoading = -1;
        byte[][] references = null;
        // In remote-only mode there is no local node, and references stays null for startRemote.
        if (!alignRemoteOnly) {

            // setup all reference data
            indexCreation = System.currentTimeMillis();
            try {
                generateIndexes();
            } catch (Exception e) {
                Utils.logException(e);
                appendLog("Could not load reference file(s)");
                failed("Reference error");
                terminateCloud(remoteInstalls);
                return;
            }
            indexCreation = System.currentTimeMillis() - indexCreation;

            setProgress(2);

            appendLog("load index");
            indexLoading = System.currentTimeMillis();
            ReferenceIndex index = getIndex();
            if (index == null) {
                failed("Index loading");
                terminateCloud(remoteInstalls);
                return;
            }
            indexLoading = System.currentTimeMillis() - indexLoading;
            appendLog("Loaded index in " + indexLoading / 1000 + "s");
            setProgress(3);

            // load references for local calculation or transmission
            referenceLoading = System.currentTimeMillis();
            appendLog("load references");
            references = loadReferences();
            if (references == null) {
                failed("Reference loading");
                terminateCloud(remoteInstalls);
                return;
            }
            long total = 0;
            for (byte[] reference : references) {
                total += reference.length;
            }
            appendLog("Loaded references, needed " + total / 1024 / 1024 + "MB");
            referenceLoading = System.currentTimeMillis() - referenceLoading;

            setProgress(4);

            // Create local worker
            appendLog("Create local worker");
            workerNodes.add(new LocalWorkerNode(inputQueue, outputQueue, threads, references, index, options));
            // Drops this method's reference to the index, leaving the local worker node as the
            // only holder.
            index = null;
        }
        setProgress(5);

        writerThread = new Thread(writer, "Writer thread");
        readerThread = new Thread(reader, "Reader thread");

        // Each remote node's setup runs on the executor, and it receives the loaded buffers only
        // when references were loaded locally.
        if (!stop) {
            for (LocalGenericWorkerNode remote : remotes) {
                startRemote(remote, references);
            }
        }
        // Drops this method's reference to the buffers; the remote setup tasks already hold their
        // own.
        references = null;
        if (stop) {
            appendLog("Job was terminated forcefully");
            failed("Job interrupted");
            terminateCloud(remoteInstalls);
            return;
        }

        long setupTime = System.currentTimeMillis() - startTime;
        appendLog("Start Reader and Writer" + setupTime);
        writerThread.start();
        readerThread.start();

        alignmentTime = System.currentTimeMillis();
        appendLog("Start worker nodes");
        synchronized (workerNodes) {
            for (WorkerNode node : workerNodes) {
                // Remote nodes are skipped because their setup task or setupRemoteNodes starts
                // them.
                if (!remotes.contains(node)) {
                    node.start();
                }
            }
        }

        appendLog("Waiting for reader");

        try {

            // The reader finishing means every input batch has been queued, though the workers may
            // still be aligning.
            readerThread.join();
        } catch (InterruptedException e) {
            appendLog("Job was terminated forcefully");
            failed("Job interrupted");
            terminateCloud(remoteInstalls);
            return;
        }

        appendLog("Finished reading, Waiting for writer");
        // Tells the writer how many records to expect before the end signal begins.
        writer.setTotalRecords(reader.getReadCount());
        setProgress(95);

        try {
            // offer does not block, so an empty array is retried every 10 ms until the writer
            // reports it has finished reading.
            while (!writer.isDoneReading()) {
                // add empty buffer at the end to signal the writer
                outputQueue.offer(new Alignment[0]);
                Thread.sleep(10);
            }

            alignmentTime = System.currentTimeMillis() - alignmentTime;

            writerThread.join();
        } catch (InterruptedException e) {
            appendLog("Job was terminated forcefully");
            failed("Job interrupted");
            terminateCloud(remoteInstalls);
            return;
        }

        appendLog("Finished job");
        // Cancels any remote setup still queued or running; setup tasks that still complete see
        // finished and stop their node.
        executor.shutdownNow();
        finished = true;

        if (!stop && writer.isValid()) {

            int totalAligned = 0;
            for (int count : writer.getAlignedCount()) {
                totalAligned += count;
            }

            // Saving needs at least one aligned read across all references; otherwise the output
            // file and its index are deleted.
            if (totalAligned > 0) {
                saveAlignmentIntoFramework(writer.getAlignedCount());
                appendLog("Alinged " + totalAligned + " out of " + reader.getReadCount());

            } else {
                abort();
                failed("No sequences aligned");
            }
        } else if (stop) {
            abort();
            failed("Alignment stopped");
        } else {
            abort();
            failed("Alignment failed");
        }
        // Nodes are stopped and the list is cleared so a later stopJob finds nothing left to stop.
        synchronized (workerNodes) {
            for (WorkerNode node : workerNodes) {
                node.stop();
            }
            workerNodes.clear();
        }

        terminateCloud(remoteInstalls);

        System.out.println("Total time: " + ((System.currentTimeMillis() - startTime) / 1000) + "s");
        System.out.println("Index generation: " + (indexCreation / 1000) + "s");
        System.out.println("Index loading: " + (indexLoading / 1000) + "s");
        System.out.println("Reference loading: " + (referenceLoading / 1000) + "s");
        System.out.println("Alignment time: " + (alignmentTime / 1000) + "s");
        System.out.println("Aligment start after " + setupTime + "ms");
        System.gc();
        finished();
    }

    /**
     * Shuts down only remotes of type Cloud; grid and manual remotes keep running.
     */
    private void terminateCloud(List<RemoteGensearchNGS> remotes) {

        if (cloud != null) {

            List<String> cloudIps = new ArrayList<String>();
            for (RemoteGensearchNGS remote : remotes) {
                if (remote.getType() == RemoteGensearchNGS.Type.Cloud) {
                    cloudIps.add(remote.getIp().getHostAddress());
                }
            }

            cloud.stopInstances(cloudIps);
        }
    }

    private void abort() {
        if (output != null) {
            output.delete();

            // The BAM index is looked up from the output path and deleted too when one is found.
            String index = BamTools.findIndexFile(output.getAbsolutePath());

            if (index != null && !index.isEmpty()) {
                new File(index).delete();
            }
        }
    }

    /**
     * Sets up the remote node in a separate thread
     *
     * @param remoteNode
     * @param referencesData
     */
    private void startRemote(final LocalGenericWorkerNode remoteNode, final byte[][] referencesData) {
        Runnable remoteSetupRunner = new Runnable() {

            @Override
            public void run() {
                // setup receives the loaded buffers, which may be null, together with the
                // reference list; the node is added to the list and started under the list lock
                // only when setup succeeds, the node is valid and the job is not yet finished.
                if (!finished && remoteNode.setup(referencesData, references) && remoteNode.isValid()) {
                    synchronized (workerNodes) {
                        workerNodes.add(remoteNode);
                        remoteNode.start();
                    }
                } else {
                    // A node that came up after the job finished is stopped at once instead of
                    // being left running.
                    if (finished && remoteNode.isValid()) {
                        remoteNode.stop();
                    }
                    Utils.info("Remote node is not valid");
                }
                System.out.println("Setup remote node after " + (System.currentTimeMillis() - startTime) + "ms");
            }
        };

        executor.execute(remoteSetupRunner);
    }

    /**
     * Finds the best access type for a remote gensearch instance. Perfered will be the one with the lowest type order
     *
     * @param accessPoints
     * @return
     */
    private GensearchNGSAccessPoint getBestAccesPoint(List<GensearchNGSAccessPoint> accessPoints) {
        // Picks the usable access point with the lowest preference value; for example preferences
        // 2 and 1 pick 1. On a tie the earlier one stays, and the result is null when none is
        // usable.
        GensearchNGSAccessPoint best = null;
        for (GensearchNGSAccessPoint access : accessPoints) {
            if (access.isUseable()) {
                if (best == null || access.getType().getPreference() < best.getType().getPreference()) {
                    best = access;
                }
            }
        }
        return best;
    }

    /**
     * Tries to setup all detected remote nodes
     *
     * @param referenceIds
     *            id for each reference
     * @param referenceNames
     *            name for each reference
     * @param geneNames
     *            gene names for each reference
     *
     * @param options
     *            options to use for alignment
     * @param remoteGensearchs
     *            remote nodes that should be setup
     * @return List of all valid nodes
     */
    private List<LocalGenericWorkerNode> setupRemoteNodes(final String[] referenceIds, final String[] referenceNames,
            final String[] geneNames, final AlignerOptions options, List<RemoteGensearchNGS> remoteGensearchs) {

        List<LocalGenericWorkerNode> remotes = new ArrayList<LocalGenericWorkerNode>();

        for (RemoteGensearchNGS remote : remoteGensearchs) {
            final String remoteIp = remote.getIp().getHostAddress();
            System.out.println("Prepare remote " + remoteIp);
            GensearchNGSAccessPoint access = getBestAccesPoint(remote.getAccessPoints());
            LocalGenericWorkerNode tempNode = null;
            if (access != null) {

                // Only the DIRMI, RMI and POPJavaDeamon access types produce a node; any other
                // type leaves the remote without one.
                switch (access.getType()) {
                case DIRMI:
                    tempNode = new LocalDIRMIWorkerNode(remoteIp, inputQueue, outputQueue, referenceIds,
                            referenceNames, geneNames, options);
                    break;
                case RMI:
                    tempNode = new LocalRMIWorkerNode(remoteIp, inputQueue, outputQueue, referenceIds, referenceNames,
                            geneNames, options);
                    break;
                case POPJavaDeamon:
                    tempNode = new LocalPOPJavaWorker(remoteIp, lighthouse.getPOPJavaPassword(), inputQueue,
                            outputQueue, referenceIds, referenceNames, geneNames, options);
                    break;
                default:
                    break;

                }
            }

            if (tempNode != null) {
                final LocalGenericWorkerNode remoteNode = tempNode;
                // Every created node is returned, including those that still need references;
                // runJob hands those to startRemote.
                remotes.add(remoteNode);

                // Such a node is started in its own thread without going through startRemote, so
                // it is never added to workerNodes and never gets the node.stop calls made on that
                // list.
                if (remoteNode.hasAllReferences()) {
                    // start node if it already has the references
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            remoteNode.start();
                            System.out.println("Remote node " + remoteIp + " has been started");
                        }
                    }).start();
                }

            } else {
                Utils.warning("Remote " + remoteIp + " had no valid access point");
            }
        }
        return remotes;
    }

    /**
     * Reads the references used and stores this data in the database
     *
     * @param alignedCount
     *            number of sequences aligned to the reference
     */

    private void saveAlignmentIntoFramework(int[] alignedCount) {
        List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
        // Relies on the writer's counts being in the same order as the reference list.
        for (int i = 0; i < alignedCount.length; i++) {
            FrameWorkReference reference = references.get(i);

            String referenceFile = reference.getAbsoluteFile();
            String name = reference.getGene();
            // Example: gene "BRCA1" on chromosome "17" gives "BRCA1_chr17", and an empty gene
            // gives "chr17"; gene must be non-null.
            if (!name.isEmpty()) {
                name += "_";
            }
            name += "chr" + reference.getChromosomeName();
            ReferenceAlignment align = new ReferenceAlignment(name);
            align.setReference(referenceFile);
            align.setReferenceChromosomeName(reference.getChromosomeName());
            align.setReferenceVersion(reference.getVersion());
            align.setReferenceSpecies(reference.getSpecies());
            align.setReferenceOffset(reference.getOffset());
            align.setReferenceGene(reference.getGene());
            align.setSequences(alignedCount[i]);
            alignments.add(align);
        }
        saveAlignments(entry, alignments);
    }

    @Override
    public String getAlignerName() {
        return NAME;
    }

    /* #############################################
     * 
     * Reader Worker Listener
     * 
     * #############################################
     */

    @Override
    public void jobFinished(ReaderWorker source) {
    }

    @Override
    public void jobFailed(ReaderWorker source, String error) {
    }

    private long lastSPSUpdate = -1;

    @Override
    public void progressChanged(ReaderWorker source, int progress) {
        // Maps the reader's 0 to 100 onto the 5 to 95 band of overall progress; for example 50
        // becomes 5 + 0.5 × 90 = 50 and 100 becomes 95.
        int total = (int) (5.0 + ((double) progress / 100.0) * 90.0);

        // Limits the speed printout to about once every 900 ms.
        if (System.currentTimeMillis() - lastSPSUpdate > 900) {
            lastSPSUpdate = System.currentTimeMillis();
            System.out.println(writer.getWritesPerSecond() + "Sps");
        }

        setProgress(total);
    }
    /* #############################################
     * 
     * Lighthouse Worker Listener
     * 
     * #############################################
     */

    @Override
    public void remoteFound(RemoteGensearchNGS remote) {
    }

    @Override
    public void remoteDisconnected(RemoteGensearchNGS remote) {

    }

    @Override
    public void remoteUpdated(RemoteGensearchNGS remote) {

    }

    @Override
    protected List<FrameWorkReference> getReferences() {
        return references;
    }

    @Override
    protected List<ConfigOption> getOptions() {
        return options;
    }

    @Override
    protected String getNonAlignedFile() {
        // Depends on writer, which only exists once runJob has built it.
        if (writer.getUnalignedFile() != null) {
            return writer.getUnalignedFile().getAbsolutePath();
        }
        return null;
    }

    @Override
    protected int getNonAlignedCount() {
        return writer.getNonAlignedCount();
    }

    @Override
    public String getVersion() {
        return Config.getVersionString();
    }

    @Override
    public boolean supportsDataType(SequencingType type) {
        // Only RNA and DNA are supported; UNKOWN and other types return false.
        return (type == SequencingType.RNA || type == SequencingType.DNA);
    }

    @Override
    public boolean supportGZInput() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    protected long getPureAlignmentTime() {
        return alignmentTime;
    }

}
