/*
 * Reads per-position coverage values from a binary file through a random access reader opened at a
 * reference offset. In the same pass it builds a histogram of coverage values and records the
 * minimum, maximum and average coverage for each subregion of the region group that overlaps the
 * read range. All loading happens in the constructor. The public per-region getters take indexes
 * counted from the first overlapping subregion, which getRealIndex turns into region group
 * indexes.
 */
package genetics.lib.data.coverage;

import genetics.lib.data.binaryamount.BinaryAmountFactory;
import genetics.lib.data.binaryamount.interfaces.BinaryRandomAccess;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class CoverageReader {

	/**
	 * Histogram size used when the caller passes no positive maximum.
	 */
	private final static int MAX_COVERAGE = 1000;

	private final RegionGroup<? extends Region> regions;
	/**
	 * Histogram: the entry at index v counts the positions whose coverage, after clamping into
	 * range, equals v.
	 */
	private int[] coverage;
	/**
	 * Per-region arrays are sized for every subregion in the group; entries for subregions that do
	 * not overlap stay 0.
	 */
	private int[] mediumCoveragePerRegion;
	private int[] minimalCoveragePerRegion;
	private int[] maximalCoveragePerRegion;
	private final int referenceOffset;
	private int referenceEnd;
	private int coveredRegions = 0;
	/**
	 * Group index of the first overlapping subregion, or -1 until one is found; getRealIndex uses
	 * it as the base.
	 */
	private int firstCoveredRegion = -1;

	public CoverageReader(File binary, RegionGroup<? extends Region> regions, int offset) {
		this(binary, regions, offset, MAX_COVERAGE);
	}

	public CoverageReader(File binary, RegionGroup<? extends Region> regions, int offset, int maxCoverage) {
		this.regions = regions;
		referenceOffset = offset;
		// Clamps the histogram size: zero or negative becomes 1000, and anything above 65535
		// becomes 65535.
		if (maxCoverage <= 0) {
			maxCoverage = MAX_COVERAGE;
		}
		if (maxCoverage > 65535) {
			maxCoverage = 65535;
		}
		try {
			coverage = loadCoverageData(binary, maxCoverage);
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	private int[] loadCoverageData(File binary, int maxCoverage) throws IOException {
		int[] coverage = new int[maxCoverage];

		long start = System.currentTimeMillis();
		int maximum = 0;
		BinaryRandomAccess reader = BinaryAmountFactory.createRandomAccessReader(binary.getAbsolutePath(), referenceOffset);
		try {
		// The reader length becomes the end of the range tested for overlap, with referenceOffset
		// as its start.
		referenceEnd = (int) reader.getLength();

		mediumCoveragePerRegion = new int[regions.getSubregionCount()];
		minimalCoveragePerRegion = new int[regions.getSubregionCount()];
		maximalCoveragePerRegion = new int[regions.getSubregionCount()];

		for (int i = 0; i < regions.getSubregionCount(); i++) {
			Region region = regions.getSubregion(i);
			if (region.isOverlapping(referenceOffset, referenceEnd)) {
				if (firstCoveredRegion == -1) {
					firstCoveredRegion = i;
				}
				coveredRegions++;
				// Negative starts are clamped to 0 before reading: start -5 and stop 9 read
				// positions 0 to 9, a length of 10.
				int length = region.getStop() - Math.max(0, region.getStart()) + 1;
				int[] amount = reader.getRegion(Math.max(0, region.getStart()), length);
				long total = 0;
				int min = Integer.MAX_VALUE;
				int max = 0;
				for (int value : amount) {
					total += value;
					min = Math.min(min, value);
					max = Math.max(max, value);
					// Only the histogram bin is clamped into 0..length-1, so with 1000 bins a
					// value of 5000 counts in bin 999, while min, max and total keep 5000.
					value = Math.max(Math.min(coverage.length - 1, value), 0);
					coverage[value]++;
					maximum = Math.max(maximum, value);
				}
				minimalCoveragePerRegion[i] = min;
				maximalCoveragePerRegion[i] = max;
				// The divisor is the full unclamped span, so for start -5 and stop 9 the total is
				// divided by 15, not 10; integer division drops the fraction.
				mediumCoveragePerRegion[i] = (int) (total / (region.getStop() - region.getStart() + 1));
			}
		}
		} finally {
			// The finally block closes the reader whether or not a read throws.
			reader.close();
		}
		System.out.println("Loaded coverage in " + ((System.currentTimeMillis() - start) / 1000) + "s");
		// Trims the histogram to the highest bin seen; with no values read it keeps a single
		// entry.
		return Arrays.copyOfRange(coverage, 0, maximum + 1);
	}

	public int[] getCoverage() {
		return coverage;
	}

	public int getAverageCoveragePerRegion(int index) {
		return mediumCoveragePerRegion[getRealIndex(index)];
	}

	public int getMinimumCoveragePerRegion(int index) {
		return minimalCoveragePerRegion[getRealIndex(index)];
	}

	public int getMaximalCoveragePerRegion(int index) {
		return maximalCoveragePerRegion[getRealIndex(index)];
	}

	public int getRegions() {
		return coveredRegions;
	}

	public int getRegionStart(int index) {
		return this.regions.getSubregion(getRealIndex(index)).getStart();
	}

	public int getRegionStop(int index) {
		return this.regions.getSubregion(getRealIndex(index)).getStop();
	}

	public String getRegionName(int index) {
		return this.regions.getSubregion(getRealIndex(index)).getName();
	}

	public Region getRegion(int index) {
		return this.regions.getSubregion(getRealIndex(index));
	}

	/**
	 * Adds the first covered group index, so index 0 means the first overlapping subregion.
	 */
	private int getRealIndex(int index) {
		return firstCoveredRegion + index;
	}

}
