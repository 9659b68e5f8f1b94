/*
 * Defines what a local node may ask of a remote aligner node. It can check for references and
 * upload them compressed, set up a run with the reference lists, the options and a callback, and
 * feed reads. It can also start and stop the node and query its reachability, host name,
 * processors and memory. Every method throws IOException, so a network failure surfaces at the
 * call site.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.interfaces;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.RemoteWorkerNodeInterface;

import java.io.IOException;
import java.rmi.Remote;

/**
 * Remote aligner node as seen over RMI or DIRMI. The methods are declared again here because RMI
 * only invokes methods declared in a Remote interface; IOException is a superclass of
 * RemoteException, as both protocols require.
 */
public interface RemoteRMIInterface extends Remote, RemoteWorkerNodeInterface {

	/**
	 * Passing an exported Remote callback makes RMI hand the remote node a stub, so the node's
	 * calls on it travel back to the local machine.
	 */
	@Override
	public boolean setup(LocalWorkerNodeInterface callback, String[] referenceIds, String[] referenceNames,
			String[] referenceGenes, AlignerOptions options) throws IOException;

	@Override
	public boolean isReferenceCached(String referenceId) throws IOException;

	@Override
	public boolean cacheReference(String referenceId, String referenceName, byte reference[]) throws IOException;

	@Override
	public double queueRead(int[] id, byte[][] dnaFirst, byte[][] dnaSecond) throws IOException;

	@Override
	public void start() throws IOException;

	@Override
	public void stop() throws IOException;

	@Override
	public void ping() throws IOException;

	@Override
	public double getVersion() throws IOException;

	@Override
	public String getHostName() throws IOException;

	@Override
	public int getCPUs() throws IOException;

	@Override
	public int getRAM() throws IOException;

}
