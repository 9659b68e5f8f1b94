/*
 * Is the type under which the local result callback is exported, so the remote aligner can invoke
 * alignedRecord and stop on it across the network; either call may fail with an IOException raised
 * by the transport.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.interfaces;

import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;

import java.io.IOException;
import java.rmi.Remote;

/**
 * Callback of the local node that the remote node calls over RMI or DIRMI to return results. The
 * methods are declared again here because RMI only invokes methods declared in a Remote interface.
 */
public interface LocalRMIInterface extends Remote, LocalWorkerNodeInterface {

	@Override
	public void alignedRecord(int[] id, byte[][] cigarFirst, int[] positionFirst, byte[][] cigarSecond,
			int[] positionSecond, int[] referenceIndex, int[] referenceIndexSecond, byte[] scoreFirst,
			byte[] scoreSecond) throws IOException;

	@Override
	public void stop() throws IOException;

}
