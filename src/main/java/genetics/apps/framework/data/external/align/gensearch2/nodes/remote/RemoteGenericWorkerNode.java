/*
 * Runs a remote alignment node. Compressed references are written as FASTA files into the cache
 * folder, then read back to build one index and one base array per reference set. setup must
 * succeed before start, because setup creates the worker threads that start launches. setup
 * refuses a second caller while a callback is held, and stop clears that callback. Reads pushed
 * through queueRead are decompressed and put on the input queue in batches for AlignmentWorker
 * threads, whose results go through the output queue to a RemoteSenderThread that sends them to
 * the callback.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.RawRead;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.index.CustomIndexNoHash;
import genetics.apps.framework.data.external.align.gensearch2.index.ReferenceIndex;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.workers.AlignmentWorker;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.tools.Cache;
import genetics.lib.tools.DNACompressor;
import genetics.lib.tools.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class RemoteGenericWorkerNode {
	
	/**
	 * queueRead puts reads on the input queue in groups of this many; the last group of a call may
	 * be smaller.
	 */
	public final static int BATCH_SIZE = 233;
		
	private static final int INITIAL_SENDING_ARRAY_SIZE = 700;
	/**
	 * Divisor for the fill fraction returned by queueRead, counted in queued batches: 1050 batches
	 * waiting gives 0.5.
	 */
	private static final int BUFFER_SIZE = 2100;

	private final BlockingQueue<Record[]> inputQueue;
	private final BlockingQueue<Alignment[]> outputQueue;

	private final FrameWorkController controller;
	private AlignmentWorker[] workers;

	private Thread[] threads;
	private Thread senderThread;
	private RemoteAlignerJob jobDisplay;

	/**
	 * Defaults to the processor count; the constructor replaces it with the configured count when
	 * a controller is given.
	 */
	private int threadCount = Runtime.getRuntime().availableProcessors();
	
	private LocalWorkerNodeInterface callback;
	
	public RemoteGenericWorkerNode(BlockingQueue<Record[]> inputQueue, BlockingQueue<Alignment[]> outputQueue, FrameWorkController controller){
		this.inputQueue = inputQueue;
		this.outputQueue = outputQueue;
		
		this.controller = controller;
		if(controller != null){
			this.threadCount = controller.getConfig().getThreads();
		}
	}
		
	/**
	 * Builds cacheFolder + "/rmi" + refId + ".fasta" and rejects any id whose canonical parent is
	 * not the cache folder. For example, refId "x/y" resolves under a folder named "rmix", so it
	 * throws IllegalArgumentException.
	 */
	public static File getReferenceFile(String refId){
		
		File cacheFolder = new File(Cache.getCacheFolder());
		cacheFolder.mkdirs();
		File referenceFile = new File(Cache.getCacheFolder()+"/rmi"+refId+".fasta");
		
		try {
			File parent = referenceFile.getCanonicalFile().getParentFile();
			if(parent == null || !parent.equals(cacheFolder.getCanonicalFile())){
				throw new IllegalArgumentException("Invalid reference id: "+refId);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid reference id: "+refId, e);
		}
		
		return referenceFile;
		
	}
	
	/**
	 * Checks existence only; ids rejected by getReferenceFile throw instead of returning false.
	 */
	public static boolean isReferenceCached(String referenceId){
		File referenceFile = getReferenceFile(referenceId);
		return referenceFile.exists();
	}
	
	/**
	 * Writes a ">" + referenceName header, then the bases in lines of at most 75, so 160 bases
	 * become lines of 75, 75 and 10. On IOException the partial file is deleted and false is
	 * returned.
	 */
	public static boolean cacheReference( String referenceId, String referenceName, byte[] referenceCompressed) throws RemoteException{
		
		Utils.info("Save reference "+referenceId);
		
		byte[] reference = DNACompressor.decompressToCharArray(referenceCompressed);
		
		try {
			File refFile = getReferenceFile(referenceId);
		
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(refFile));
			
			out.write((">" + referenceName + "\n").getBytes());
			for(int i = 0; i < reference.length; i+= 75 ){
				int length = Math.min(75, reference.length - i);
				out.write(reference, i, length);			
				out.write('\n');
			}
			reference = null;
						
			out.close();
			
		} catch (IOException e) {
			Utils.log("Could not cache remote reference");
			getReferenceFile(referenceId).delete();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Makes two passes over the file: the random-access reader only supplies the sequence length,
	 * then the sequential reader reads exactly that many bases into one array. Returns null on an
	 * I/O failure.
	 */
	public static byte[] loadReference(String id, String referenceName, String geneName){
		byte[] reference = null;
		File referenceFile = getReferenceFile(id);
		
		try {
			FastaRandomAccess referenceTemp = new FastaRandomAccess(0);
			referenceTemp.setup(referenceFile.getAbsolutePath(), referenceName, geneName);
			int length = referenceTemp.getLength();
			referenceTemp.close();
			referenceTemp = null;

			FastaSequential fasta = new FastaSequential(referenceFile.getAbsolutePath(), referenceName, geneName);
			reference = fasta.getNextBasesArray(length);
			fasta.close();
			fasta = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return reference;
	}
	
	/**
	 * The three arrays are parallel by index, so refNames and geneNames must be at least as long
	 * as refIds.
	 */
	public static byte[][] loadReference(String[] refIds, String[] refNames, String[] geneNames){
		byte[][] references = new byte[refIds.length][];
	
		
		for(int i = 0; i < references.length; i++){
			Utils.info("Load reference "+refIds[i]);
			references[i] = loadReference(refIds[i], refNames[i], geneNames[i]);
			
			// If one fails, we fail all
			if(references[i] == null){
				return null;
			}
		}
		
		return references;
	}

	
	/**
	 * The index is built from the cached FASTA paths, so every id must already be cached; returns
	 * null when the index reports itself invalid.
	 */
	public static ReferenceIndex loadIndexes(String[] refIds, String[] referenceNames, String[] geneNames, boolean improved){
		
		String[] fastaFiles = new String[refIds.length];
		for(int i = 0; i < refIds.length; i++){
			fastaFiles[i] = getReferenceFile(refIds[i]).getAbsolutePath();
		}
				
		CustomIndexNoHash index = new CustomIndexNoHash(fastaFiles, referenceNames, geneNames, improved);
		
		if(!index.isValid()){
			return null;
		}
		
		return index;

	}
	
	/**
	 * Sets the callback without the already-set check that setup applies.
	 */
	public void setCallback(LocalWorkerNodeInterface callback){
		this.callback = callback;
	}
	
	/**
	 * Synchronized, so two concurrent callers cannot both pass the callback check. On an index or
	 * reference failure the callback is released and the job marked finished, so a later setup can
	 * try again. Workers are created but not started, and all of them share the same queues,
	 * reference, index and options.
	 */
	public synchronized boolean setup(LocalWorkerNodeInterface callback, String[] referenceIds, String[] referenceNames, String[] geneNames, AlignerOptions options) throws RemoteException{
		
		Utils.info("Setting up alignment server");
		
		if(this.callback != null){
			Utils.info("Callback is already set");
			return false;
		}
				
		this.callback = callback;
		
		jobDisplay = new RemoteAlignerJob(this);
		
		if(controller != null){
			controller.runPlugin(jobDisplay, false);
		}		
		
		// Make sure queues are empty
		inputQueue.clear();
		outputQueue.clear();
		
		Utils.info("Create index object");
		ReferenceIndex index = loadIndexes(referenceIds, referenceNames, geneNames, options.doImproved());
		
		// If we don't have an index we cannot create the threads
		if(index == null){
			Utils.warning("Could not load index");
			this.callback = null;
			jobDisplay.alignmentFinished();

			return false;
		}
		

		Utils.info("Load reference");
		byte[][] reference = loadReference(referenceIds, referenceNames, geneNames);
		
		// Check if reference exists 
		if(reference == null){
			Utils.warning("Could not load reference");
			this.callback = null;
			jobDisplay.alignmentFinished();

			return false;

		}
		
		// We should now have the index and reference, so we can start the aligner threads
		workers = new AlignmentWorker[threadCount];
		threads = new Thread[threadCount];
		
		for(int i = 0; i < threadCount; i++){
			workers[i] =  new AlignmentWorker(inputQueue, outputQueue, reference, index, options); 
			threads[i] = new Thread(workers[i], "RMI aligner thread "+i);
		}
				
		return true;
		
	}
	
	/**
	 * The fill fraction is measured before this call adds anything. The three arrays are parallel;
	 * 500 reads are queued as 233, 233 and 34. Returns -1 once interrupted, though batches already
	 * queued stay queued.
	 */
	public double queueRead(int[] id, byte[][] dnaFirst, byte[][] dnaSecond) throws RemoteException{
		double fillPercentage =  ((double) inputQueue.size()) /BUFFER_SIZE;
			
		ArrayList<Record> records = new ArrayList<Record>();
		
		for(int i = 0; i < id.length; i++){
			if(Thread.currentThread().isInterrupted()){
				break;
			}
			
			Record record = createRecord(id[i], dnaFirst[i], dnaSecond[i]);
			records.add(record);
			if(records.size() >= BATCH_SIZE){
				try {					
					qeueReadGroup(records);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the loop check breaks out and the method
					// returns -1.
					Thread.currentThread().interrupt();
				}
				records.clear();
			}			
		}
	
		if(!Thread.currentThread().isInterrupted()){
			try {
				qeueReadGroup(records);
			} catch (InterruptedException e) {
				return -1;
			}
		}else{
			return -1;
		}
		
		return fillPercentage;		

	}

	/**
	 * Copies into a new array because the caller clears and reuses the list afterwards; put waits
	 * if a bounded queue is full.
	 */
	private void qeueReadGroup(List<Record> records) throws InterruptedException{
		Record[] recordsArray = new Record[records.size()];

		// Ignore empty sets
		if(records.size() == 0){
			return;
		}
		
		for(int i = 0; i < recordsArray.length; i++){
			recordsArray[i] = records.get(i);
		}
		
		inputQueue.put(recordsArray);		
	}
	
	/**
	 * The record gets no second read when dnaSecond is null or empty.
	 */
	public static Record createRecord(int id, byte[] dnaFirst, byte[] dnaSecond){
		RawRead first = new RawRead(new byte[0], DNACompressor.decompressTrimmedArray(dnaFirst), new byte[0]);
		RawRead second = null;	
		
		if(dnaSecond != null && dnaSecond.length > 0){
			second = new RawRead(new byte[0], DNACompressor.decompressTrimmedArray(dnaSecond), new byte[0]);
		}
		
		return new Record(id, first, second);

	}
	
	/**
	 * The sender captures callback and jobDisplay as they are now, so this must follow a
	 * successful setup.
	 */
	public void startSender(){
		senderThread = new Thread(new RemoteSenderThread(outputQueue, callback, jobDisplay), "Alignment sendback thread"); 
		senderThread.start();	
	}
	
	/**
	 * The sender starts before the workers; threads is null until setup succeeds.
	 */
	public void start() throws RemoteException{
	
		startSender();
		
		for(Thread t : threads){
			t.start();
		}
		
	}
	
	/**
	 * Interrupts and then joins every worker before finishing the job and interrupting the sender,
	 * which is not joined. Afterwards the callback is cleared so setup can be called again.
	 */
	public void stop() throws RemoteException{	
		if(threads != null){
			for(Thread t : threads){
				t.interrupt();
			}
			for(Thread t : threads){
				try{
					t.join();
				}catch(InterruptedException e){}
			}
		}
		
		if(jobDisplay != null){
			jobDisplay.alignmentFinished();
		}
		
		stopSender();	
		senderThread = null;
		threads = null;
		workers = null;
		
		// Make sure queues are empty
		while(inputQueue != null && !inputQueue.isEmpty()){
			inputQueue.clear();
		}
		
		callback = null;
		
	}
	
	public void stopSender(){
		if(senderThread != null){			
			senderThread.interrupt();
		}
	}

	/**
	 * Stops the callback first. If that throws IOException, the local stop is skipped.
	 */
	public void forcedStop(){
		
		try {
			callback.stop();
			stop();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Takes effect only at the next setup, which sizes the worker arrays.
	 */
	public void setThreadCount(int threads){
		this.threadCount = threads;
	}
	

}
