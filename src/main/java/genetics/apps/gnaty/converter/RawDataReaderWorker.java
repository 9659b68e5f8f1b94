/*
 * Reads records in lockstep from one or two readers and packs them as [first, second] pairs into
 * blocks of up to BLOCK_SIZE. Each block is put on the output queue. When the first reader runs
 * out, any partial block is flushed and an empty array is queued as the end marker that downstream
 * workers stop on.
 */
package genetics.apps.gnaty.converter;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataReader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Worker class that reads Raw Data data. Multiple elements are read in a single
 * block.
 */
public class RawDataReaderWorker implements Runnable {

    /**
     * With 250 input reads, blocks of 100, 100 and 50 pairs are queued, followed by the empty
     * marker.
     */
    private static final int BLOCK_SIZE = 100;
    private final BlockingQueue<FastqRecord[][]> out;
    private final RawDataReader reader, readerPair;

    public RawDataReaderWorker(BlockingQueue<FastqRecord[][]> out, RawDataReader reader, RawDataReader readerPair) {
        this.out = out;
        this.reader = reader;
        this.readerPair = readerPair;
    }

    @Override
    public void run() {
        boolean error = false;
        List<FastqRecord[]> tempRecords = new ArrayList<>();
        // Only reader decides when input ends. readerPair.next() is called once per first record,
        // so mates stay matched by position.
        while (!error && reader.hasNext()) {
            FastqRecord[] records = new FastqRecord[2];
            records[0] = reader.next();
            if (readerPair != null) {
                records[1] = readerPair.next();
            }
            tempRecords.add(records);
            if (tempRecords.size() >= BLOCK_SIZE) {
                try {
                    out.put(tempRecords.toArray(new FastqRecord[0][]));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    error = true;
                }
                // The list is cleared and reused after each put, while the queued block is the
                // separate array built by toArray.
                tempRecords.clear();
            }
        }
        if (tempRecords.size() > 0) {
            try {
                out.put(tempRecords.toArray(new FastqRecord[0][]));
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                error = true;
            }
        }
        try {
            // The end marker is still attempted after an earlier interrupt, because catching
            // InterruptedException clears the thread's interrupt status.
            out.put(new FastqRecord[0][0]);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
