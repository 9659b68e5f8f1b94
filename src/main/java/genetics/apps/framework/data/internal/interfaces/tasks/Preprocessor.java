package genetics.apps.framework.data.internal.interfaces.tasks;

/**
 * Describes the output of a read-preprocessing step. Result indices run from 0 to getResults() -
 * 1.
 */
public interface Preprocessor {

	/**
	 * Lets the file know if there are two files that were used as input. By default it is assumed that this is false.
	 * 
	 * @return
	 */
	public boolean isPairedEnd();

	/**
	 * Returns the number of result files, one or two.
	 * 
	 * @return
	 */
	public int getResults();

	/**
	 * @param index
	 * @return the file name or "" if the index does not comply with {@link #getResults()}
	 */
	public String getResult(int index);
	
	/**
	 * @param index
	 * @return the second file name or "" if the index does not comply with {@link #getResults()}
	 */
	public String getResultPair(int index);

	/**
	 * Returns the number of sequences in i-th file (0 = first or if not existing -1) or if {@link #isPairedEnd()} it
	 * will return the total number of sequences in both files.
	 * 
	 * @param i
	 * @return
	 */
	public int getSequences(int i);

	/**
	 * Returns the number of discarded reads for multi input files only.
	 * 
	 * @return
	 */
	public int getDiscarded();
}
