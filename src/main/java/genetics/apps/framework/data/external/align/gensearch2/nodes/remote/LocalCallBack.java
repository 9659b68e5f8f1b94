/*
 * Turns batches of remote alignment results back into Alignment objects. Each result carries a
 * record id, and the matching Record is taken out of the shared map that LocalSenderThread fills
 * when it sends reads. That way the original reads travel back together with their positions,
 * CIGARs, reference indices and scores. Emptying that map is also what lets the sender thread end
 * its wait for outstanding records.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote;

import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.RawRead;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.lib.tools.Utils;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class LocalCallBack {
    private final BlockingQueue<Alignment[]> outputQueue;
    private final Map<Integer, Record> threating;
    private final LocalSenderThread sender;

    public LocalCallBack(BlockingQueue<Alignment[]> outputQueue, Map<Integer, Record> threating, LocalSenderThread sender)
    {
        this.outputQueue = outputQueue;
        this.threating = threating;
        this.sender = sender;
    }

    public void alignedRecord(int[] id, byte[][] cigarFirst, int[] positionFirst, byte[][] cigarSecond, int[] positionSecond,
            int[] referenceIndex, int[] referenceIndexSecond, byte[] scoreFirst, byte[] scoreSecond)
    {
    	// All argument arrays are parallel: entry i of each belongs to id[i], so each must be at
    	// least as long as id.
    	Alignment[] alignments = new Alignment[id.length];
    	for(int i = 0;i < id.length;++i) {
    		alignments[i] = alignedRecord(id[i], cigarFirst[i], positionFirst[i], cigarSecond[i], positionSecond[i], referenceIndex[i], referenceIndexSecond[i],scoreFirst[i],scoreSecond[i]);
    	}
    	// An interrupted thread drops the batch; otherwise put blocks until the output queue has
    	// room.
    	if (!Thread.currentThread().isInterrupted()) {

    		try {
    			outputQueue.put(alignments);

    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}


    	}
    }

    private Alignment alignedRecord(int id, byte[] cigarFirst, int positionFirst, byte[] cigarSecond, int positionSecond,
                                    int referenceIndex, int referenceIndexSecond, byte scoreFirst, byte scoreSecond)
    {
        // Uses remove rather than get, so each id is consumed once; a second result for the same
        // id finds nothing and yields null.
        Record record = threating.remove(id);
        if(record != null) {
            RawRead first = record.getFirst();
            RawRead second = record.getSecond();

            return new Alignment(id, first, positionFirst, cigarFirst, second, positionSecond, cigarSecond,
                    referenceIndex,referenceIndexSecond,
                    scoreFirst,  scoreSecond);
        } else {
            Utils.warning("Record "+id+" was missing in local cache");
        }
        return null;
    }
    
    public void stop() {
    	sender.stop();
    }
}
