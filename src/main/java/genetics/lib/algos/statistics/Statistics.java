/*
 * Static helpers for a harmonic-sum factor, binomial probabilities, and tests comparing observed
 * allele counts with a split expected from the 2% PRIOR. getTest picks Fisher's exact test when
 * the four table counts sum to at most 200, and chi-square above that.
 */
package genetics.lib.algos.statistics;

import org.apache.commons.math3.stat.inference.ChiSquareTest;

public class Statistics {

	public static final double PRIOR = 0.02; 
	
	/**
	 * Sums 1 + 1/2 + ... + 1/(n-1); for example, n = 4 gives about 1.833, and n of 2 or less gives
	 * 1.0.
	 */
	public static double getWattersonFactor(int n) {
		double value = 1.0;
		for(int i=2; i<n; i++) {
			value += 1.0/i;
		}
		return value;
	}
			
	/**
	 * Sums the binomial terms from success up to samples, giving P(X >= success).
	 */
	public static double cumulativeBinomialProbability(int samples, int success, double probability) {
		double total = 0.0;
		for(int i=success; i<=samples; i++) {
			double temp = binomialProbability(samples, i, probability);
			total+=temp;
		}
		return total;
	}
	
	public static double binomialProbability(int samples, int success, double probability) {
		double temp = combinations(samples, success);
		temp *= Math.pow(probability,success);
		temp *= Math.pow(1.0-probability, samples-success);
		return temp;
	}

	public static long combinations(int n, int k) {
		long coeff = 1;
		// Each step multiplies by (n-k+i) and divides by i, keeping an exact running coefficient:
		// n=5, k=2 gives 4, then 10.
		for (int i = 1; i <= k; i++) {
			coeff = coeff * (n - k + i) / i;
		}
		return coeff;
	}
	
	public static double chiSquareBase(int coverage, int allele) {
        ChiSquareTest test = new ChiSquareTest();
        int read2 = allele;
        int read1 = coverage-read2;
        // The expected error count is truncated, so coverage 120 gives 2 rather than 2.4, leaving
        // 118 for the others.
        int errorAllele = (int)(coverage * PRIOR);
        int errorOthers = coverage-errorAllele;
        return test.chiSquareTest(new long[][] {
            {read1, read2},
            {errorOthers, errorAllele},
        });
    }

    private static StatisticalTest getTest(int coverage) {
        if(coverage <= FishersExactTest.FISHER_MAX_COVERAGE) {
            return new FishersExactTest();
        } else {
            return new ChiSquare();
        }
    }

    public static double getProbability(int expectedA, int expectedB, int realA, int realB) {
        // Both rows count the same reads, so a coverage of 100 sums to 200 and still uses Fisher's
        // test.
        StatisticalTest test = getTest(expectedA+expectedB+realA+realB);
        return test.isEqual(expectedA, expectedB, realA, realB);
    }

    /**
     * Compares the PRIOR-based expected split (coverage × PRIOR, rest) with the observed split
     * (reads, rest). Because the table totals twice the coverage, Fisher's test applies up to a
     * coverage of 100.
     */
    public static double artefactProbabilityHomozygous(int coverage, int reads) {
        int expectedA = (int)(coverage * PRIOR);
        int expectedB = coverage-expectedA;
        int actualA = reads;
        int actualB = coverage-actualA;
        StatisticalTest test = getTest(expectedA+expectedB+actualA+actualB);
        return test.isEqual(expectedA, expectedB, actualA, actualB);
    }

}
