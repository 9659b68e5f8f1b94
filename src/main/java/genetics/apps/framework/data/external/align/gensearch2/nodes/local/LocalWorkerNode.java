/*
 * Runs alignment in-process with a fixed number of threads, each executing its own
 * AlignmentWorker, and every worker is handed the same input and output queues, references, index
 * and options. The constructor only stores these; start builds and launches the threads, and stop
 * interrupts them, so start must come first.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.local;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.index.ReferenceIndex;
import genetics.apps.framework.data.external.align.gensearch2.nodes.WorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.workers.AlignmentWorker;

import java.util.concurrent.BlockingQueue;

public class LocalWorkerNode implements WorkerNode {


    private AlignmentWorker[] workers;
    private Thread[] threads;
    private final int threadCount;

    private final BlockingQueue<Record[]> inputQueue;
    private final BlockingQueue<Alignment[]> outputQueue;

    private final AlignerOptions options;
    private byte[][] references;
    private ReferenceIndex index;

    public LocalWorkerNode(BlockingQueue<Record[]> inputQueue, BlockingQueue<Alignment[]> outputQueue, int threadCount, byte[][] references, ReferenceIndex index,
                           AlignerOptions options)
    {
        this.inputQueue = inputQueue;
    	this.outputQueue = outputQueue;
    	this.threadCount =threadCount;
    	this.options = options;
    	this.index = index;
    	this.references = references;
    }

    @Override
    public void start() {
    	// All workers are constructed before any thread starts, so each one gets the same
    	// references and index.
    	workers = new AlignmentWorker[threadCount];
    	threads = new Thread[threadCount];

        for(int i = 0;i < threadCount;++i) {
        	workers[i] = new AlignmentWorker(inputQueue,outputQueue,references,index, options);
            threads[i] = new Thread(workers[i],"Local aligner thread "+i);
        }

        // don't need these anymore
        index = null;
        // Both fields are cleared here, so start is meant to run once; a second call would hand
        // the new workers a null index and null references.
        references = null;

        for(Thread t:threads) {
            t.start();
        }
    }

    @Override
    public void stop() {
    	// Interruption is the only stop signal sent, and threads is set only by start.
    	for(Thread t:threads) {
    		t.interrupt();
    	}
    }
}
