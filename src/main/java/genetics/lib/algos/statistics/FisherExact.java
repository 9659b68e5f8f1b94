/*
 * Computes two-sided Fisher exact p-values for 2x2 tables. The constructor fills a table of log
 * factorials once. getP turns four counts into a hypergeometric probability from sums of that
 * table. getCumlativeP runs getP over every table with the same margins and adds up the ones no
 * more likely than the observed table.
 */
package genetics.lib.algos.statistics;

/**
 * Fisher's exact test for 2x2 tables, with the log factorials precomputed up to the largest table
 * total expected.
 */
public class FisherExact {

    /**
     * logFactorial[i] = ln(i!)
     */
    private final double[] logFactorial;

    public FisherExact(int maxTotal) {
        // Index 0 keeps its default 0.0, which is ln(0!), so the loop starts at 1. A count or
        // total above maxTotal makes getP throw ArrayIndexOutOfBoundsException.
        logFactorial = new double[maxTotal + 1];
        for (int i = 1; i <= maxTotal; i++) {
            logFactorial[i] = logFactorial[i - 1] + Math.log(i);
        }
    }

    /**
     * Probability of the table [[a, b], [c, d]] among all tables with the same row and column sums
     */
    private double getP(int a, int b, int c, int d) {
        int n = a + b + c + d;
        // Summing logs and taking exp once keeps large factorials from overflowing a double.
        return Math.exp(logFactorial[a + b] + logFactorial[c + d] + logFactorial[a + c] + logFactorial[b + d]
                - logFactorial[n] - logFactorial[a] - logFactorial[b] - logFactorial[c] - logFactorial[d]);
    }

    /**
     * Two-sided p-value of the table [[expectedA, expectedB], [actualA, actualB]]: the summed
     * probability of all tables with the same row and column sums that are no more likely than this
     * one. The total of the four counts must not exceed the maximum given to the constructor.
     */
    public double getCumlativeP(int expectedA, int expectedB, int actualA, int actualB) {
        double observed = getP(expectedA, expectedB, actualA, actualB);
        int row1 = expectedA + expectedB;
        int column1 = expectedA + actualA;
        int column2 = expectedB + actualB;
        double p = 0;
        // a fixes the table: b = row1 - a, c = column1 - a, d = column2 - b
        for (int a = Math.max(0, row1 - column2); a <= Math.min(row1, column1); a++) {
            double value = getP(a, row1 - a, column1 - a, column2 - row1 + a);
            // relative tolerance, so tables as likely as the observed one are not lost to rounding
            if (value <= observed * (1 + 1e-7)) {
                p += value;
            }
        }
        // Because of the tolerance, the sum can come out slightly above 1, so it is capped.
        return Math.min(1.0, p);
    }
}
