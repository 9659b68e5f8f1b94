/*
 * Contract for handing a worker a blocking queue of FASTQ records.
 */
package genetics.apps.framework.data.external.align.bwa;

import genetics.lib.data.sequences.fastq.FastqRecord;

import java.util.concurrent.BlockingQueue;

public interface BWAWorker {

	public void setReadsQeue(BlockingQueue<FastqRecord> readsQueue);
	
}
