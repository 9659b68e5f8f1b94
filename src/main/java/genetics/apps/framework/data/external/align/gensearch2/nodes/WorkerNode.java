/*
 * Contract for a node that runs alignment work: started, then stopped.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes;

public interface WorkerNode {

	public void start();
	
	public void stop();
	
}
