/*
 * Remote POP-Java alignment node. setupPOP clears the queues, loads the reference index and
 * sequences, and builds one AlignmentWorker per processor on a shared input and output queue.
 * start then launches those threads. queueRead splits incoming reads into groups of 233 records
 * and blocks when the bounded input queue is full. getAlignedReads drains finished alignments into
 * one AlignerPOPRecord of parallel arrays. Reference caching and record creation go to static
 * helpers of RemoteGenericWorkerNode. The sync annotations let queueRead run concurrently with
 * other calls, while setup, start, stop and caching are mutually exclusive.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.popjava;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.index.ReferenceIndex;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.RemoteGenericWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.RemoteWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.workers.AlignmentWorker;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import popjava.annotation.POPClass;
import popjava.annotation.POPConfig;
import popjava.annotation.POPObjectDescription;
import popjava.annotation.POPParameter;
import popjava.annotation.POPSyncConc;
import popjava.annotation.POPSyncMutex;
import popjava.annotation.POPSyncSeq;
import popjava.baseobject.ConnectionType;

@POPClass
public class RemotePOPJavaWorker implements RemoteWorkerNodeInterface {
	
	private static final int INITIAL_SENDING_ARRAY_SIZE = 700;
	/**
	 * 700 * 3 = 2100, the divisor used for the fill figure that queueRead returns.
	 */
	private static final int BUFFER_SIZE = INITIAL_SENDING_ARRAY_SIZE*3;
	
	private AlignmentWorker[] workers;
	private Thread[] threads;
	
	private final BlockingQueue<Record[]> inputQueue;
	private final BlockingQueue<Alignment[]> outputQueue;
	
	/**
	 * Sets how many alignment workers and threads setupPOP creates.
	 */
	private final int threadCount = Runtime.getRuntime().availableProcessors();
	private int total = 0;
	
	public RemotePOPJavaWorker() {
		//Bounded queues of record groups
		inputQueue = new ArrayBlockingQueue<>(3*INITIAL_SENDING_ARRAY_SIZE/100, false);
		outputQueue = new ArrayBlockingQueue<>(3*INITIAL_SENDING_ARRAY_SIZE/100, false);
	}
	
	/**
	 * The URL and password parameters are taken by POP-Java through the config annotations, so the
	 * body only builds the queues.
	 */
	public RemotePOPJavaWorker(@POPConfig(POPConfig.Type.URL) String ip) {
		this();
	}
	
	/**
	 * Runs as a daemon connection with its own JVM heap and generation settings for the remote
	 * process.
	 */
	@POPObjectDescription(connection = ConnectionType.DEAMON, jvmParameters = "-XX:NewRatio=4 -Xmx6000m")
	public RemotePOPJavaWorker(@POPConfig(POPConfig.Type.URL) String ip, 
			@POPConfig(POPConfig.Type.CONNECTION_PWD) String password) {
		this();
	}

	@Override
	@POPSyncMutex
	public boolean isReferenceCached(
			final @POPParameter(POPParameter.Direction.IN) String referenceId) {
		return RemoteGenericWorkerNode.isReferenceCached(referenceId);
	}

	@Override
	@POPSyncMutex
	public boolean cacheReference(
			final @POPParameter(POPParameter.Direction.IN) String referenceId, 
			final @POPParameter(POPParameter.Direction.IN) String referenceName, 
			final @POPParameter(POPParameter.Direction.IN) byte[] reference) throws IOException {
		return RemoteGenericWorkerNode.cacheReference(referenceId, referenceName, reference);
	}
	
	@Override
	@POPSyncMutex
	public boolean setup(final @POPParameter(POPParameter.Direction.IGNORE) LocalWorkerNodeInterface callback,
			final @POPParameter(POPParameter.Direction.IN) String[] referenceIds, 
			final @POPParameter(POPParameter.Direction.IN) String[] referenceNames,
			final @POPParameter(POPParameter.Direction.IN) String[] referenceGenes,
			final @POPParameter(POPParameter.Direction.IN) AlignerOptions options) throws IOException { 
		//Not used, setupPOP is called instead
		return false;
	}

	@POPSyncMutex
	public boolean setupPOP(final @POPParameter(POPParameter.Direction.IGNORE) LocalWorkerNodeInterface callback,
			final @POPParameter(POPParameter.Direction.IN) String[] referenceIds, 
			final @POPParameter(POPParameter.Direction.IN) String[] referenceNames,
			final @POPParameter(POPParameter.Direction.IN) String[] referenceGenes, 
			final @POPParameter(POPParameter.Direction.IN) POPAlignerOptions options) throws IOException {
		//Clear previous queries if present
		inputQueue.clear();
		outputQueue.clear();
		//Setup workers for aligning
		//callback is not use on the remote system 
		ReferenceIndex index = RemoteGenericWorkerNode.loadIndexes(referenceIds, referenceNames, referenceGenes, options.doImproved());
		byte[][] reference = RemoteGenericWorkerNode.loadReference(referenceIds, referenceNames, referenceGenes);
		// Threads are only created here. start uses this array, so setupPOP must run before start.
		workers = new AlignmentWorker[threadCount];
		threads = new Thread[threadCount];
		for(int i = 0; i < threadCount; i++) {
			workers[i] = new AlignmentWorker(inputQueue, outputQueue, reference, index, options);
			threads[i] = new Thread(workers[i], "RMI aligner thread " + i);
		}
		return true;
	}

	@Override
	@POPSyncConc
	public double queueRead(
			final @POPParameter(POPParameter.Direction.IN) int[] id,
			final @POPParameter(POPParameter.Direction.IN) byte[][] dnaFirst,
			final @POPParameter(POPParameter.Direction.IN) byte[][] dnaSecond) throws IOException {
		// fillPercentage is taken before the new reads are queued, so it reflects the queue state
		// at the moment of the call.
		total += id.length;
		double fillPercentage = inputQueue.size()/(double)BUFFER_SIZE;
		//Convert to list of records (any dna can be null)
		final ArrayList<Record> records = new ArrayList<>();
		// 700 / 3 = 233 records per group. For example, 500 ids are queued as groups of 233, 233
		// and 34.
		final int maxSize = INITIAL_SENDING_ARRAY_SIZE/3;
		for(int i = 0; i < id.length; i++) {
			// An interrupt stops the split early. The method then skips the last group and returns
			// -1.
			if(Thread.currentThread().isInterrupted()) {
				break;
			}
			Record record = RemoteGenericWorkerNode.createRecord(id[i], dnaFirst[i], dnaSecond[i]);
			records.add(record);
			//Queue the records in groups of maxSize
			if(records.size() >= maxSize) {
				try {
					qeueReadGroup(records);
				} catch (InterruptedException e) {
					// The flag is restored so the loop check and the final check both see the
					// interrupt.
					Thread.currentThread().interrupt();
				}
				records.clear();
			}
		}
		// Queues the last partial group. qeueReadGroup ignores an empty list, so an exact multiple
		// of 233 adds nothing more.
		if(!Thread.currentThread().isInterrupted()) {
			try {
				qeueReadGroup(records);
				return fillPercentage;
			} catch (InterruptedException e) {
			}
		}
		return -1;
	}
	
	@POPSyncSeq
	public AlignerPOPRecord getAlignedReads() {
		List<Integer> ids = new ArrayList<>();
		List<Integer> posFirst = new ArrayList<>();
		List<Integer> posSecond = new ArrayList<>();
		List<Integer> refIndex = new ArrayList<>();
		List<Integer> refIndexSecond = new ArrayList<>();
		List<byte[]> cigarFirst = new ArrayList<>();
		List<byte[]> cigarSecond = new ArrayList<>();
		List<Byte> scoreFirst = new ArrayList<>();
		List<Byte> scoreSecond = new ArrayList<>();
		// Gathering stops at 2000 ids or more, since whole groups are added, or when no group
		// arrives within 500 ms. Thread.interrupted also clears the flag when it stops the loop.
		while(ids.size() < 2000 && !Thread.interrupted()) {
			try {
				Alignment[] alignments = outputQueue.poll(500, TimeUnit.MILLISECONDS); //Blocking thread wait for at most 500ms
				if(alignments != null) {
					for(Alignment alignment: alignments) {
						ids.add(alignment.getId());
						posFirst.add(alignment.getFirstPosition());
						posSecond.add(alignment.getSecondPosition());
						refIndex.add(alignment.getReferenceIndex());
						refIndexSecond.add(alignment.getReferenceIndexSecond());
						cigarFirst.add(alignment.getCigarFirst());
						cigarSecond.add(alignment.getCigarSecond());
						scoreFirst.add(alignment.getScoreFirst());
						scoreSecond.add(alignment.getScoreSecond());
					}
				} else {
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The lists are copied into primitive parallel arrays so AlignerPOPRecord can write them
		// with its array put calls. When nothing arrived, an empty record is returned.
		int buffered = ids.size();
		int[] idArray = new int[buffered];
		int[] posFirstArray = new int[buffered];
		int[] posSecondArray = new int[buffered];
		int[] refIndexArray = new int[buffered];
		int[] refIndexSecondArray = new int[buffered];
		byte[] scoreFirstArray = new byte[buffered];
		byte[] scoreSecondArray = new byte[buffered];
		byte[][] cigarFirstArray = new byte[buffered][];
		byte[][] cigarSecondArray = new byte[buffered][];
		for(int i = 0; i < buffered; i++) {
			idArray[i] = ids.get(i);
			posFirstArray[i] = posFirst.get(i);
			posSecondArray[i] = posSecond.get(i);
			refIndexArray[i] = refIndex.get(i);
			refIndexSecondArray[i] = refIndexSecond.get(i);
			cigarFirstArray[i] = cigarFirst.get(i);
			cigarSecondArray[i] = cigarSecond.get(i);
			scoreFirstArray[i] = scoreFirst.get(i);
			scoreSecondArray[i] = scoreSecond.get(i);
		}
		return new AlignerPOPRecord(idArray, cigarFirstArray, posFirstArray, cigarSecondArray, posSecondArray, 
				refIndexArray, refIndexSecondArray, scoreFirstArray, scoreSecondArray);
	}
	
	private void qeueReadGroup(List<Record> records) throws InterruptedException {
		// An empty list is skipped so workers never receive a zero-length group.
		if(records.size() > 0) {
			Record recordsArray[] = new Record[records.size()];
			for(int i= 0; i < recordsArray.length; i++) {
				recordsArray[i] = records.get(i);
			}
			inputQueue.put(recordsArray);
		}
	}

	@Override
	@POPSyncMutex
	public void start() throws IOException {
		//Start processing
		System.out.println("Start remote POP object");
		for(Thread thread: threads) {
			thread.start();
		}
	}

	@Override
	@POPSyncMutex
	public void stop() throws IOException {
		// The null check lets stop run before setupPOP. Workers end when they react to the
		// interrupt.
		if(threads != null) {
			for(Thread thread: threads) {
				thread.interrupt();
			}
		}
	}

	/**
	 * Called only to keep the connection alive.
	 */
	@Override
	@POPSyncSeq
	public void ping() throws IOException {
		//Dummy function to keep connection alive 
	}

	@Override
	@POPSyncSeq
	public double getVersion() throws IOException {
		return Double.parseDouble("5.71");
	}

	@Override
	@POPSyncSeq
	public String getHostName() throws IOException {
		return Utils.getMachineName();
	}

	@Override
	@POPSyncSeq
	public int getCPUs() throws IOException {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	@POPSyncSeq
	public int getRAM() throws IOException {
		// Maximum heap in MiB: 1048576 bytes is 2^20. For example, -Xmx6000m gives about 6000.
		return (int) (Runtime.getRuntime().maxMemory()/1048576l);
	}

}
