package genetics.apps.framework.data.internal.interfaces.tasks;

import genetics.apps.framework.data.external.quality.RawDataReaderQualityChecker;

/**
 * Read statistics gathered over an input file. Length and count getters are only meaningful once
 * the job has finished.
 */
public interface QualityChecker {

	/**
	 * Returns the average length of all sequences.
	 * 
	 * @return
	 */
	public abstract double getMediumLength();

	/**
	 * Returns the shortest sequence.
	 * 
	 * @return
	 */
	public abstract int getMinLength();

	/**
	 * Returns the longest sequence.
	 * 
	 * @return
	 */
	public abstract int getMaxLength();

	/**
	 * Returns the number of sequences.
	 * 
	 * @return
	 */
	public abstract long getSequences();

	/**
	 * Checks if an error has occurred.
	 * 
	 * @return
	 */
	public boolean hasErrors();

	/**
	 * Enables the advanced statistics. If the results are required, this function must be called before the job is
	 * started.
	 * 
	 * @param advancedStatistics
	 */
	public void enableAdvancedStatistics(boolean advancedStatistics);

	/**
	 * Helper method to check if advanced statistics have been enabled.
	 * 
	 * @return
	 */
	public boolean hasAdvancedStatistics();

	/**
	 * Returns the sequence length distribution.
	 * 
	 * @return
	 */
	public int[] getSequenceLengthDistribution();

	/**
	 * Returns the GC Percentage distribution.
	 * 
	 * @return
	 */
	public int[] getGCContentDistribution();

	/**
	 * Returns the N percentage distribution.
	 * 
	 * @return
	 */
	public int[] getNContentDistribution();

	/**
	 * Returns the distribution of quality scores.
	 * 
	 * @return
	 */
	public int[] getQualityDistribution();

	/**
	 * Returns the distribution of A scores per base position
	 * 
	 * @return
	 */
	public double[] getADistrbution();

	/**
	 * Returns the distribution of C scores per base position
	 * 
	 * @return
	 */
	public double[] getCDistrbution();

	/**
	 * Returns the distribution of T scores per base position
	 * 
	 * @return
	 */
	public double[] getTDistrbution();

	/**
	 * Returns the distribution of G scores per base position
	 * 
	 * @return
	 */
	public double[] getGDistrbution();

	/**
	 * Returns the quality distributions per base per sequence
	 * 
	 * @return
	 */
	public double[] getQualityDistributionPerBase();

	/**
	 * Returns the most frequently used k-mers at the beginning of the sequences.
	 * 
	 * @return
	 */
	public RawDataReaderQualityChecker.KMer[] getStartingKMers();

	/**
	 * Returns the most frequently used k-mers at the end of the sequences.
	 * 
	 * @return
	 */
	public RawDataReaderQualityChecker.KMer[] getEndingKMers();

	public boolean testedAllSequences();

}
