/*
 * Plain mutable holder for read statistics: each field has a getter and setter with no checks or
 * derived values, so whatever the quality check stores is returned unchanged.
 */
package genetics.apps.framework.gui.tools.importer.raw;

/**
 * Read count and read lengths of the raw data found by the quality check of the import wizard.
 * All values are 0 until set.
 */
public class RawMeta {

	private long reads;
	private int minLength;
	private int maxLength;
	/**
	 * Kept as a double so a fractional average is not rounded; nothing here ties it to minLength
	 * or maxLength.
	 */
	private double mediumLength;

	public long getReads() {
		return reads;
	}

	public void setReads(long reads) {
		this.reads = reads;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @return the average read length
	 */
	public double getMediumLength() {
		return mediumLength;
	}

	public void setMediumLength(double mediumLength) {
		this.mediumLength = mediumLength;
	}
}
