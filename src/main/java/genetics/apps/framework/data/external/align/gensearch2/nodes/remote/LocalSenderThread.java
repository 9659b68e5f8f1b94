/*
 * Forwards reads from the shared input queue to a remote aligner in batches, then waits for their
 * results. The run loop polls record arrays, records each one in the shared in-flight map and
 * compresses its reads. A batch is sent when it reaches the current size, when a poll times out or
 * at the end marker, and the remote's reported buffer fill steers the batch size. Afterwards it
 * pings the remote until the callback has emptied the map, and on a communication error it puts
 * unanswered records back on the input queue. setRemote must be called before run.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote;

import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.RemoteWorkerNodeInterface;
import genetics.lib.tools.DNACompressor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class LocalSenderThread implements Runnable {

	/**
	 * Milliseconds a poll waits; a timeout flushes whatever is buffered, so small batches still go
	 * out.
	 */
	private static final int MAX_WAITING_TIME = 150;

	private volatile boolean abort = false;
	private volatile Thread runner;

	private final Map<Integer, Record> threating;
	private final BlockingQueue<Record[]> inputQueue;
	private final int maxSendingArraySize;

	private RemoteWorkerNodeInterface remote;
	private String name;

	public LocalSenderThread(BlockingQueue<Record[]> inputQueue, Map<Integer, Record> threating, int maxSendingArraySize) {
		this.threating = threating;
		this.inputQueue = inputQueue;
		this.maxSendingArraySize = maxSendingArraySize;
	}

	@Override
	public void run() {
		runner = Thread.currentThread();
		long lastSent = 0;
		// The starting size is half the maximum, 3500 records for a maximum of 7000.
		int arrayMaxSize = maxSendingArraySize / 2;
		Record[] records = null;

		boolean error = false;
		
		while (!abort && !Thread.currentThread().isInterrupted()) {
			try {
				int buffered = 0;

				List<Integer> ids = new ArrayList<>();

				List<byte[]> firstDNAs = new ArrayList<>();
				List<byte[]> secondDNAs = new ArrayList<>();

				while (true) {	
					records = inputQueue.poll(MAX_WAITING_TIME, TimeUnit.MILLISECONDS);

					if (records != null) {
						// An empty array marks the end of input; it goes back on the queue so that
						// other consumers sharing the queue also see it.
						if (records.length == 0) {
							// put the POISON back in
							inputQueue.put(records);
							abort = true; // "poison" marks the end of the input

						}

						for (Record record : records) {
							threating.put(record.getId(), record);
							ids.add(record.getId());
							firstDNAs.add(DNACompressor.compress(record.getFirst().getDNAString()));
							byte[] second = null;
							if (record.getSecond() != null) {
								second = DNACompressor.compress(record.getSecond().getDNAString());
							}
							secondDNAs.add(second);

							buffered++;
						}
						// Whole arrays are added at once, so a batch can exceed arrayMaxSize by up
						// to one array's length.
						if (!abort && buffered < arrayMaxSize)
							continue;
					}

					if (buffered > 0 && !Thread.currentThread().isInterrupted()) {
						int[] idsArray = new int[buffered];
						byte[][] firstDNAsArray = new byte[buffered][];
						byte[][] secondDNAsArray = new byte[buffered][];
						for (int i = 0; i < buffered; ++i) {
							idsArray[i] = ids.get(i);
							firstDNAsArray[i] = firstDNAs.get(i);
							byte[] second = secondDNAs.get(i);
							if (second != null) {
								secondDNAsArray[i] = second;
							} else {
								secondDNAsArray[i] = null;
							}
						}
						// Adjust maxes
						double remoteBufferFill = remote.queueRead(idsArray, firstDNAsArray, secondDNAsArray);
						lastSent = System.currentTimeMillis();
						// The reported fill is compared with 0.2 and 0.7: below 0.2 the batch
						// grows 10%, above 0.7 it shrinks 10%, and it is then clamped to 10%–100%
						// of the maximum. For example, 3500 becomes 3850 on a nearly empty remote
						// queue, and with a maximum of 7000 the size never drops below 700.
						if (remoteBufferFill < 0.2) { // Increase sending array by
							// 10 percent
							arrayMaxSize = (int) (arrayMaxSize * 1.1);
						} else if (remoteBufferFill > 0.7) { // decrease sending
							// array by
							// 10%
							arrayMaxSize = (int) (arrayMaxSize * 0.9);
						}
						arrayMaxSize = (int) Math.max(arrayMaxSize, maxSendingArraySize * 0.1);
						arrayMaxSize = Math.min(arrayMaxSize, maxSendingArraySize);
					}
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				
				abort = true;
				error = true;
				System.out.println("***********************************"+" A");
			} catch (InterruptedException e) {
				// An interrupt while waiting ends the thread at once, skipping the wait for
				// outstanding results.
				return; // we get interrupted (server stop)
			}
		}
		System.out.println("Done sending, records left over: "+threating.size()+" "+abort+" "+error+" "+Thread.currentThread().isInterrupted());


		if(threating.isEmpty()){
			System.out.println("Finished client sender thread, no records left over");
		}
		// wait till records are threated
		while (!Thread.currentThread().isInterrupted() && !error && threating.size() > 0) {
			try {
				remote.ping(); // check that the remote is still reachable while it works on the records
				Thread.sleep(100);
			} catch (IOException e) {
				System.out.println("There was an error while communicationg with the remote aligner");
				error = true;
			} catch (InterruptedException e) {
				// Restores the interrupt flag so that the wait loop's condition ends it.
				Thread.currentThread().interrupt();
			}
		}
		System.out.println("Finished client sender thread "+threating.size()+" records are still beeing threated. Error: "+error);
		// After an error, each unanswered record is requeued as a one-element array so that
		// another consumer can align it; the map is then cleared.
		if(error && !Thread.currentThread().isInterrupted()){
			Record temp;
			for(Record record : threating.values()){
				temp = record ;
				try {
					inputQueue.put(new Record[]{temp});
				} catch (InterruptedException e) {
					System.out.println("End sender prematurely with "+threating.size()+" records lost");
					return;
				}
				
			}
			threating.clear();	
		}
		
		System.out.println("Finished client sender thread, records left over: "+threating.size());
	}

	public boolean isValid() {
		return !abort;
	}

	/**
	 * Interrupts the thread that entered run; before run starts, this does nothing.
	 */
	public void stop() {
		Thread thread = runner;
		if (thread != null) thread.interrupt();
	}
	
	public void setRemote(RemoteWorkerNodeInterface remote){
		this.remote = remote;
	}
	public void setRemoteName(String name){
		this.name=name;
	}
}
