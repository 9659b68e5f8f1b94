/*
 * A background job that reads one chromosome of an alignment. It sets up a sequential alignment
 * reader that feeds batches of reads into a bounded queue, then starts the reader on its own
 * thread. The two constructors differ only in where their values come from. The second takes the
 * reference, chromosome, offset and gene from a ReferenceAlignment, and builds a .bed output path
 * in the patient's data folder. The reader's filter settings come from fixed fields and are
 * applied just before the thread starts.
 */
package genetics.apps.gnaty.anomalies;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.gnaty.GNATYTools;
import genetics.apps.gnaty.common.SequentialAlignmentReader;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AnomalyScanner extends AbstractJob {

    private RegionsOfInterest roiManager;

    /**
     * Path and name to reference file.
     */
    private final String reference, referenceName;

    /**
     * Alignment file and output file.
     */
    private final String bam, output;

    /**
     * Offset of current chromosome to whole genome number system
     */
    private final int offset;

    private final Chromosome chromosome;

    /**
     * Gene name of loaded region.
     */
    private final String gene;

    /**
     * Alignment reader
     */
    private SequentialAlignmentReader reader;

    /**
     * Fixed reader settings applied in runJob. Every boolean filter is false, the minimum quality
     * is 0 and both region bounds are -1.
     */
    private final boolean removeBadReads = false;
    private final boolean reduceOverlapping = false;
    private final boolean ignoreClones = false;
    private final boolean filterOnRoi = false;
    private final int minAlignmentQuality = 0;
    private String roiRestriction = "";

    private final int regionStart = -1, regionStop = -1;

    public AnomalyScanner(String reference, String referenceName, String bam, String output, Chromosome chromosome, int offset, String gene, RegionsOfInterest roiManager) {
        this.reference = reference;
        this.referenceName = referenceName;
        this.bam = bam;
        this.output = output;
        this.roiManager = roiManager;

        this.chromosome = chromosome;
        this.offset = offset;
        this.gene = gene;
    }

    public AnomalyScanner(ReferenceAlignment alignment, RegionsOfInterest roiManager) {
        this(alignment.getReference(), alignment.getReferenceChromosomeName(), alignment.getRawAlignment().getAlignmentFile(), getOutputFile(alignment),
                alignment.getReferenceChromosome(), alignment.getReferenceOffset(), alignment.getReferenceGene(), roiManager);
    }

    /**
     * Builds the output name from the BAM file name plus "_chr" and the chromosome name. For
     * example, sample.bam on chromosome 7 gives sample.bam_chr7.bed. The data folder string is
     * joined directly, with no separator added.
     */
    private static String getOutputFile(ReferenceAlignment alignment) {
        File bam = new File(alignment.getRawAlignment().getAlignmentFile());
        String fileName = bam.getName() + "_chr" + alignment.getReferenceChromosomeName();

        // Create an output file based on the name of the BAM + chromosome name in the patients' data folder.
        String fileBase = alignment.getRawAlignment().getRawData().getPatient().getDataFolder() + fileName;
        String file = fileBase + ".bed";

        // If the alignment's variants path already equals this name, the name is kept even when
        // the file exists. Otherwise, an existing file triggers a search for a unique name across
        // the data folder and the BAM's own folder.
        if (!alignment.getVariants().equals(file)) {
            // Find unique output name
            if (new File(file).exists()) {
                try {
                    file = FileTools.findUniqueFile(Arrays.asList(new String[]{alignment.getRawAlignment().getRawData().getPatient().getDataFolder(), bam.getParent()}), fileName, ".bed");
                } catch (IOException e) {
                    // A failed search is logged and yields null, which the delegating constructor
                    // stores as the output path.
                    Utils.logException(e);
                    return null;
                }
            }
        }
        return file;
    }

    @Override
    public boolean isAvailable(FrameWorkConfig config) {
        // No configuration setting is checked, so the job is offered under any config.
        return true;
    }

    @Override
    public void runJob() {
        // A bounded queue holding at most BAM_INPUT_BUFFER (700) read batches. With fairness off,
        // waiting threads are not served in arrival order.
        BlockingQueue<AlignedRead[]> in = new ArrayBlockingQueue<>(GNATYTools.BAM_INPUT_BUFFER, false);

        RegionGroup<Region> regions = null;

        roiManager = null;

        // Create alignment reader
        try {
            // If the reader cannot be created, the error is logged and the job is marked failed,
            // and no thread is started.
            reader = new SequentialAlignmentReader(bam, referenceName, gene, offset, in, false, regions);
        } catch (IOException e) {
            Utils.logException(e);
            failed("Alignment error");
            return;
        }
        // These settings are applied after construction but before the thread starts, so the
        // reader uses them from its first read.
        reader.setMinQuality(minAlignmentQuality);
        reader.setRegionLimitation(regionStart, regionStop);
        reader.setRemoveBadReads(removeBadReads);
        reader.setReduceOverlappingReads(reduceOverlapping);
        reader.setIgnoreClones(ignoreClones);

        Thread readerThread = new Thread(reader, "Variant scan reader");

        // runJob returns right after starting the thread; it does not wait for reading to finish.
        readerThread.start();
    }

    @Override
    public String getName() {
        return "Anomaly scanner";
    }

    @Override
    public String getContextName() {
        return "";
    }

}
