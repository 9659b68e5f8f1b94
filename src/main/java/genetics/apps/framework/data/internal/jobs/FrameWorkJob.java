/*
 * Wraps one plugin as a job: it runs the plugin on its own thread, forwards the plugin's progress,
 * finish and failure callbacks to JobListeners, and lets other jobs wait for it. Chaining works
 * through setPrevious: startJob hands the previous job to the plugin as a Joinable. join then
 * blocks until this job's cleanUp clears the running flag after the plugin finished, failed or was
 * stopped before it started.
 */
package genetics.apps.framework.data.internal.jobs;

import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.interfaces.JobListener;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameWorkJob implements ProgressListener<FrameWorkPlugin>, Joinable {
	public static final int RUNNING = 0;
	public static final int PAUSED = 1;
	public static final int STOPED = 2;

	private final ArrayList<JobListener> listeners = new ArrayList<JobListener>();
	private Thread thread = null;
	private FrameWorkPlugin plugin;
	private int status = STOPED;
	private FrameWorkJob previous = null;
	private final Lock lock = new ReentrantLock();
	private final Condition jobFinished = lock.newCondition();
	private volatile boolean running = true;

	public FrameWorkJob(FrameWorkPlugin plugin) {
		this.plugin = plugin;
		// Registers as the plugin's listener so the plugin's callbacks below reach this job.
		this.plugin.addJobProgressListener(this);
	}

	public void setPrevious(FrameWorkJob previous) {
		this.previous = previous;
	}

	public String getName() {
		return plugin.getName();
	}

	public String getLog() {
		return plugin.getLog();
	}

	public void startJob() {
		plugin.setPrevious(previous);
		thread = new Thread(plugin, "Framework plugin " + plugin.getName());
		thread.start();
		status = RUNNING;
	}

	public void stopJob() {
		if (isRunning()) {
			plugin.stopJob();
			status = STOPED;
		} else {
			// There is no live thread, so no finish callback will come; cleaning up directly
			// releases any joiners.
			cleanUp();
		}
	}

	public long getTimeElapsed() {
		return plugin.getTimeElapsed();
	}

	public void pauseJob() {
		if (isRunning()) {
			// For an AbstractJob plugin this may block until the worker finishes its current step.
			plugin.pauseJob();
			status = PAUSED;
		}
	}

	public void resumeJob() {
		if (isRunning()) {
			plugin.resumeJob();
			status = RUNNING;
		}
	}

	public void addJobListener(JobListener listener) {
		listeners.add(listener);
	}

	public void removeJobListener(JobListener listener) {
		listeners.remove(listener);
	}

	private boolean isRunning() {
		if (thread == null) {
			return false;
		}
		return thread.isAlive();
	}

	private void cleanUp() {
		listeners.clear();
		thread = null;
		plugin = null;
		lock.lock();
		try {
			// The flag is cleared under the lock, then every thread blocked in join is woken.
			running = false;
			jobFinished.signalAll();
		} finally {
			lock.unlock();
		}
	}

	private void informFinished() {
		for (JobListener listener : listeners) {
			listener.jobFinished(this);
		}
		// Listeners are notified before cleanUp clears them.
		cleanUp();
	}

	private void informFailed(String error) {
		for (JobListener listener : listeners) {
			listener.jobFailed(this, error);
		}
		cleanUp();
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void join() {
		try {
			lock.lock();
			// Loops because await can wake spuriously; only cleanUp ends the wait.
			while (running) {
				jobFinished.await();
			}
		} catch (InterruptedException e) {
			// An interrupt is logged and join returns without waiting further.
			Utils.logException(e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void jobFinished(FrameWorkPlugin source) {
		informFinished();
	}

	@Override
	public void progressChanged(FrameWorkPlugin source, int progress) {
		for (JobListener listener : listeners) {
			listener.progressChanged(this, progress);
		}
	}

	@Override
	public void jobFailed(FrameWorkPlugin source, String error) {
		informFailed(error);
	}

	public boolean isVisible() {
		return plugin.isVisible();
	}

	public long getStartTime() {
		return plugin.getStartTime();
	}

	public String getJobContext() {
		return plugin.getContextName();
	}
}
