/*
 * A job entry that represents a remote aligner serving requests; run simply blocks until the job
 * ends. The end semaphore is released either by stopJob, which also force-stops the server, or by
 * alignmentFinished, which also tells registered listeners that the job finished. Pause, resume,
 * startJob and setPrevious do nothing, and the job always reports itself valid, available and
 * visible.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.jobs.Joinable;
import genetics.lib.interfaces.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RemoteAlignerJob implements FrameWorkPlugin {

	private final List<ProgressListener<FrameWorkPlugin>> listeners = new ArrayList<>();

	private final RemoteGenericWorkerNode server;
	private final long startTime;
	/**
	 * Zero permits, so run blocks until the first release.
	 */
	private final Semaphore end = new Semaphore(0);

	public RemoteAlignerJob(RemoteGenericWorkerNode server) {
		this.server = server;
		startTime = System.currentTimeMillis();
	}
	
	@Override
	public void run() {
		try {
			// An interruption is printed and run returns as if the job had ended.
			end.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setPrevious(Joinable previous) {

	}

	@Override
	public String getName() {
		return "Remote aligner";
	}

	@Override
	public String getLog() {
		return "";
	}

	@Override
	public void startJob() {
		
	}

	@Override
	public void stopJob() {
		end.release();
		server.forcedStop();
		
	}

	@Override
	public void pauseJob() {

	}

	@Override
	public void resumeJob() {

	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void addJobProgressListener(ProgressListener<FrameWorkPlugin> listener) {
		// Duplicate registrations are ignored, so a listener is notified once per finish.
		if (!listeners.contains(listener))
			listeners.add(listener);		
	}

	@Override
	public long getTimeElapsed() {
		// Measured from construction, not from run.
		return System.currentTimeMillis() - startTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public boolean isVisible() {
		return true;
	}
	
	public void alignmentFinished() {
		end.release();
		for (ProgressListener<FrameWorkPlugin> listener : listeners)
			listener.jobFinished(this);
	}

	@Override
	public void removeJobProgressListener(ProgressListener<FrameWorkPlugin> listener) {
		listeners.remove(listener);
	}

	@Override
	public String getFailMessage() {
		return null;
	}

	@Override
	public String getContextName() {
		return "";
	}

}
