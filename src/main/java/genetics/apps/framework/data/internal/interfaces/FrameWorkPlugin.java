package genetics.apps.framework.data.internal.interfaces;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.Joinable;
import genetics.lib.interfaces.ProgressListener;

/**
 * Extends Runnable so a plugin can be handed straight to a Thread, as FrameWorkJob.startJob does.
 * Progress, finish and failure reach the caller only through the registered ProgressListeners.
 */
public interface FrameWorkPlugin extends Runnable {
	/**
	 * A previous job after which the current job has to be started.
	 * 
	 * @param previous
	 */
	public void setPrevious(Joinable previous);

	/**
	 * Returns a human readable, short name for this plugin.
	 * 
	 * @return Name of this plugin.
	 */
	public String getName();

	/**
	 * Returns a human readable version of the operation/file this plugin works on.
	 * 
	 * @return
	 */
	public String getContextName();

	/**
	 * Returns a string containing human readable log output.
	 * 
	 * @return
	 */
	public String getLog();

	/**
	 * Starts / Resumes the plugin
	 */
	public void startJob();

	/**
	 * Stops the plugin with the current job and the process of the plugin.
	 */
	public void stopJob();

	/**
	 * Pauses the plugin
	 */
	public void pauseJob();

	/**
	 * Resumes the plugin.
	 */
	public void resumeJob();

	/**
	 * Checks, if the program is valid (I. e. All additionally required files exist).
	 * 
	 * @return true if the software is valid.
	 */
	public boolean isValid();

	/**
	 * Checks if the plugin is available at all (I.e. Naming of binaries and/or jar files)
	 * 
	 * @param config
	 * @return true if the plugin is available.
	 */
	public boolean isAvailable(FrameWorkConfig config);

	/**
	 * Adds a job progress listener to the current plugin.
	 * 
	 * @param psl
	 */
	public void addJobProgressListener(ProgressListener<FrameWorkPlugin> psl);

	/**
	 * Removes the job progress listener from the plugin.
	 * 
	 * @param psl
	 */
	public void removeJobProgressListener(ProgressListener<FrameWorkPlugin> psl);

	/**
	 * Returns the time used by the plugin.
	 * 
	 * @return elapsed used time in ms
	 */
	public long getTimeElapsed();

	/**
	 * Returns the time when the plugin was started.
	 * 
	 * @return the start time in ms
	 */
	public long getStartTime();

	/**
	 * Returns true if the plugin should be visible in the output list.
	 * 
	 * @return true if the plugin should be visible
	 */
	public boolean isVisible();

	/**
	 * Returns a string with the failure message or null.
	 * 
	 * @return
	 */
	public String getFailMessage();
}
