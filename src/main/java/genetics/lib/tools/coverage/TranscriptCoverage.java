/*
 * Measures read coverage over a transcript's exons from a Sequence's per-base Quality data.
 * calculate loads each exon's region, widened by a margin and bounded by coding or full exon ends
 * according to the UTR flag. It fills per-exon means, minima and maxima with their positions, plus
 * the fraction of bases meeting each MIN_COVERAGE_LEVELS threshold and the transcript-wide totals.
 * At the end it reloads the Sequence's previous region, so the Sequence is shared state. Getters
 * return zeros or false until calculate has run.
 */
package genetics.lib.tools.coverage;

import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Transcript;
import genetics.lib.tools.Utils;

import java.util.List;

public class TranscriptCoverage {

	public static final boolean DEFAULT_UTR_USAGE = false;

	public static final int DEFAULT_MARGIN = 0;

	private final Transcript transcript;
	private final Sequence sequence;

	/**
	 * Mean of coverage index 0 over every base loaded across all exons, truncated to int.
	 */
	private int medium;

	private final int[] mediumExon;
	private final int[] mediumExonForward;
	private final int[] mediumExonBackward;

	private int min;
	private final int[] minExon;
	private final int[] minExonPos;
	private int max;
	private final int[] maxExon;
	private final int[] maxExonPos;

	/**
	 * Set in calculate to whether the exon's coding start is above zero.
	 */
	private final boolean[] codingExon;

	public static final int[] MIN_COVERAGE_LEVELS = { 1, 10, 20, 50, 100, 500 };
	// per level, per exon
	private final double[][] minCoverage;

	/**
	 * False selects coding bounds and true selects full exon bounds; set it before calculate,
	 * since changing it does not recompute results.
	 */
	private boolean includeUTR = DEFAULT_UTR_USAGE;

	// over whole transcript
	private final double[] minCoverageTranscript = new double[MIN_COVERAGE_LEVELS.length];

	public TranscriptCoverage(final Sequence sequence,
			final Transcript transcript) {
		this.sequence = sequence;
		this.transcript = transcript;
		final int exons = transcript.getExons();
		mediumExonForward = new int[exons];
		mediumExonBackward = new int[exons];
		mediumExon = new int[exons];
		minExon = new int[exons];
		maxExon = new int[exons];
		minExonPos = new int[exons];
		maxExonPos = new int[exons];
		codingExon = new boolean[exons];
		minCoverage = new double[MIN_COVERAGE_LEVELS.length][exons];

	}

	public int getExons() {
		return mediumExonForward.length;
	}

	public Transcript getTranscript() {
		return transcript;
	}

	private int getExonStart(final Exon exon) {
		if (includeUTR) {
			return exon.getStart();
		}
		return exon.getCodingStart();
	}

	private int getExonStop(final Exon exon) {
		if (includeUTR) {
			return exon.getStop();
		}
		return exon.getCodingStop();
	}

