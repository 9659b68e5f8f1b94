/*
 * Feeds the assembly queue from one or two readers built by RawDataReaderFactory. Each step takes
 * the next record from each reader that still has one, encodes its read with DNAEncoder, and puts
 * a two-slot array onto the queue (first file in slot 0, second in slot 1). A reader that has run
 * out leaves its slot null, and the loop goes on while either reader has records. After the loop a
 * pair with both slots null is sent, which AssemblyGraph treats as the stop signal.
 */
package genetics.lib.algos.assembly;

import genetics.lib.data.sequences.RawDataReaderFactory;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.tools.DNAEncoder;

import java.io.File;
import java.util.concurrent.BlockingQueue;

public class AssemblyReader implements Runnable{
    private final RawDataReader firstReader;
    private final RawDataReader secondReader;

    private final BlockingQueue<byte[][]> reads;

    public AssemblyReader(BlockingQueue<byte[][]> reads, File first, File second) {
        firstReader = RawDataReaderFactory.createReader(first, null);
        secondReader = RawDataReaderFactory.createReader(second, null);

        this.reads = reads;
    }

    @Override
    public void run() {
        // firstReader is used without a null check, while secondReader may be null when there is
        // only one file.
        while (!Thread.currentThread().isInterrupted() && (firstReader.hasNext() || secondReader != null && secondReader.hasNext())) {
            byte[][] raw = new byte[2][];

            FastqRecord first = null;
            FastqRecord second = null;

            if (firstReader.hasNext()) {
                first = firstReader.next();
            }

            if (secondReader != null && secondReader.hasNext()) {
                second = secondReader.next();
            }

            if (first != null) {
                raw[0] = DNAEncoder.fromString(first.getRead());
            }

            if (second != null) {
                raw[1] = DNAEncoder.fromString(second.getRead());
            }

            try {
                // Blocks while the queue is full, which limits how far reading can run ahead of
                // graph building.
                reads.put(raw);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // empty entry signals the end of input
        try {
            // Sent after the loop, so it follows every data pair on the queue.
            reads.put(new byte[2][]);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
