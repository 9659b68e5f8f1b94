package genetics.apps.framework.data.internal.interfaces;

import genetics.apps.framework.data.internal.jobs.FrameWorkJob;

/**
 * Job-level counterpart of PluginStatus. FrameWorkJob forwards its plugin's events here with
 * itself as the source.
 */
public interface JobListener {
	/**
	 * Invoked, if a job finished regularly.
	 * 
	 * @param job
	 */
	public void jobFinished(FrameWorkJob job);

	/**
	 * Invoked, if a job failed.
	 * 
	 * @param job
	 * @param errorMessage
	 */
	public void jobFailed(FrameWorkJob job, String errorMessage);

	/**
	 * Invoked, if a job notifies a progress change. This will be invoked if, and only if, the progress as an integer
	 * has changed.
	 * 
	 * @param job
	 * @param progress
	 */
	public void progressChanged(FrameWorkJob job, int progress);
}
