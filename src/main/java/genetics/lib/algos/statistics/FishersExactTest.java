/*
 * Delegates to one shared FisherExact instance sized by FISHER_MAX_COVERAGE, the same constant
 * Statistics uses to choose this test.
 */
package genetics.lib.algos.statistics;

public class FishersExactTest implements StatisticalTest {

    public static final int FISHER_MAX_COVERAGE = 200;
    private static final FisherExact fisher = new FisherExact(FISHER_MAX_COVERAGE);

    @Override
    public double isEqual(int expectedA, int expectedB, int actualA, int actualB) {
        return fisher.getCumlativeP(expectedA, expectedB, actualA, actualB);
    }

}
