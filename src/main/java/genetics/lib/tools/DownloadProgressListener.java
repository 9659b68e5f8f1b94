package genetics.lib.tools;

/**
 * Receives the progress of a download, see Cache.copy
 */
public interface DownloadProgressListener {

	/**
	 * @param percent share of the download done so far, 0 to 100
	 */
	public void updateDownloadProgress(int percent);
}
