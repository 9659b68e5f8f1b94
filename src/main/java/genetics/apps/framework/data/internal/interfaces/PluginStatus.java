package genetics.apps.framework.data.internal.interfaces;

/**
 * Same three events as JobListener, keyed by plugin instead of by job.
 */
public interface PluginStatus {
	/**
	 * Invoked, if a job finished regularly.
	 * 
	 * @param plugin
	 */
	public void jobFinished(FrameWorkPlugin plugin);

	/**
	 * Invoked, if a job failed.
	 * 
	 * @param plugin
	 * @param errorMessage
	 */
	public void jobFailed(FrameWorkPlugin plugin, String errorMessage);

	/**
	 * Invoked, if a job notifies a progress change. This will be invoked if, and only if, the progress as an integer
	 * has changed.
	 * 
	 * @param plugin
	 * @param progress
	 */
	public void progressChanged(FrameWorkPlugin plugin, int progress);
}
