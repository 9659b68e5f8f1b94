/*
 * Runs a producer-consumer pipeline on two threads that share a bounded queue. AssemblyReader
 * encodes reads from one or two files and puts them on the queue as pairs. AssemblyGraph takes the
 * pairs and records their 12-letter windows. run waits for both threads and then prints the
 * graph's summary counts.
 */
package genetics.lib.algos.assembly;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Assembler implements Runnable {
    private final static int GRAPH_READ_BUFFER = 1000;

    private final File first;
    private final File second;

    /**
     * Holds at most 1000 pairs, so put in the reader blocks whenever the graph thread falls
     * behind.
     */
    private final BlockingQueue<byte[][]> reads = new ArrayBlockingQueue<>(GRAPH_READ_BUFFER);

    public Assembler(File first, File second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        AssemblyReader reader = new AssemblyReader(reads, first, second);
        AssemblyGraph graph = new AssemblyGraph(reads);

        Thread readerThread = new Thread(reader);
        Thread graphThread = new Thread(graph);

        readerThread.start();
        graphThread.start();

        try {
            readerThread.join();
            graphThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs only after both joins, so the graph has consumed the end marker and its table is
        // complete.
        System.out.println("Finished graph creation "+graph.countContigStarts()+" "+graph.getMaxContigLength());
    }
}
