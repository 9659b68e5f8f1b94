/*
 * Local end of a POP-Java alignment node, built on the generic local worker. createRemote opens a
 * RemotePOPJavaWorker, and setup passes the options wrapped as POPAlignerOptions through setupPOP.
 * Results do not arrive through the callback handed to the remote side. A retriever thread instead
 * calls getAlignedReads on the remote in a loop and passes each batch to the LocalCallBack built
 * in createCallback. start launches that thread after the base start, and stop interrupts it after
 * the base stop.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.popjava;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalCallBack;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalGenericWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalSenderThread;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.RemoteWorkerNodeInterface;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import popjava.annotation.POPClass;

@POPClass(isDistributable = false)
public class LocalPOPJavaWorker extends LocalGenericWorkerNode {

	/**
	 * Callback given to the base class. alignedRecord is empty because results are pulled by
	 * RetrieverThread, while stop still reaches the real LocalCallBack.
	 */
	private class CallbackWrapper implements LocalWorkerNodeInterface {

		@Override
		public void alignedRecord(int[] id, byte[][] cigarFirst, int[] positionFirst, byte[][] cigarSecond,
				int[] positionSecond, int[] referenceIndex, int[] referenceIndexSecond, byte[] scoreFirst,
				byte[] scoreSecond) throws IOException {
			//Handled by retriever thread
		}

		@Override
		public void stop() throws IOException {
			callback.stop();
		}
		
	}
	
	/**
	 * Pulls batches until interrupted. Each remote getAlignedReads call returns after gathering
	 * about 2000 alignments or after waiting 500 ms for the next group, so a batch may be empty.
	 */
	private class RetrieverThread implements Runnable {
		
		private final RemotePOPJavaWorker remote;
		
		public RetrieverThread(final RemotePOPJavaWorker remote) {
			this.remote = remote;
		}

		@Override
		public void run() {
			// The interrupt flag is checked only between calls, so a remote call already underway
			// finishes and its batch is delivered before the loop exits.
			while(!Thread.currentThread().isInterrupted()) {
				AlignerPOPRecord record = remote.getAlignedReads();
				callback.alignedRecord(record.getId(), record.getCigarFirst(), record.getPositionFirst(), 
						record.getCigarSecond(), record.getPositionSecond(), record.getReferenceIndex(), 
						record.getReferenceIndexSecond(), record.getScoreFirst(), record.getScoreSecond());
			}
		}
		
	}
	
	private Thread retrieverThread;
	/**
	 * Set in createCallback. RetrieverThread and CallbackWrapper both dereference it, so
	 * createCallback must run before start.
	 */
	private LocalCallBack callback;
	
	public LocalPOPJavaWorker(final String ip, 
			final String password, 
			final BlockingQueue<Record[]> inputQueue, 
			final BlockingQueue<Alignment[]> outputQueue, 
			final String[] referenceIds, 
			final String[] referenceNames, 
			final String[] geneNames, 
			final AlignerOptions options) {
		super(ip, password, inputQueue, outputQueue, referenceIds, referenceNames, geneNames, options);
	}

	@Override
	protected LocalWorkerNodeInterface createCallback(
			final BlockingQueue<Alignment[]> outputQueue, 
			final Map<Integer, Record> threating,
			final LocalSenderThread sender) throws IOException {
		this.callback = new LocalCallBack(outputQueue, threating, sender);
		return new CallbackWrapper();
	}
	
	@Override
	public synchronized void start() {
		super.start();
		// A new thread is created only when none exists or the last one has ended, so repeated
		// start calls do not run two retrievers against the same remote.
		if(retrieverThread == null || !retrieverThread.isAlive()) {
			// The cast holds because createRemote always builds a RemotePOPJavaWorker.
			retrieverThread = new Thread(new RetrieverThread((RemotePOPJavaWorker) remote), "Alignment retriever thread");
			retrieverThread.start();
		}
	}
	
	@Override
	public void stop() {
		super.stop();
		if(retrieverThread != null) {
			retrieverThread.interrupt();
		}
	}

	@Override
	protected boolean setup(RemoteWorkerNodeInterface remote, LocalWorkerNodeInterface callback, String[] referenceIds,
			String[] referenceNames, String[] geneNames, AlignerOptions options) throws IOException {
		// The remote setup returns false without doing anything, so setupPOP is called instead.
		// The options are wrapped so POP-Java can serialize them.
		return ((RemotePOPJavaWorker)remote).setupPOP(callback, referenceIds, referenceNames, geneNames, new POPAlignerOptions(options));
	}

	@Override
	protected RemoteWorkerNodeInterface createRemote(String ip, String password) throws IOException, NotBoundException {
		return (RemoteWorkerNodeInterface) new RemotePOPJavaWorker(ip, password);
	}

}
