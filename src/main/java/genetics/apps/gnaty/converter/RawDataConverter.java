/*
 * Converts one or two raw read inputs, each with an optional separate quality file, into FASTQ
 * output through a three-stage thread pipeline. RawDataReaderWorker fills fileInput with blocks of
 * pairs. RawDataFilterWorker is started only when a length bound is set, and it copies surviving
 * pairs to filteredReads. FastqWriterWorker drains whichever queue is last. convert blocks until
 * the writer thread ends, which follows the empty-array end marker passing through every stage, or
 * an error in the writer.
 */
package genetics.apps.gnaty.converter;

import genetics.lib.data.sequences.RawDataReaderFactory;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.data.sequences.fastq.RawDataReader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RawDataConverter {

    /**
     * Capacity of each queue counted in blocks, not records; a full queue makes the upstream stage
     * wait in put.
     */
    private static final int BUFFER_SIZE = 10000;
    /**
     * Empty strings mean "no file" for the four inputs; a null or empty outputPair means there is
     * no second output.
     */
    private final String inputFirst, inputFirstQuality, inputSecond, inputSecondQuality, output, outputPair;
    private int maxLength = Integer.MAX_VALUE;
    private int minLength = 0;
    private String adapter = "";

    public RawDataConverter(String inputFirst, String inputFirstQuality, String inputSecond, String inputSecondQuality, String output, String outputPair) {
        this.inputFirst = inputFirst;
        this.inputFirstQuality = inputFirstQuality;
        this.inputSecond = inputSecond;
        this.inputSecondQuality = inputSecondQuality;
        this.output = output;
        this.outputPair = outputPair;
    }

    public void convert() throws IOException {
        // Each empty path leaves its File null, and that null is what is handed to
        // RawDataReaderFactory for that input.
        File inputFirstFile = null;
        if (!inputFirst.isEmpty()) {
            inputFirstFile = new File(inputFirst);
        }
        File inputFirstQualityFile = null;
        if (!inputFirstQuality.isEmpty()) {
            inputFirstQualityFile = new File(inputFirstQuality);
        }
        File inputSecondFile = null;
        if (!inputSecond.isEmpty()) {
            inputSecondFile = new File(inputSecond);
        }
        File inputSecondQualityFile = null;
        if (!inputSecondQuality.isEmpty()) {
            inputSecondQualityFile = new File(inputSecondQuality);
        }

        RawDataReader reader = RawDataReaderFactory.createReader(inputFirstFile, inputFirstQualityFile);
        RawDataReader readerPair = RawDataReaderFactory.createReader(inputSecondFile, inputSecondQualityFile);
        FastqWriter writer = new FastqWriter(output);
        FastqWriter writerPair = null;
        if (outputPair != null && !outputPair.isEmpty()) {
            writerPair = new FastqWriter(outputPair);
        }

        boolean filter = isFilterNeeded();

        BlockingQueue<FastqRecord[][]> fileInput = new ArrayBlockingQueue<>(BUFFER_SIZE, false);
        BlockingQueue<FastqRecord[][]> filteredReads = new ArrayBlockingQueue<>(BUFFER_SIZE, false);

        // Create Workers. 
        RawDataReaderWorker readerWorker = new RawDataReaderWorker(fileInput, reader, readerPair);
        // The filter worker is always built and configured but only run when filter is true;
        // otherwise the writer reads fileInput directly and filteredReads is never filled.
        RawDataFilterWorker filterWorker = new RawDataFilterWorker(fileInput, filteredReads);
        filterWorker.setMaxLength(maxLength);
        filterWorker.setMinLength(minLength);
        filterWorker.setAdapater(adapter);
        FastqWriterWorker writerWorker = new FastqWriterWorker(filter ? filteredReads : fileInput, writer, writerPair);

        Thread readerThread = new Thread(readerWorker, "Reader thread");
        readerThread.start();
        if (filter) {
            Thread filterThread = new Thread(filterWorker, "Filter thread");
            filterThread.start();
        }
        Thread writerThread = new Thread(writerWorker, "Writer thread");
        writerThread.start();

        try {
            // Only the writer thread is joined; the writer itself stops only after the end marker
            // has been forwarded by every earlier stage, or after an error of its own.
            writerThread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when a length bound differs from its default, e.g. minLength 20 or
     * maxLength 150; the adapter value does not change the result.
     */
    private boolean isFilterNeeded() {
        if (minLength > 0) {
            return true;
        }
        if (maxLength < Integer.MAX_VALUE) {
            return true;
        }
        if (!adapter.isEmpty()) {
            return false;
        }
        return false;
    }
}
