/*
 * Callback that receives a new progress value each time a task's progress changes.
 */
package genetics.lib.data.interfaces;

public interface BasicProgressListener {

    public void setProgressChanged(double progress);

}
