/*
 * Base for plugins whose runJob does the work, adding pausing, stopping, progress reporting and a
 * log. run first waits for an optional previous Joinable, then calls runJob unless a stop is
 * already pending. Subclasses wrap each unit of work in startProcessStep and endProcessStep, which
 * share a one-permit semaphore with pauseJob. They report through setProgress and then finished or
 * failed, which stamp the stop time and notify the registered ProgressListeners.
 */
package genetics.apps.framework.data.internal.jobs;

import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public abstract class AbstractJob implements FrameWorkPlugin, Runnable {
	/**
	 * One permit, held either by the worker during a step or by a pauser while paused.
	 */
	private Semaphore pause = new Semaphore(1);
	private boolean paused = false;
	protected boolean valid = false;

	private List<ProgressListener<FrameWorkPlugin>> listeners = Collections
			.synchronizedList(new ArrayList<ProgressListener<FrameWorkPlugin>>());

	protected volatile boolean stop = false;

	private long startTime = -1;
	private long stopTime = 0;
	private String log = "";
	private int lastProgress = 0;
	private AbstractJob me = this;

	private Joinable previous = null;
	private String failMessage = null;

	@Override
	public void run() {
		if (previous != null) {
			previous.join();
		}
		if (!stop) {
			runJob();
		} else {
			// A stop requested before the job starts still reports finished, so listeners learn
			// that the job ended.
			finished();
		}
	}

	@Override
	public void setPrevious(Joinable previous) {
		this.previous = previous;
	}

	public abstract void runJob();

	@Override
	public abstract String getName();

	@Override
	public void startJob() {
		stop = false;
		// Calls run directly on the calling thread.
		run();
	}

	@Override
	public void stopJob() {
		stop = true;
		// Releases a held pause so a worker blocked in startProcessStep can go on and see the stop
		// flag.
		releasePause();
	}

	/**
	 * Takes the permit away from the worker. The worker blocks at its next startProcessStep until
	 * resumeJob or stopJob releases it.
	 */
	@Override
	public void pauseJob() {
		try {
			pause.acquire();
			synchronized (this) {
				if (stop) {
					// The job was stopped meanwhile, so the permit goes back and the worker is not
					// left blocked.
					pause.release();
				} else {
					paused = true;
				}
			}
		} catch (InterruptedException e) {
			Utils.logException(e);
		}
	}

	@Override
	public void resumeJob() {
		releasePause();
	}

	/**
	 * Releases only when paused, so a resume without a pause cannot raise the semaphore to two
	 * permits.
	 */
	private synchronized void releasePause() {
		if (paused) {
			paused = false;
			pause.release();
		}
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public void addJobProgressListener(ProgressListener<FrameWorkPlugin> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeJobProgressListener(ProgressListener<FrameWorkPlugin> listener) {
		listeners.remove(listener);
	}

	@Override
	public long getTimeElapsed() {
		// stopTime stays 0 until finished or failed stamps it, and startTime stays -1 until the
		// first setProgress.
		return stopTime - startTime;
	}

	@Override
	public String getLog() {
		return log;
	}

	protected void appendLog(String line) {
		Utils.info(line);
		this.log = log + line + "\n";
	}

	protected void resetLog() {
		this.log = "";
	}

	protected void setProgress(int progress) {
		// The first progress report stamps the start time.
		if (startTime == -1) {
			startTime = System.currentTimeMillis();
		}

		// Reports only positive values that differ from the last one, so the sequence 0, 5, 5, 7
		// notifies 5 and then 7.
		if (progress > 0 && lastProgress != progress) {
			for (ProgressListener<FrameWorkPlugin> listener : listeners) {
				listener.progressChanged(me, progress);
			}
			this.lastProgress = progress;
		}
	}

	protected void finished() {
		stopTime = System.currentTimeMillis();
		for (ProgressListener<FrameWorkPlugin> listener : listeners) {
			listener.jobFinished(this);
		}
	}

	protected void failed(String error) {
		stopTime = System.currentTimeMillis();
		failMessage = error;
		for (ProgressListener<FrameWorkPlugin> listener : listeners) {
			listener.jobFailed(this, error);
		}
	}

	protected void startProcessStep() {
		try {
			pause.acquire();
		} catch (InterruptedException e) {
			Utils.logException(e);
		}
	}

	protected void endProcessStep() {
		pause.release();
		Thread.yield();
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public String getFailMessage() {
		return failMessage;
	}
}
