/*
 * Contract for a remote alignment node. A caller checks and caches references, runs setup with
 * reference ids, names and genes plus options, queues read batches, then calls start and stop.
 * ping, getVersion, getHostName, getCPUs and getRAM report on the node.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;

import java.io.IOException;

public interface RemoteWorkerNodeInterface {
	
	public boolean setup(
			final LocalWorkerNodeInterface callback, 
			final String[] referenceIds, 
			final String[] referenceNames, 
			final String[] referenceGenes, 
			final AlignerOptions options) throws IOException;
	
	public boolean isReferenceCached(final String referenceId) throws IOException;
			
	public boolean cacheReference(
			final String referenceId,
			final String referenceName,
			final byte reference[]) throws IOException;
	
	/**
	 * The three arrays are parallel: index i holds one record's id and its first and second DNA.
	 * The returned double reports how full the remote queue is.
	 */
	public double queueRead(
			final int[] id, 
			final byte[][] dnaFirst, 
			final byte[][] dnaSecond) throws IOException;
	
	public void start() throws IOException;
	
	public void stop() throws IOException;
	
	public void ping() throws IOException;
	
	public double getVersion() throws IOException;

	public String getHostName() throws IOException;

	public int getCPUs() throws IOException;

	public int getRAM() throws IOException;

}
