/*
 * Wraps the Commons Math chi-square test of independence on a 2x2 table of expected versus actual
 * counts and returns its p-value.
 */
package genetics.lib.algos.statistics;

import org.apache.commons.math3.stat.inference.ChiSquareTest;

public class ChiSquare implements StatisticalTest{

    private final ChiSquareTest test  = new ChiSquareTest();

    @Override
     public double isEqual(int expectedA, int expectedB, int actualA, int actualB) {
        // Avoids the test when a zero actual count matches an expected count; for example, (5, 3,
        // 5, 0) returns 1.0.
        if(actualA == 0 || actualB == 0) {
            if(expectedA == actualA) {
                return 1.0;
            } else if(expectedB == actualB) {
                return 1.0;
            }
        }
        double pvalue = test.chiSquareTest(new long[][]{
            {expectedA, expectedB},
            {actualA, actualB}
        });
        return pvalue;
    }

}
