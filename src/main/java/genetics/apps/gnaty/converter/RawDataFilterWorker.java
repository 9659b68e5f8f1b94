/*
 * Sits between the reader and writer queues and drops any read pair whose present records fall
 * outside the inclusive min/max length range. Each block is rebuilt with only the passing pairs
 * and forwarded. Blocks left empty are not forwarded, so an empty array downstream still means
 * only the end marker. The end marker itself is passed on unchanged before the worker stops.
 */
package genetics.apps.gnaty.converter;

import genetics.lib.data.sequences.fastq.FastqRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class RawDataFilterWorker implements Runnable {

    private final BlockingQueue<FastqRecord[][]> in, out;
    private int minLength = 0, maxLength = Integer.MAX_VALUE;
    private String adapter = "";

    public RawDataFilterWorker(BlockingQueue<FastqRecord[][]> in, BlockingQueue<FastqRecord[][]> out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        boolean poisonPill = false;
        boolean error = false;

        while (!poisonPill && !error && !Thread.currentThread().isInterrupted()) {
            try {
                FastqRecord[][] record = in.take();
                FastqRecord[][] filtered;
                if (record.length == 0) {
                    filtered = record;
                    poisonPill = true;
                } else {
                    filtered = filterPair(record);
                    // A block whose pairs were all rejected would look like the end marker
                    // downstream, so it is dropped instead.
                    if (filtered.length == 0) {
                        filtered = null;
                    }
                }
                if (filtered != null) {
                    out.put(filtered);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                error = true;
            }
        }
    }

    private FastqRecord[][] filterPair(FastqRecord[][] raw) {
        List<FastqRecord[]> filtered = new ArrayList<>();
        for (FastqRecord[] record : raw) {
            // Both mates must pass. A missing mate (null) counts as valid, so single-end input is
            // judged on record[0] alone.
            if (isRecordValid(record[0]) && isRecordValid(record[1])) {
                filtered.add(record);
            }
        }
        return filtered.toArray(new FastqRecord[0][]);
    }

    private boolean isRecordValid(FastqRecord record) {
        if (record == null) {
            return true;
        }
        // Bounds are inclusive: with minLength 20 and maxLength 150, reads of length 20 and 150
        // pass, while 19 and 151 do not.
        int length = record.getReadRaw().length;
        if (length < minLength) {
            return false;
        }
        if (length > maxLength) {
            return false;
        }
        return true;
    }

    /**
     * Set the bounds before the thread starts; Thread.start makes the values visible to run.
     */
    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setAdapater(String adapter) {
        // The adapter is stored upper-cased.
        this.adapter = adapter.toUpperCase();
    }
}
