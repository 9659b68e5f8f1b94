package genetics.apps.gnaty.caller;

import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * This class has the purpose of writing the variants with the given writer and stops if an error occurs.
 */
public class SequentialVariantWriter implements Runnable {
    
    /** This is the writer that saves the data to file or console output. */
    private final VariantsWriter writer;
    
    /** This is the queue to read the variants for writing. */
    private final BlockingQueue<VariantGensearch> in;
    
    /** If true and there are no more variants left to process then the writer is closed. */
    private final boolean closeOnFinish;
    
    /** This is variants count passing the threhsold and ready to be saved. */
    private int variantsCount = 0;
    
    /**
     * This is just the constructor for the writer.
     * @param writer - variant writer defining the output format.
     * @param in - source blocking queue where we pick the data output to process and write.
     * @param closeOnFinish if true then the writer is closed at the end of the run
     */
    public SequentialVariantWriter(
            final VariantsWriter writer,
            final BlockingQueue<VariantGensearch> in,
            final boolean closeOnFinish) {
        this.writer = writer;
        this.in = in;
        this.closeOnFinish = closeOnFinish;
    }
    
    @Override
    public void run() {
        boolean poisonPill = false;
        boolean error = false;
        while (!poisonPill && !error && !Thread.currentThread().isInterrupted()) {
            try {
                // A variant at position -1 is the end marker from the detector.
                final VariantGensearch variant = in.take();
                if (variant.getPosition() == -1) {
                    poisonPill = true;
                } else {
                    writer.write(variant.getChromosomeName(), variant);
                    // Counts only variants the writer accepted without an exception.
                    variantsCount++;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status so the loop condition ends the run; the writer is
                // still closed when closeOnFinish is set.
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                Utils.logException(e);
                // A failed write stops the run, and variants still queued are not written.
                error = true;
            }
        }
        // Runs after the end marker, an interrupt or a write error.
        if (closeOnFinish) {
            try {
                writer.close();
            } catch (IOException e) {
                Utils.logException(e);
            }
        }
    }
    
    /**
     * Returns the number of variants that have been passed to the writer.
     * @return number of variants that have been written
     */
    public int getVariantsCount() {
        return variantsCount;
    }
}