	/**
	 * 
	 * @param margin
	 *            how many bp around each exon to include
	 */
	public void calculate(final int margin) {
		// Long sums keep large per-base totals from overflowing int.
		long total = 0;
		int read = 0;
		// These sentinels are replaced by the first base read; if no bases are read at all, they
		// stay at these extremes.
		min = Integer.MAX_VALUE;
		max = Integer.MIN_VALUE;

		// Saved so the caller's region can be reloaded once all exons have been read.
		final int start = sequence.getRegionStart();
		final int stop = sequence.getRegionEnd();

		// how many bp over different levels
		final int[] minTranscriptCoverage = new int[MIN_COVERAGE_LEVELS.length];

		for (int i = 0; i < transcript.getExons(); i++) {
			final Exon exon = transcript.getExon(i);
			codingExon[i] = exon.getCodingStart() > 0;

			// Example: coding bounds 100 to 199 with margin 5 call loadRegion(95, 205), which the
			// length check below expects to yield 110 bases.
			sequence.loadRegion(getExonStart(exon) - margin,
					getExonStop(exon) + margin + 1);

			final List<Quality> region = sequence.getRegionQuality();

			long exonTotalForward = 0;
			long exonTotalBackward = 0;

			minExon[i] = Integer.MAX_VALUE;
			maxExon[i] = Integer.MIN_VALUE;

			// how many bp of exon are over level
			final int[] minExonCoverage = new int[MIN_COVERAGE_LEVELS.length];

			for (int qualPos = 0; qualPos < region.size(); qualPos++) {
				final Quality q = region.get(qualPos);
				// Index 0 feeds the transcript totals, extremes and level counts, while indices 1
				// and 2 feed the exon's forward and backward sums.
				final int coverage = q.getCoverage(0);
				total += coverage;
				read++;
				min = Math.min(min, coverage);
				max = Math.max(max, coverage);

				exonTotalForward += q.getCoverage(1);
				exonTotalBackward += q.getCoverage(2);

				// remember the min and max
				if (minExon[i] > coverage) {
					minExon[i] = coverage;
					minExonPos[i] = getExonStart(exon) - margin + qualPos;
				}
				if (maxExon[i] < coverage) {
					maxExon[i] = coverage;
					maxExonPos[i] = getExonStart(exon) - margin + qualPos;
				}

				// coverage level checks
				for (int levelIndex = 0; levelIndex < MIN_COVERAGE_LEVELS.length; levelIndex++) {
					// bp with higher coverage than min
					if (coverage >= MIN_COVERAGE_LEVELS[levelIndex]) {
						minExonCoverage[levelIndex]++;
						minTranscriptCoverage[levelIndex]++;

					}
				}

			}

			// divide by the expected region length
			final int length = getExonStop(exon) + margin
					- (getExonStart(exon) - margin) + 1;
			// A size mismatch only warns; the fractions and means below still divide by the
			// expected length, not by the bases read.
			if (length != region.size()) {
				Utils.warning("Transcript coverage region wasnt right size");
				Utils.warning("Should be " + length + " but was "
						+ region.size());
				Utils.warning("Start " + (getExonStart(exon) - margin)
						+ " Stop " + (getExonStop(exon) + margin));
			}
			if (length > 0) {
				for (int levelIndex = 0; levelIndex < MIN_COVERAGE_LEVELS.length; levelIndex++) {
					minCoverage[levelIndex][i] = minExonCoverage[levelIndex]
							/ (double) length;
				}
				// Integer division truncates, so a forward sum of 250 over 110 bases gives 2.
				mediumExonForward[i] = (int) (exonTotalForward / length);
				mediumExonBackward[i] = (int) (exonTotalBackward / length);
				mediumExon[i] = (int) ((exonTotalBackward + exonTotalForward) / length);

			} else {
				for (int levelIndex = 0; levelIndex < MIN_COVERAGE_LEVELS.length; levelIndex++) {
					minCoverage[levelIndex][i] = 0;
				}
				mediumExonForward[i] = 0;
				mediumExonBackward[i] = 0;
				mediumExon[i] = 0;
			}

			// An exon with no loaded bases reports 0 instead of the sentinels.
			if (minExon[i] == Integer.MAX_VALUE) {
				minExon[i] = 0;
			}

			if (maxExon[i] == Integer.MIN_VALUE) {
				maxExon[i] = 0;
			}

		}

		// Transcript fractions divide by the bases actually read, unlike the exon fractions, which
		// use the expected length.
		for (int levelIndex = 0; levelIndex < MIN_COVERAGE_LEVELS.length; levelIndex++) {
			minCoverageTranscript[levelIndex] = read > 0 ? minTranscriptCoverage[levelIndex]
					/ (double) read : 0;
		}

		medium = read > 0 ? (int) (total / read) : 0;
		// restore the previously loaded region
		sequence.loadRegion(start, stop);
	}

	public int getMediumCoverage() {
		return medium;
	}

	public int getMediumExonCoverageForward(final int exon) {
		return mediumExonForward[exon];
	}

	public int getMediumExonCoverageBackward(final int exon) {
		return mediumExonBackward[exon];
	}

	public int getMediumExonCoverage(final int exon) {
		return mediumExon[exon];
	}

	public int getMaxCoverage() {
		return max;
	}

	public int getMaxExonCoverage(final int exon) {
		return maxExon[exon];
	}

	public int getMaxExonPosition(final int exon) {
		return maxExonPos[exon];
	}

	public int getMinCoverage() {
		return min;
	}

	public int getMinExonCoverage(final int exon) {
		return minExon[exon];
	}

	public int getMinExonPosition(final int exon) {
		return minExonPos[exon];
	}

	public boolean isCodingExon(final int index) {
		return codingExon[index];
	}

	public boolean isReverse() {
		return transcript.isReverse();
	}

	public int getMinCoverageLevels() {
		return MIN_COVERAGE_LEVELS.length;
	}

	public int getMinCoverageLevel(final int index) {
		return MIN_COVERAGE_LEVELS[index];
	}

	/**
	 * Pct of bps with at least level
	 */
	public double[] getMinCoverageExon(final int exon) {
		// Copies one exon's column so callers get per-level fractions without holding the internal
		// array.
		final double[] exonMinCoverage = new double[MIN_COVERAGE_LEVELS.length];
		for (int i = 0; i < exonMinCoverage.length; i++) {
			exonMinCoverage[i] = minCoverage[i][exon];
		}
		return exonMinCoverage;
	}

	public boolean hasMinCoverage(final int exon, final int coverage,
			final double minPercentage) {
		// Returns false as soon as any threshold at or below coverage has a smaller fraction than
		// minPercentage; with coverage 20, only levels 1, 10 and 20 are checked.
		for (int i = 0; i < MIN_COVERAGE_LEVELS.length; i++) {
			if (minCoverage[i][exon] < minPercentage
					&& MIN_COVERAGE_LEVELS[i] <= coverage) {
				return false;
			}
		}
		return true;
	}

	public double getMinTranscriptCoverage(final int level) {
		return minCoverageTranscript[level];
	}

	public boolean useUTR() {
		return includeUTR;
	}

	public void setIncludeUTR(final boolean utr) {
		includeUTR = utr;
	}

}
