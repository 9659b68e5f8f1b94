/*
 * Runs as the last stage of the aligner: one thread takes batches of Alignment from the queue,
 * turns each aligned read into a SAMRecord and adds it to a BAM writer, while unaligned reads are
 * counted and optionally written as FASTQ. The constructor builds the header with one sequence per
 * reference and a program record, then opens the optional FASTQ writer and the BAM writer. run
 * ends on an empty batch once setTotalRecords has been called and the count of taken records has
 * reached it, or else on interrupt. In both cases run closes the writers, which sorts the BAM and
 * writes its index. The counters and flags may be read from other threads while run is active.
 */
package genetics.apps.framework.data.external.align.gensearch2.workers;

import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.RawRead;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.tools.Config;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * Takes the aligned batches from the output queue and writes the aligned reads into a coordinate
 * sorted, indexed BAM file. Reads without alignment are counted and, if requested, written to a
 * FASTQ file next to the BAM. The writer stops on an empty batch once all records announced by
 * setTotalRecords have arrived.
 */
public class RawWriterWorker implements Runnable {

    private final BlockingQueue<Alignment[]> queue;
    private final SAMFileHeader header;
    private final SAMFileWriter writer;
    private final File unalignedFile;
    private final FastqWriter unalignedWriter;

    /**
     * One slot per reference, indexed by the reference index of each written mate.
     */
    private final int[] alignedCount;
    private volatile int nonAlignedCount = 0;

    /**
     * Holds -1 until setTotalRecords is called; until then no empty batch can end run.
     */
    private volatile long totalRecords = -1;
    /**
     * Counts the non-null alignments taken from the queue, written or not, so a write error does
     * not keep the end test from being reached.
     */
    private volatile long records = 0;
    private volatile boolean doneReading = false;
    private volatile boolean valid = true;
    /**
     * Set when run starts; the -1 makes getWritesPerSecond return 0 before then.
     */
    private long startTime = -1;

    /**
     * @param queue queue with the aligned batches
     * @param output BAM file to create
     * @param alignmentNames sequence name of each reference
     * @param refLengths length of each reference
     * @param optionsString aligner options, stored as command line in the BAM header
     * @param saveUnaligned write the unaligned reads to a FASTQ file
     * @throws IOException if an output file cannot be created
     */
    public RawWriterWorker(BlockingQueue<Alignment[]> queue, File output, String[] alignmentNames, int[] refLengths,
            String optionsString, boolean saveUnaligned) throws IOException {
        this.queue = queue;
        // Sized like alignmentNames; refLengths must have at least as many entries.
        this.alignedCount = new int[alignmentNames.length];

        header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        for (int i = 0; i < alignmentNames.length; i++) {
            header.addSequence(new SAMSequenceRecord(alignmentNames[i], refLengths[i]));
        }
        SAMProgramRecord program = new SAMProgramRecord(Gensearch2Aligner.NAME);
        program.setProgramName(Gensearch2Aligner.NAME);
        program.setProgramVersion(Config.getVersionString());
        // An empty command line would make the header unreadable (CL needs a value).
        if (optionsString != null && !optionsString.isEmpty()) {
            program.setCommandLine(optionsString);
        }
        header.addProgramRecord(program);

        if (saveUnaligned) {
            // For example, "/data/out.bam" gives the base "/data/out", and
            // FileTools.findUniqueFile picks the FASTQ name from "/data/out.unaligned" and
            // ".fastq".
            String base = output.getAbsolutePath();
            if (base.toLowerCase().endsWith(".bam")) {
                base = base.substring(0, base.length() - 4);
            }
            unalignedFile = new File(FileTools.findUniqueFile(base + ".unaligned", ".fastq"));
            unalignedWriter = new FastqWriter(unalignedFile);
        } else {
            unalignedFile = null;
            unalignedWriter = null;
        }

        try {
            // Records arrive unsorted; the writer sorts them and creates the index on close.
            SAMFileWriterFactory factory = new SAMFileWriterFactory();
            factory.setCreateIndex(true);
            writer = factory.makeBAMWriter(header, false, output);
        } catch (SAMException e) {
            // The FASTQ writer is already open at this point, so it is closed before the failure
            // is rethrown as an IOException.
            if (unalignedWriter != null) {
                unalignedWriter.close();
            }
            throw new IOException("Could not create " + output.getAbsolutePath(), e);
        }
    }

    /**
     * Number of records the reader has queued in total; set once reading has finished.
     */
    public void setTotalRecords(long totalRecords) {
        // run can only finish normally after this has been called.
        this.totalRecords = totalRecords;
    }

