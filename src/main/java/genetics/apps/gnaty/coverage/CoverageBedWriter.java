/*
 * Consumes coverage regions from a queue and writes each region with positive coverage as a
 * tab-separated line: chromosome, start, stop and value. A region whose start is -1 ends the loop.
 * An IOException also ends the loop and is kept for getException. The Writer is closed at the end
 * only if this class opened it from a File.
 */
package genetics.apps.gnaty.coverage;

import genetics.lib.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;

public class CoverageBedWriter implements CoverageWriter {

    private final BlockingQueue<CoverageRegion> in;
    private final Writer out;
    /**
     * Only the File constructor sets this, so a Writer supplied by the caller stays open for the
     * caller to manage.
     */
    private boolean close = false;
    private static final int OUTPUT_BUFFER_SIZE = 8 * 1024 * 1024;
    private IOException e;

    public CoverageBedWriter(BlockingQueue<CoverageRegion> in, File output) throws IOException {
        this(in, createWriter(output));
        close = true;
    }

    public CoverageBedWriter(BlockingQueue<CoverageRegion> in, Writer output) {
        this.in = in;
        this.out = output;
    }

    public static Writer createWriter(File output) throws IOException {
        return new BufferedWriter(new FileWriter(output), OUTPUT_BUFFER_SIZE);

    }

    @Override
    public void run() {
        boolean poisonPill = false;
        boolean error = false;

        while (!poisonPill && !error && !Thread.currentThread().isInterrupted()) {
            try {
                CoverageRegion region = in.take();
                // A start of -1 is the end marker emitted by CoverageCollector.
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

        if (close) {
            try {
                out.close();
            } catch (IOException e) {
                Utils.logException(e);
            }
        }
    }

    private void writeRegion(CoverageRegion region) throws IOException {
        // Stop is already one past the last covered position because CoverageCollector adds one;
        // positions 10 to 14 print as "10\t15".
        out.write(region.getChromosome() + "\t" + region.getStart() + "\t" + region.getStop() + "\t" + region.getValue() + "\n");
    }

    @Override
    public IOException getException() {
        // Null unless a write failed; read it after the thread has finished.
        return e;
    }
}
