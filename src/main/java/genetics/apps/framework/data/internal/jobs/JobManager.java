/*
 * Keeps a list of active jobs and tells FrameWorkJobListeners when jobs are added or removed by
 * hand. It registers itself on each added job, so a job that finishes or fails drops out of the
 * list. Only removeJob fires jobRemoved.
 */
package genetics.apps.framework.data.internal.jobs;

import genetics.apps.framework.data.internal.interfaces.FrameWorkJobListener;
import genetics.apps.framework.data.internal.interfaces.JobListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JobManager implements JobListener {

	/**
	 * Copy-on-write so plugin threads can remove finished jobs while other threads read the list.
	 */
	private List<FrameWorkJob> jobs = new CopyOnWriteArrayList<FrameWorkJob>();
	private List<FrameWorkJobListener> listeners = new ArrayList<FrameWorkJobListener>();

	public void addJob(FrameWorkJob job) {
		jobs.add(job);
		job.addJobListener(this);
		informListenersAdded(job);
	}

	public void removeJob(FrameWorkJob job) {
		jobs.remove(job);
		informListenersRemoved(job);
	}

	public int getJobs() {
		return jobs.size();
	}

	public FrameWorkJob getJob(int index) {
		return jobs.get(index);
	}

	public void addJobListener(FrameWorkJobListener listener) {
		listeners.add(listener);
	}

	private void informListenersRemoved(FrameWorkJob job) {
		for (FrameWorkJobListener listener : listeners) {
			listener.jobRemoved(job);
		}
	}

	private void informListenersAdded(FrameWorkJob job) {
		for (FrameWorkJobListener listener : listeners) {
			listener.jobAdded(job);
		}
	}

	@Override
	public void progressChanged(FrameWorkJob job, int percent) {
	}

	@Override
	public void jobFinished(FrameWorkJob job) {
		jobs.remove(job);
	}

	@Override
	public void jobFailed(FrameWorkJob job, String errorMessage) {
		jobs.remove(job);
	}

}
