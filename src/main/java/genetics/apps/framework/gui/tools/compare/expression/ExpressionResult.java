/*
 * Holds one region's comparison outcome: the two group values, test statistics (p, t, degrees of
 * freedom), coverage and region-of-interest flags, and per-sample value lists for plotting. The
 * constructor sets the final fields, and setters fill in the q-value, the FDR status and the value
 * lists later. Equality and hashing use only the region, so two results for the same region are
 * equal in sets and maps.
 */
package genetics.apps.framework.gui.tools.compare.expression;

import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.resources.genome.Chromosome;

import java.util.ArrayList;
import java.util.List;

public class ExpressionResult {
	
	public ExpressionResult(Chromosome chromosome, ExpressedRegion region, double reference, double other, double pvalue, double tvalue, double df, boolean correctCoverage, boolean isRoI, double cpm) {
		super();
		this.region = region;
		this.reference = reference;
		this.other = other;
		this.correctCoverage = correctCoverage;
		this.chromosome = chromosome;
		this.pvalue = pvalue;
		this.tvalue = tvalue;
		this.df = df;
		this.isRoi = isRoI;
		this.cpm = cpm;
	}
	
	public double getPValue() {
		return pvalue;
	}
	
	public double getTTest() {
		return tvalue;
	}
	
	public double getDF() {
		return df;
	}
	
	public ExpressedRegion getRegion() {
		return region;
	}

	public double getReference() {
		return reference;
	}

	public double getOther() {
		return other;
	}

	public double getCPM() {
		return cpm;
	}

	/**
	 * Relative change of other against reference, with equal values returning 0 early; e.g.
	 * reference 4 and other 6 give (6-4)/4 = 0.5.
	 */
	public double getChange() {
		if(reference == other) {
			return 0;
		}
		double difference = other - reference;
		return difference/reference;
	}
	
	/**
	 * Ratio other/reference, e.g. 6/4 = 1.5; a reference not above zero goes to the else branch,
	 * which gives 1 when other is also 0 and positive infinity otherwise.
	 */
	public double getFoldChange() {
		double change = 0;
		if(reference > 0) {
			change = other / reference;
		} else {
			if(other == 0) {
				change = 1;
			} else {
				change = Double.POSITIVE_INFINITY;
			}
		}
		return change;
	}

	public boolean hasEnoughCoverage() {
		return correctCoverage;
	}

	public Chromosome getChromosome() {
		return chromosome;
	}

	public boolean isRoI() {
		return isRoi;
	}

	public void setQValue(double qValue) {
		this.qValue = qValue;
	}
	
	public double getQValue() {
		return qValue;
	}

	public boolean hasPassedFDR() {
		return passedFDR;
	}
	
	public void setPassedFDR(boolean passedFDR) {
		this.passedFDR = passedFDR;
	}

	/**
	 * Value per thousand units of the region's summed sub-region length, e.g. reference 50 over a
	 * length of 2000 gives 25.
	 */
	public double getRefPerThousand() {
		return reference / region.getSubRegionsLength() * 1000;
	}
	
	public double getOtherPerThousand() {
		return other / region.getSubRegionsLength() * 1000;
	}

	public void setReferenceValue(List<Double> values) {
		this.referenceValues = values;
	}
	
	public void setOtherValue(List<Double> values) {
		this.otherValues = values;
	}
	
	public List<Double> getReferenceValues() {
		return referenceValues;
	}
	
	public List<Double> getOtherValues() {
		return otherValues;
	}

	private final ExpressedRegion region;
	private final boolean correctCoverage;
	private final double reference;
	private final double other;
	private final Chromosome chromosome;
	private final double pvalue;
	private final double tvalue;
	private final double df;
	private final boolean isRoi;
	private final double cpm;

	/**
	 * Defaults that hold until setQValue and setPassedFDR are called: a MAX_VALUE q-value and not
	 * passed.
	 */
	private double qValue = Double.MAX_VALUE;
	private boolean passedFDR = false;
	private List<Double> otherValues = new ArrayList<>();
	private List<Double> referenceValues = new ArrayList<>();

	/**
	 * Hashes on the region alone, so it agrees with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExpressionResult other = (ExpressionResult) obj;
		if (region == null) {
			if (other.region != null)
				return false;
		} else if (!region.equals(other.region))
			return false;
		return true;
	}
	
	
	
}
