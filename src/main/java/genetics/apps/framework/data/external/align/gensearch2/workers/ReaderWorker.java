/*
 * Runs as the first stage of the aligner on its own thread. It reads the FASTQ file, and the pair
 * file in step if there is one, numbers every record from 0 and puts batches of up to 500 on the
 * queue, blocking whenever the queue is full. After the last batch it puts the empty end marker
 * and tells the listeners the job finished; an interrupt instead reports a failure and puts no
 * marker. pause and unpause, called from other threads, hold it back between batches. The progress
 * sent to listeners follows the file position or the record limit.
 */
package genetics.apps.framework.data.external.align.gensearch2.workers;

import genetics.apps.framework.data.external.align.gensearch2.data.RawRead;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Reads a FASTQ file (or a pair of files, plain or gzipped) into batches of records on the input
 * queue. An empty batch after the last one marks the end of the input for the workers.
 */
public class ReaderWorker implements Runnable {

    /**
     * Records per batch put on the queue.
     */
    private static final int BATCH_SIZE = 500;

    private final BlockingQueue<Record[]> queue;
    private final File first;
    private final File second;
    /**
     * Maximum number of records to read; -1 reads the whole input.
     */
    private final long maxAlign;

    private final List<ProgressListener<ReaderWorker>> listeners = new ArrayList<ProgressListener<ReaderWorker>>();

    private volatile long readCount = 0;
    /**
     * Guarded by this object's monitor: pause and unpause change it, and waitWhilePaused waits on
     * it.
     */
    private boolean paused = false;

    /**
     * @param queue queue receiving the record batches
     * @param first first (or only) FASTQ file
     * @param second pair FASTQ file or null for single-end data
     * @param maxAlign maximum number of records to read, -1 for all
     */
    public ReaderWorker(BlockingQueue<Record[]> queue, File first, File second, long maxAlign) {
        this.queue = queue;
        this.first = first;
        this.second = second;
        this.maxAlign = maxAlign;
    }

    public void addListener(ProgressListener<ReaderWorker> listener) {
        listeners.add(listener);
    }

    /**
     * Number of records put on the queue so far; final once the thread has ended.
     */
    public long getReadCount() {
        return readCount;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void unpause() {
        paused = false;
        // Wakes the reader if it is waiting in waitWhilePaused.
        notifyAll();
    }

    private synchronized void waitWhilePaused() throws InterruptedException {
        while (paused) {
            // The loop rechecks the flag, so a spurious wakeup, or a new pause right after
            // unpause, keeps it waiting.
            wait();
        }
    }

    private static RawRead createRead(FastqRecord record) {
        return new RawRead(record.getHeaderRaw(), record.getReadRaw(), record.getQualityRaw());
    }

    @Override
    public void run() {
        FastqReader reader = new FastqReader(first);
        FastqReader readerPair = second != null ? new FastqReader(second) : null;
        int id = 0;
        List<Record> batch = new ArrayList<Record>(BATCH_SIZE);
        try {
            // maxAlign 0 reads nothing, yet the end marker is still sent.
            while (reader.hasNext() && (maxAlign < 0 || id < maxAlign)) {
                if (Thread.currentThread().isInterrupted()) {
                    // Lets an interrupt end the loop between records, not only while put or wait
                    // is blocked.
                    throw new InterruptedException();
                }
                RawRead secondRead = null;
                if (readerPair != null) {
                    // Stops at the end of the shorter file, so every record stays a pair.
                    if (!readerPair.hasNext()) {
                        Utils.warning("Pair file has less sequences than the first file");
                        break;
                    }
                    secondRead = createRead(readerPair.next());
                }
                // Ids are consecutive from 0, so a record's id is its position in the input.
                batch.add(new Record(id++, createRead(reader.next()), secondRead));
                if (batch.size() >= BATCH_SIZE) {
                    sendBatch(batch, reader);
                }
            }
            if (!batch.isEmpty()) {
                // Sends the last, shorter batch; for example, 1234 records go out as 500, 500 and
                // 234.
                sendBatch(batch, reader);
            }
            // end marker for the workers
            queue.put(new Record[0]);
            for (ProgressListener<ReaderWorker> listener : listeners) {
                listener.jobFinished(this);
            }
        } catch (InterruptedException e) {
            for (ProgressListener<ReaderWorker> listener : listeners) {
                listener.jobFailed(this, "Reader interrupted");
            }
        } finally {
            try {
                // The readers are closed on success and on interrupt alike; a failing close is
                // only logged.
                reader.close();
                if (readerPair != null) {
                    readerPair.close();
                }
            } catch (IOException e) {
                Utils.logException(e);
            }
        }
    }

    private void sendBatch(List<Record> batch, FastqReader reader) throws InterruptedException {
        waitWhilePaused();
        // put blocks while the queue is full, which holds reading back to the speed of the
        // aligners; readCount is raised only once the batch is on the queue.
        queue.put(batch.toArray(new Record[batch.size()]));
        readCount += batch.size();
        // toArray has copied the records into the array, so the list can be reused for the next
        // batch.
        batch.clear();

        // With a limit the progress is the share of records read, otherwise the share of the file.
        double progress = reader.getAdvancement();
        if (maxAlign > 0) {
            // For example, maxAlign 10000 with 2500 records read and a file advancement of 0.1
            // gives 0.25, reported as 25.
            progress = Math.max(progress, (double) readCount / maxAlign);
        }
        for (ProgressListener<ReaderWorker> listener : listeners) {
            listener.progressChanged(this, (int) (Math.min(1.0, progress) * 100));
        }
    }
}
