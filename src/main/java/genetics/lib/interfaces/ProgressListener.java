/*
 * Callbacks reporting a job's progress, success or failure, with a reason.
 */
package genetics.lib.interfaces;

public interface ProgressListener<E>
{
	public void jobFinished(E result);
	public void jobFailed(E result, String reason);
	public void progressChanged(E source, int currentProgress);
}
