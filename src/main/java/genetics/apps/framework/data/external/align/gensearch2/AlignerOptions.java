/*
 * Holds a serializable set of alignment settings. The full constructor copies each argument into
 * the field of the same name, and each getter returns one field unchanged. Fields are protected so
 * subclasses can assign them directly.
 */
package genetics.apps.framework.data.external.align.gensearch2;

import java.io.Serializable;

public class AlignerOptions implements Serializable {

	/**
	 * Fixed serial ID lets stored instances load again after compatible changes to this class.
	 */
	protected static final long serialVersionUID = 6080179370588252917L;
	
	protected double errorMargin;
	protected double indelPercentage;
	protected double borderSkipPercentage;
	protected int maxIndelSize;
	
	protected boolean fullSearch;
	protected boolean improved;
	protected boolean moreIndels;
	protected boolean removeBadReads;
	protected boolean splicedAlignment;
	protected boolean isRNA;
	protected double precision;
	protected boolean replaceN;
	
	/**
	 * Leaves every numeric setting at zero and every flag false.
	 */
	public AlignerOptions() {
		
	}
	
	/**
	 * Arguments are positional, with several doubles and booleans in a row, so callers must keep
	 * this exact order.
	 */
	public AlignerOptions(double errorMargin, double indelPercentage, double borderSkipPercentage, int maxIndelSize, boolean fullSearch, boolean improved, boolean moreIndels,
			boolean removeBadReads, boolean splicedAlignment, boolean isRNA, double precision, boolean replaceN) {
		
		this.errorMargin = errorMargin;
		this.indelPercentage = indelPercentage;
		this.borderSkipPercentage = borderSkipPercentage;
		this.maxIndelSize = maxIndelSize;
		this.fullSearch = fullSearch;
		this.improved = improved;
		this.moreIndels = moreIndels;
		this.removeBadReads = removeBadReads;
		this.splicedAlignment = splicedAlignment;
		this.isRNA = isRNA;
		this.precision = precision;
		this.replaceN = replaceN;
	}
	
	public double getErrorMargin() {
		return errorMargin;
	}
	
	public double getIndelPercentage() {
		return indelPercentage;
	}
	
	public double getBorderSkipPercentage() {
		return borderSkipPercentage;
	}
	
	public int getMaxIndelSize() {
		return maxIndelSize;
	}
	
	public boolean isFullSearch() {
		return fullSearch;
	}
	
	/**
	 * Returns the improved flag as given to the constructor.
	 */
	public boolean doImproved() {
		return improved;
	}
	
	public boolean allowMoreIndels() {
		return moreIndels;
	}
	
	public boolean removeBadReads() {
		return removeBadReads;
	}
	
	public boolean isSplicedAlignment() {
		return splicedAlignment;
	}
	
	public boolean isRNA() {
		return isRNA;
	}
	
	public double getPrecision() {
		return precision;
	}
	
	public boolean replaceN() {
		return replaceN;
	}
}
