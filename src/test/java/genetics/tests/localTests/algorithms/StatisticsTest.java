/*
 * Exercises Statistics and DoubleListStats. The artefact-probability tests only print values and
 * assert nothing, so they fail only if an exception is thrown. The other tests pin a NaN guard and
 * order statistics on small lists.
 */
package genetics.tests.localTests.algorithms;

import genetics.lib.algos.statistics.DoubleListStats;
import genetics.lib.algos.statistics.Statistics;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class StatisticsTest {
    @Test
    public void testFisher() {

    }

    @Test
    public void testLowCoverage() {

        double p = Statistics.artefactProbabilityHomozygous(1,1);
        System.out.println(p);
    }

    @Test
    public void testFisherSmall() {

        for (int i=1;i<11;i++){
            double prob=Statistics.artefactProbabilityHomozygous(i,1);
            System.out.println(i+" "+prob);
        }

    }

    @Test
    public void testNan(){

        // Zeros in the first and third arguments must still give a number rather than NaN.
        Assert.assertFalse(Double.isNaN(Statistics.getProbability(0,234,0,234)));

    }

    @Test
    public void testDoubleList() {

        DoubleListStats stats=new DoubleListStats(Arrays.asList(1.0));
        Assert.assertEquals(1,stats.getMin(),0.001);
        Assert.assertEquals(1,stats.getMedian(),0.001);
        Assert.assertEquals(1,stats.getMax(),0.001);
        Assert.assertEquals(1,stats.getQ1(),0.001);
        Assert.assertEquals(1,stats.getQ3(),0.001);

        // The list is unsorted, so a median of 1 means the values are ordered before the middle
        // one is picked.
        stats=new DoubleListStats(Arrays.asList(1.0,-2.0,2.0));
        Assert.assertEquals(-2,stats.getMin(),0.001);
        Assert.assertEquals(1,stats.getMedian(),0.001);
        Assert.assertEquals(2,stats.getMax(),0.001);

    }

}
