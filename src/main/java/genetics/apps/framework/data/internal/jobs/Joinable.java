package genetics.apps.framework.data.internal.jobs;

/**
 * FrameWorkJob implements this by waiting until the job has ended, whether it finished, failed or
 * was stopped.
 */
public interface Joinable {
	/**
	 * Blocking join function.
	 */
	public void join();
}
