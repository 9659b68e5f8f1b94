/*
 * Holds one chromosome interval with coverage statistics comparing a sample against a reference,
 * and labels the interval as a deletion, duplication or unknown change. The classification comes
 * only from the stored difference value: getType reads it and getName reports the resulting label
 * in place of the inherited region name. Every statistic is filled in through setters after
 * construction, so a newly built region classifies with a difference of 0.0. Affected genes and an
 * optional region-of-interest name are attached separately.
 */
package genetics.apps.framework.data.external.compare.coverage;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.roi.Region;
import genetics.lib.resources.genome.Chromosome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoverageRegion extends Region {
	/**
	 * Each constant carries the text that toString returns, so printing a Type or calling getName
	 * gives the readable label rather than the constant name.
	 */
	public enum Type {
		HeteroZygoteDeletion ("Deletion, heterozygous") , HomozygoteDeletion("Deletion, homozygous"), HeteroZygoteDuplication("Duplication, heterozygous"), HomozygoteDuplication("Duplication, homozygous"), Unknown("Unknown");
		public String name;

		private Type(String name) {
			this.name=name;
		}

		@Override
		public String toString() {return name;}
	}

	private final Chromosome chromosome;
	/**
	 * difference is the only field that getType reads; the min and max values are stored for
	 * callers and play no part in the classification.
	 */
	private double difference, maxDifference, minDifference;
	private double foldChange, maxfoldChange, minFoldChange;
	private int minCoverage, maxCoverage;
	private double averageCoverageRef;
	private double averageCoverageOther;
	private double pValue;
	private int referenceMinCoverage;
	private int referenceMaxCoverage;
	private int referenceAverageCoverage;
	/**
	 * Stays -1 until setOriginalRegionLength is called, so -1 means no length was recorded.
	 */
	private int originalRegionLength = -1;
	/**
	 * Starts as an empty list and is replaced outright by setAffectedGenes.
	 */
	private List<Gene> affectedGenes = new ArrayList<>();
	/**
	 * null means the region is not on a region of interest; isOnRoI and getRoIName both test for
	 * it.
	 */
	private String roiName=null;

	public CoverageRegion(Chromosome chromosome, int start, int stop) {
		super(start, stop);
		this.chromosome = chromosome;
	}

	public double getDifference() {return difference;}
	public void setDifference(double difference) {this.difference = difference;}
	public double getMaxDifference() {return maxDifference;}
	public void setMaxDifference(double maxDifference) {this.maxDifference = maxDifference;}
	public double getMinDifference() {return minDifference;}
	public void setMinDifference(double minDifference) {this.minDifference = minDifference;}
	public int getMinCoverage() {return minCoverage;}
	public void setMinCoverage(int minCoverage) {this.minCoverage = minCoverage;}
	public int getMaxCoverage() {return maxCoverage;}
	public void setMaxCoverage(int maxCoverage) {this.maxCoverage = maxCoverage;}

	public int getReferenceMinCoverage() {return referenceMinCoverage;}
	public void setReferenceMinCoverage(int referenceMinCoverage) {this.referenceMinCoverage = referenceMinCoverage;}
	public int getReferenceMaxCoverage() {return referenceMaxCoverage;}
	public void setReferenceMaxCoverage(int referenceMaxCoverage) {this.referenceMaxCoverage = referenceMaxCoverage;}

	public double getpValue() {return pValue;}
	public void setpValue(double pValue) {this.pValue = pValue;}

	public void setFoldChange(double fc) {foldChange = fc;}
	public double getFoldChange() {return foldChange;}
	public void setMinFoldChange(double fc) {minFoldChange = fc;}
	public double getMinFoldChange() {return minFoldChange;}
	public void setMaxFoldChange(double fc) {maxfoldChange = fc;}
	public double getMaxFoldChange() {return maxfoldChange;}

	public double getAverageCoverageReference() {return averageCoverageRef;}
	public void setAverageCoverageReference(double averageCoverageRef) {this.averageCoverageRef = averageCoverageRef;}
	public double getAverageCoverageOther() {return averageCoverageOther;}
	public void setAverageCoverageOther(double averageCoverageOther) { this.averageCoverageOther= averageCoverageOther;}
	public int getReferenceAverageCoverage() {return referenceAverageCoverage;}
	public void setReferenceAverageCoverage(int referenceAverageCoverage) {this.referenceAverageCoverage = referenceAverageCoverage;}

	/**
	 * The thresholds are checked in order. For example, 0.5 lies between 0.25 and 0.8, giving a
	 * heterozygous deletion; 0.9 is Unknown; 1.0 fails the first test and is below 1.2, so
	 * Unknown; 1.5 gives a heterozygous duplication; 2.0 gives a homozygous one. The boundaries
	 * fall as follows: exactly 0.25 is homozygous and exactly 0.8 is heterozygous.
	 */
	public Type getType() {
		if (difference<1.0) {
			if (difference>0.8) return Type.Unknown;
			if (difference>0.25) return Type.HeteroZygoteDeletion;
			return Type.HomozygoteDeletion;
		}
		if (difference<1.2) return Type.Unknown;
		if (difference<1.75) return Type.HeteroZygoteDuplication;
		return Type.HomozygoteDuplication;
	}

	/**
	 * Recomputed on every call, so the name follows any later setDifference.
	 */
	@Override
	public String getName() {return getType().toString();}

	/**
	 * Returns a read-only view over the list the caller passed to setAffectedGenes, not a copy.
	 * Changes made to that list through the setter's original reference still show through.
	 */
	public List<Gene> getAffectedGenes() {return Collections.unmodifiableList(affectedGenes);}
	public void setAffectedGenes(List<Gene> genes) {this.affectedGenes=genes;}

	public Chromosome getChromosome() {return chromosome;}

	public void setRoIName(String roi) {this.roiName = roi;}
	public String getRoIName() {return roiName==null?"":roiName;}
	/**
	 * True for any non-null name, including an empty one, even though getRoIName reports an empty
	 * string the same way for null.
	 */
	public boolean isOnRoI() {return roiName!=null;}

	public void setOriginalRegionLength(int length) {originalRegionLength = length;}
	public int getOriginalRegionLength() {return originalRegionLength;}
}
