/*
 * Accumulates counts and histograms over variants that are passed one at a time to addVariant,
 * which updates every structure in a single call. The getters return the field arrays themselves
 * rather than copies, so callers see later additions and any writes they make change the counts.
 */
package genetics.apps.framework.gui.tools.variants.alignment.frequency;

import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

public class VariantStatsCalculator {

	/**
	 * The index is the frequency in percent rounded to the nearest 5, so only multiples of 5 from
	 * 0 to 100 are filled.
	 */
	private final int[] all = new int[101];
	private final int[] mismatches = new int[101];
	private final int[] coverage = new int[3000];
	private int transitions = 0;
	private int transversions = 0;
	private int deletions = 0;
	private int insertions = 0;
	private int snp = 0;
	private int maxCoverage = 0;
	private final int[] indel = new int[101];

	public void addVariant(VariantGensearch variant) {
		// Frequency binned in steps of 5 percent
		int index = (int) (Math.round(variant.getFrequency() * 20) * 5);
		if(variant.getReference().length() == variant.getReality().length()) {
			mismatches[index]++;
		}
		all[index]++;

		// Indel histogram: deletions left of index 50, insertions right of it
		if(variant.isDeletion()) {
			deletions++;

			// The length is the reference length minus one, kept between 0 and 50. A four-base
			// reference gives 3, which is index 47.
			int deletionLength = Math.max(
					Math.min(50, variant.getReference().length()-1),0);

			indel[50-deletionLength]++;
		}
		else if(variant.isInsertion()) {
			insertions++;

			// The length is the number of extra bases in the reality, capped at 50. Reference A
			// with reality ATT gives 2, which is index 52.
			int insertionLength = Math.min(50,
					variant.getReality().length() - variant.getReference().length());
			indel[50+insertionLength]++;
		}
		else {
			snp++;
		}

		// Only variants that are neither deletions nor insertions get a Ti/Tv class. If the
		// reality equals the transition of the reference, the variant is a transition; otherwise
		// it is a transversion.
		if(!variant.isDeletion() && !variant.isInsertion()) {
			if(Utils.transition(variant.getReference()).equals(variant.getReality())) {
				transitions++;
			}
			else {
				transversions++;
			}
		}

		// Coverages of 2999 or more all land in the last bin, while maxCoverage keeps the
		// unclamped value.
		int coverageIndex = Math.min(variant.getCoverage(),coverage.length-1);
		coverage[coverageIndex]++;
		maxCoverage = Math.max(maxCoverage, variant.getCoverage());
	}

	public int[] getAll() {
		return all;
	}

	public int[] getMismatches() {
		return mismatches;
	}

	public int getSNPs() {
		return snp;
	}

	public int getDels() {
		return deletions;
	}

	public int getIns() {
		return insertions;
	}

	public int getTransistions() {
		return transitions;
	}

	public int getTransversions() {
		return transversions;
	}

	public int[] getIndelLengths() {
		return indel;
	}

	public int[] getCoverages() {
		return coverage;
	}

	public int getMaxCoverage() {
		return maxCoverage;
	}
}
