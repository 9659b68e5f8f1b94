/*
 * Holds one variant together with per-alignment coverage and supporting read counts, kept in two
 * parallel lists indexed by alignment. A value of -1 in either list marks an alignment that could
 * not be measured. The accessors pass that -1 back to callers instead of a number.
 */
package genetics.apps.framework.data.external.compare.variants;

import genetics.lib.resources.variants.data.VariantGensearch;

import java.util.ArrayList;
import java.util.List;

public class AgregatedVariant {
	private final VariantGensearch base;
	private final List<Integer> coverage, reads;
	private boolean roi;

	public AgregatedVariant(VariantGensearch base, int alignment) {
		this.base = base;
		coverage = new ArrayList<Integer>();
		reads = new ArrayList<Integer>();
		addVariant(alignment, base);
	}

	public VariantGensearch getVariant() {return base;}

	/**
	 * Pads both lists with zeros so the alignment index exists. A null variant records 0 coverage
	 * and 0 reads; otherwise the values at index 0 of the variant's own counts are taken.
	 */
	public void addVariant(int alignment, VariantGensearch variant) {
		while (alignment >= coverage.size()) {
			coverage.add(0);
			reads.add(0);
		}
		int coverageValue = 0;
		int readsValue = 0;
		if (variant!=null) {
			coverageValue=variant.getCoverage(0);
			readsValue=variant.getReads(0);
		}

		reads.set(alignment, Integer.valueOf(readsValue));
		coverage.set(alignment, Integer.valueOf(coverageValue));
	}

	public int getCount() {return coverage.size();}

	/**
	 * For example, 12 reads over 40 coverage gives 0.3. It returns -1 when reads are -1 or
	 * coverage is zero or below, which avoids dividing by zero.
	 */
	public double getFrequency(int variant) {
		if (reads.get(variant).intValue()==-1) return -1;
		double r = reads.get(variant).intValue();
		int c = coverage.get(variant).intValue();
		if (c<=0) return -1;
		return r/((double)c);
	}

	/**
	 * Reports -1 whenever reads are -1, even if a real coverage value is stored.
	 */
	public int getCoverage(int variant) {
		if (reads.get(variant).intValue()==-1) return -1;
		return coverage.get(variant).intValue();
	}
	/**
	 * Uses set rather than add, so the index must already exist through addVariant or the
	 * constructor.
	 */
	public void setCoverage(int variant, int coverage) {this.coverage.set(variant, coverage);}
	public void setReads(int variant, int reads) {this.reads.set(variant, reads);}

	public boolean isOnRoi() {return roi;}
	public void setIsOnRoi(boolean roi) {this.roi=roi;}


}
