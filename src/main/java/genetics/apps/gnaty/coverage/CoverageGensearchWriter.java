/*
 * Writes coverage regions into a sequential binary format created by BinaryAmountFactory at the
 * given offset. Each positive region is written by padding with zeros from the writer's current
 * position up to the region start, then repeating the region's value up to its stop. The region
 * with start -1 ends the loop. After an IOException the writer is closed, the output file is
 * deleted and the exception is kept for getException.
 */
package genetics.apps.gnaty.coverage;

import genetics.lib.data.binaryamount.BinaryAmountFactory;
import genetics.lib.data.binaryamount.interfaces.SequentialBinaryWriter;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class CoverageGensearchWriter implements CoverageWriter {

    private final BlockingQueue<CoverageRegion> in;
    private final SequentialBinaryWriter writer;
    private final File output;
    private boolean close = true;
    private IOException e;

    public CoverageGensearchWriter(BlockingQueue<CoverageRegion> in, File output, int offset) throws IOException {
        this.in = in;
        this.output = output;
        writer = BinaryAmountFactory.createSequentialWriter(output, offset);
    }

    @Override
    public void run() {
        boolean poisonPill = false;
        boolean error = false;

        while (!poisonPill && !error && !Thread.currentThread().isInterrupted()) {
            try {
                CoverageRegion region = in.take();
                if (region.getStart() == -1) {
                    poisonPill = true;
                } else if (region.getValue() > 0) {
                    writeRegion(region);
                }
            } catch (InterruptedException e) {
            } catch (IOException e) {
                this.e = e;
                Utils.logException(e);
                error = true;
            }
        }
        // The partial file is removed after an error so that no truncated output is left behind.
        if (error) {
            close();
            FileTools.deleteFile(output);
        } else if (close) {
            close();
        }
    }

    private void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeRegion(CoverageRegion region) throws IOException {
        // Relies on regions arriving in ascending position order. With the writer at 100 and a
        // region from 120 to 130 of value 7, it writes 20 zeros, then 10 sevens, ending at 130.
        writer.repeat(region.getStart() - writer.getPosition(), 0);
        writer.repeat(region.getStop() - writer.getPosition(), region.getValue());
    }

    @Override
    public IOException getException() {
        return e;
    }
}
