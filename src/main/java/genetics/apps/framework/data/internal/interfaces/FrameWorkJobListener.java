package genetics.apps.framework.data.internal.interfaces;

import genetics.apps.framework.data.internal.jobs.FrameWorkJob;

/**
 * Receives notices when jobs enter or leave a JobManager's list. Only addJob and removeJob raise
 * these.
 */
public interface FrameWorkJobListener {
	/**
	 * Fired, if a new job has been added.
	 * @param job
	 */
	public void jobAdded(FrameWorkJob job);
	
	/**
	 * Fired, if a job has been removed.
	 * 
	 * @param job
	 */
	public void jobRemoved(FrameWorkJob job);
}
