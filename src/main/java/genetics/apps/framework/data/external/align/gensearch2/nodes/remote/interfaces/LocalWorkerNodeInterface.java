/*
 * Contract for the local side of a remote aligner: it receives batches of aligned reads as
 * parallel arrays indexed by record, and is told when processing stops.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces;

import java.io.IOException;

public interface LocalWorkerNodeInterface {
	
	public void alignedRecord(
			final int[] id, 
			final byte[][] cigarFirst, 
			final int[] positionFirst, 
			final byte[][] cigarSecond, 
			final int[] positionSecond, 
			final int[] referenceIndex,
			final int[] referenceIndexSecond,
			final byte[] scoreFirst,
			final byte[] scoreSecond) throws IOException;
	
	public void stop() throws IOException;

}