    /**
     * True once the writer has taken its last batch from the queue (or was stopped).
     */
    public boolean isDoneReading() {
        return doneReading;
    }

    /**
     * False after a write error.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Aligned reads per reference.
     */
    public int[] getAlignedCount() {
        // Returns the live array the writer updates, so values read while run is active may still
        // grow.
        return alignedCount;
    }

    public int getNonAlignedCount() {
        return nonAlignedCount;
    }

    /**
     * FASTQ file of the unaligned reads, or null if they are not saved.
     */
    public File getUnalignedFile() {
        return unalignedFile;
    }

    /**
     * Records written per second since the writer started.
     */
    public long getWritesPerSecond() {
        // For example, 50000 records in 2500 ms give 50000 * 1000 / 2500 = 20000 per second.
        long time = System.currentTimeMillis() - startTime;
        if (startTime == -1 || time <= 0) {
            return 0;
        }
        return records * 1000 / time;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        try {
            while (true) {
                // Blocks until a batch arrives; while totalRecords is unset, an interrupt is the
                // only way out of this loop.
                Alignment[] alignments = queue.take();
                if (alignments.length == 0) {
                    // Empty batches also come from workers that have seen the end of the input,
                    // so only the count tells whether every record arrived.
                    if (totalRecords >= 0 && records >= totalRecords) {
                        // For example, with totalRecords 1200 an empty batch after 1000 records is
                        // skipped, and one after all 1200 ends the loop.
                        break;
                    }
                    continue;
                }
                for (Alignment alignment : alignments) {
                    // Remote nodes deliver null for answers they could not match.
                    if (alignment == null) {
                        continue;
                    }
                    // After an error the queue is still drained, so the workers are not blocked.
                    if (valid) {
                        try {
                            write(alignment);
                        } catch (Exception e) {
                            Utils.logException(e);
                            // Later alignments are still taken and counted but no longer written,
                            // and isValid stays false for the rest of the run.
                            valid = false;
                        }
                    }
                    records++;
                }
            }
        } catch (InterruptedException e) {
            Utils.info("Writer interrupted");
        } finally {
            // Set before close, so isDoneReading can already be true while the BAM is still being
            // sorted and indexed.
            doneReading = true;
            close();
        }
    }

    private void close() {
        try {
            // A failure while closing marks the output invalid just as a write error does, and the
            // FASTQ writer is still closed afterwards.
            writer.close();
        } catch (Exception e) {
            Utils.logException(e);
            valid = false;
        }
        if (unalignedWriter != null) {
            try {
                unalignedWriter.close();
            } catch (IOException e) {
                Utils.logException(e);
                valid = false;
            }
        }
    }

    private void write(Alignment alignment) throws IOException {
        // A null second read means single-end data; both mates of a pair are built before writing
        // so that each can carry the other's position.
        RawRead second = alignment.getSecond();
        SAMRecord first = null;
        SAMRecord pair = null;
        // A null CIGAR marks a read that did not align; it gets no SAMRecord and goes to
        // writeUnaligned below.
        if (alignment.getCigarFirst() != null) {
            first = createRecord(alignment.getFirst(), second != null, alignment.getReferenceIndex(), alignment.getFirstPosition(),
                    alignment.getCigarFirst(), alignment.getScoreFirst());
        }
        if (second != null && alignment.getCigarSecond() != null) {
            pair = createRecord(second, true, alignment.getReferenceIndexSecond(), alignment.getSecondPosition(),
                    alignment.getCigarSecond(), alignment.getScoreSecond());
        }
        if (second != null) {
            // Each mapped mate gets its own flags even when the other is unmapped; setPairInfo
            // ignores a null record.
            setPairInfo(first, pair, true);
            setPairInfo(pair, first, false);
            // getReferenceIndex returns an Integer, so equals, not ==, is used to compare the
            // values.
            if (first != null && pair != null && first.getReferenceIndex().equals(pair.getReferenceIndex())) {
                // Template length is positive for the leftmost mate.
                int left = Math.min(first.getAlignmentStart(), pair.getAlignmentStart());
                int right = Math.max(first.getAlignmentEnd(), pair.getAlignmentEnd());
                // For example, a first read at 100-199 and a mate at 300-399 give left 100, right
                // 399 and size 300; the first read gets 300 and the mate -300.
                int size = right - left + 1;
                boolean firstLeft = first.getAlignmentStart() <= pair.getAlignmentStart();
                first.setInferredInsertSize(firstLeft ? size : -size);
                pair.setInferredInsertSize(firstLeft ? -size : size);
                // Only the strands are compared: mates on opposite strands of the same reference
                // are marked proper whatever their distance.
                boolean proper = first.getReadNegativeStrandFlag() != pair.getReadNegativeStrandFlag();
                first.setProperPairFlag(proper);
                pair.setProperPairFlag(proper);
            }
        }

        if (first != null) {
            writer.addAlignment(first);
            // Counted per reference the mate was written to, so alignedCount sums mapped reads,
            // not pairs.
            alignedCount[alignment.getReferenceIndex()]++;
        } else {
            writeUnaligned(alignment.getFirst());
        }
        if (pair != null) {
            writer.addAlignment(pair);
            alignedCount[alignment.getReferenceIndexSecond()]++;
        } else if (second != null) {
            writeUnaligned(second);
        }
    }

