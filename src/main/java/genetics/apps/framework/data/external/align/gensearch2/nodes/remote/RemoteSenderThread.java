/*
 * Drains batches of alignment results from the output queue and forwards them to the callback as
 * one call made of parallel arrays. Each round polls with a timeout until the gathered count
 * reaches an adaptive limit or a poll times out. The limit grows when the queue was long at the
 * start of the round and shrinks when it was short. The thread runs until interrupted, or until
 * the callback throws IOException, which also marks the job finished.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote;

import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class RemoteSenderThread implements Runnable{
	
	private static final int INITIAL_SENDING_ARRAY_SIZE = 700;
	private static final int SENDING_TIMEOUT = 500; // Maximum time we wait to have a full sending array, defines some influence on the batch size
	/**
	 * Used for thresholds, counted in queued batches: above 70% (1470) the limit grows, below 30%
	 * (630) it shrinks, and 630 is also the lowest the limit may go.
	 */
	private static final int BUFFER_SIZE = 2100;

	private final BlockingQueue<Alignment[]> outputQueue;
	private final LocalWorkerNodeInterface callback;
	private final RemoteAlignerJob jobDisplay;
	
	
	public RemoteSenderThread(BlockingQueue<Alignment[]> outputQueue, LocalWorkerNodeInterface callback, RemoteAlignerJob jobDisplay){
		this.outputQueue = outputQueue;
		this.callback = callback;
		this.jobDisplay = jobDisplay;
	}
	
	@Override
	public void run() {

		// Starts at 700 and carries over between rounds.
		int maximumSendingArraySize = INITIAL_SENDING_ARRAY_SIZE;
		
		long lastSend = System.currentTimeMillis();

		while(!Thread.currentThread().isInterrupted()){
			try{
		
				int buffered = 0;
				
				List<Integer> ids = new ArrayList<Integer>();
				List<Integer> posFirst = new ArrayList<Integer>();
				List<Integer> posSecond = new ArrayList<Integer>();
				List<Integer> refIndex = new ArrayList<Integer>();
				List<Integer> refIndexSecond = new ArrayList<Integer>();
				List<byte[]> cigarFirst = new ArrayList<byte[]>();
				List<byte[]> cigarSecond = new ArrayList<byte[]>();
				List<Byte> scoreFirst = new ArrayList<Byte>();
				List<Byte> scoreSecond = new ArrayList<Byte>();
				
				// A snapshot taken before polling, counted in batches rather than alignments; it
				// alone decides whether the limit changes.
				int queueSize = outputQueue.size();
				
				Alignment[] alignments;
				do{
					alignments = outputQueue.poll(SENDING_TIMEOUT, TimeUnit.MILLISECONDS);
					
					if(alignments != null){
						for(Alignment alignment : alignments){
							// Whole batches are added before the limit is checked, so a round can
							// overshoot it: with a limit of 700 and batches of 233, three batches
							// give 699 and a fourth gives 932.
							buffered++;
							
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
					}
					
					// We break out once our queue exceeds the maximum size or the 
					// timeout was reached. When the queue timed out alignments are null
					// forcing a queue emptying
				}while(buffered < maximumSendingArraySize && alignments != null); 
				
				// Only send if something needs to be send
				if(buffered > 0){
					
					// Grow the sending array while the queue fills up, shrink it while the queue drains
					if(queueSize > BUFFER_SIZE*0.7){
						maximumSendingArraySize *= 1.1;
					}else if(queueSize < BUFFER_SIZE*0.3){
						maximumSendingArraySize *= 0.9;
					}
		
					// Make sure it is never lower than 30% of the buffer size
					maximumSendingArraySize = (int) Math.max(maximumSendingArraySize, BUFFER_SIZE*0.3);
					
					int[] idArray = new int[buffered];
					int[] posFirstArray = new int[buffered];
					int[] posSecondArray = new int[buffered];
					int[] refIndexArray = new int[buffered];
					int[] refIndexSecondArray = new int[buffered];
					byte[] scoreFirstArray = new byte[buffered];
					byte[] scoreSecondArray = new byte[buffered];
					byte[][] cigarFirstArray = new byte[buffered][];
					byte[][] cigarSecondArray = new byte[buffered][];
					
					// Unboxes into primitive arrays so each round makes a single remote call.
					for(int i = 0; i < buffered; i++){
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
					
					callback.alignedRecord(idArray, cigarFirstArray, posFirstArray, 
							cigarSecondArray, posSecondArray, refIndexArray, refIndexSecondArray, 
							scoreFirstArray, scoreSecondArray);
					
					lastSend = System.currentTimeMillis();
				}
					
			} catch (InterruptedException e) {
				break;
			} catch (IOException e) {
				e.printStackTrace();
				
				if(jobDisplay != null){
					jobDisplay.alignmentFinished();
				}
				
				return;
			}
		}
	}

}
