/*
 * Drains blocks of read pairs from a queue and writes each pair's first record to one FASTQ writer
 * and its second record, when present, to the pair writer. A zero-length block marks the end of
 * input. On that marker, on any exception or on interrupt, the loop stops and both writers are
 * closed.
 */
package genetics.apps.gnaty.converter;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class FastqWriterWorker implements Runnable {

    private final FastqWriter writer, writerPair;
    private final BlockingQueue<FastqRecord[][]> in;

    public FastqWriterWorker(BlockingQueue<FastqRecord[][]> in, FastqWriter writer, FastqWriter writerPair) {
        this.writer = writer;
        this.writerPair = writerPair;
        this.in = in;
    }

    @Override
    public void run() {
        boolean poisonPill = false;
        boolean error = false;

        while (!poisonPill && !error && !Thread.currentThread().isInterrupted()) {
            try {
                FastqRecord[][] records = in.take();
                // An empty block is the end marker queued by RawDataReaderWorker after its last
                // data block.
                if (records.length == 0) {
                    poisonPill = true;
                } else {
                    for (FastqRecord[] record : records) {
                        saveRecords(record);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
        }
        // Closing runs on every exit path, including after an error, so buffered output is
        // flushed.
        try {
            writer.close();
            if (writerPair != null) {
                writerPair.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveRecords(FastqRecord[] records) throws IOException {
        writer.write(records[0]);
        // writerPair is only touched when a second record exists, so single-end runs may pass null
        // for it.
        if (records[1] != null) {
            writerPair.write(records[1]);
        }
    }
}