    private void writeUnaligned(RawRead read) throws IOException {
        // Counts each unmapped read, so a fully unmapped pair adds 2.
        nonAlignedCount++;
        if (unalignedWriter != null) {
            unalignedWriter.write(new FastqRecord(read));
        }
    }

    /**
     * Read name up to the first whitespace, without the "/1" or "/2" mate suffix for pairs.
     */
    private static String getReadName(RawRead read, boolean paired) {
        // For example, "read7/1 lane2" becomes "read7/1" at the space and then "read7" for a pair,
        // while a single read keeps "/1".
        String name = new String(read.getName()).trim();
        int space = name.indexOf(' ');
        if (space < 0) {
            space = name.indexOf('\t');
        }
        if (space >= 0) {
            name = name.substring(0, space);
        }
        if (paired && (name.endsWith("/1") || name.endsWith("/2"))) {
            name = name.substring(0, name.length() - 2);
        }
        return name;
    }

    /**
     * Positions are 0-based; a negative position -(p + 1) means the reverse strand at p.
     */
    private SAMRecord createRecord(RawRead read, boolean paired, int referenceIndex, int position, byte[] cigar, byte score) {
        // For example, position -6 means the reverse strand at 5: the record starts at 1-based 6
        // and carries the reverse-complemented bases with reversed qualities, as SAM stores
        // reverse reads.
        boolean reverse = position < 0;
        byte[] bases = read.getDNAString();
        byte[] qualities = read.getQualityString();
        if (reverse) {
            position = -(position + 1);
            bases = Utils.reverseComplement(bases);
            qualities = Utils.reverse(qualities);
        }

        SAMRecord record = new SAMRecord(header);
        record.setReadName(getReadName(read, paired));
        record.setReferenceIndex(referenceIndex);
        record.setAlignmentStart(position + 1);
        record.setReadNegativeStrandFlag(reverse);
        record.setCigarString(new String(cigar));
        // A negative score gives mapping quality 0.
        record.setMappingQuality(Math.max(0, score));
        record.setReadBases(bases);
        // Qualities arrive as phred+33 characters; for example, 'I' (73) becomes 40, and anything
        // below '!' is clamped to 0. A missing or mismatched quality string gives the SAM "no
        // qualities" value.
        if (qualities != null && qualities.length == bases.length) {
            byte[] phred = new byte[qualities.length];
            for (int i = 0; i < phred.length; i++) {
                phred[i] = (byte) Math.max(0, qualities[i] - 33);
            }
            record.setBaseQualities(phred);
        } else {
            record.setBaseQualities(SAMRecord.NULL_QUALS);
        }
        return record;
    }

    /**
     * Sets the pair flags and the mate fields of a mapped read of a pair; the mate may be unmapped
     * (null).
     */
    private static void setPairInfo(SAMRecord record, SAMRecord mate, boolean firstOfPair) {
        if (record == null) {
            return;
        }
        // Only mapped mates reach this point; an unmapped mate has no SAMRecord and is written to
        // FASTQ instead.
        record.setReadPairedFlag(true);
        record.setFirstOfPairFlag(firstOfPair);
        record.setSecondOfPairFlag(!firstOfPair);
        if (mate != null) {
            record.setMateReferenceIndex(mate.getReferenceIndex());
            record.setMateAlignmentStart(mate.getAlignmentStart());
            record.setMateNegativeStrandFlag(mate.getReadNegativeStrandFlag());
            record.setMateUnmappedFlag(false);
        } else {
            // An unmapped mate takes the position of the mapped one.
            record.setMateReferenceIndex(record.getReferenceIndex());
            record.setMateAlignmentStart(record.getAlignmentStart());
            record.setMateUnmappedFlag(true);
        }
    }
}
