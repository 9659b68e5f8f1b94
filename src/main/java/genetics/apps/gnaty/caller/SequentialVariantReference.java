package genetics.apps.gnaty.caller;

import genetics.apps.gnaty.common.QualityContainer;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/** This class adds the reference data to the quality data and sends it on to the next processing step. */
public class SequentialVariantReference implements Runnable {
    
    /** This is the queue where the reference data is stored so the next step can get the sequence. */
    private final BlockingQueue<QualityContainer> out;
    
    /** This queue contains first pass data, from which reference is added. */
    private final BlockingQueue<ReferenceStepContainer[]> in;
    
    /** This is the reference from which the data originates. */
    private final FastaSequential reference;
    
    /** This is the offset used for setting the indexes. */
    private int referenceOffset = 0;
    
    /**
     * This is the constructor for the reference to store the quality data.
     * @param in - source queue where the reference data and alignment data is read to be processed
     * @param out - target queue where the reference data is stored to be sent for further analysis
     * @param fasta - fasta file of the reference
     * @param chromosome - the name of the chromosome
     * @param gene - the gene to use name
     * @throws IOException if problems with file access
     */
    public SequentialVariantReference(
            final BlockingQueue<ReferenceStepContainer[]> in,
            final BlockingQueue<QualityContainer> out,
            final String fasta,
            final String chromosome,
            final String gene) throws IOException {
        reference = getReference(fasta, chromosome, gene);
        this.out = out;
        this.in = in;
    }
    
    private final FastaSequential getReference(String fasta, String chromosome, final String gene) throws IOException {
        return new FastaSequential(fasta, chromosome, gene);
    }
    
    /**
     * This method sets the offset used on the references.
     * @param referenceOffset - index offset.
     */
    public void setReferenceOffset(int referenceOffset) {
        this.referenceOffset = referenceOffset;
    }
    
    @Override
    public void run() {
        boolean poisonPill = false;
        boolean error = false;
        while (!poisonPill && !error && !Thread.currentThread().isInterrupted()) {
            try {
                final ReferenceStepContainer[] qualities = in.take();
                // An empty batch is the end marker.
                if (qualities.length == 0) {
                    poisonPill = true;
                } else {
                    for (final ReferenceStepContainer quality : qualities) {
                        handleReference(quality.getQuality(), quality.getStart(), quality.getStop());
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                Utils.logException(e);
                // A read failure stops the loop.
                error = true;
            }
        }
        // Sends the start -1 end marker the detector waits for, also after an IOException, unless
        // the thread is interrupted.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                out.put(new QualityContainer(null, null, -1));
            } catch (InterruptedException e) {
                //this is probably ok here
            }
        }
    }
    
    public void handleReference(
            final Quality[] qualities,
            final int start,
            final int end) throws IOException, InterruptedException {
        // The reader only moves forward, so a chunk starting before its position, shifted by
        // referenceOffset, rewinds it to the start first.
        if (start < reference.getPosition() + referenceOffset) {
            reference.reset();
        }
        // If the reader is at 100, the offset is 0 and the chunk runs from 150 to 200, 50 bases
        // are skipped, then 50 read, one per pileup.
        final int skip = start - (reference.getPosition() + referenceOffset);
        reference.skipBases(skip);
        final byte[] referenceArray = reference.getNextBasesArray(end - start);
        out.put(new QualityContainer(referenceArray, qualities, start));
    }
}
