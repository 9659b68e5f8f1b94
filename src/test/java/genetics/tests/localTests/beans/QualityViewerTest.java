/*
 * Fills Quality objects through addToBase and setQuality and checks its summary getters: the best
 * base by quality, the best base by count, their values and the total quality, plus the single
 * number QualityGraph.getQuality derives from one Quality.
 */
package genetics.tests.localTests.beans;

import genetics.apps.visualization.viewer.gui.graphs.QualityGraph;
import genetics.lib.data.alignments.Quality;

import org.junit.Assert;
import org.junit.Test;

public class QualityViewerTest {

    @Test
    public void testGetQuality() {
        // Base index 0 gets quality 2.5 and count 5, while indexes 1 to 3 each get 0.5 and 1, and
        // getQuality is expected to return about 0.5 within 0.05.
        Quality q = new Quality();
        q.setQuality(2.5, 0, 0);
        q.setQuality(0.5, 1, 0);
        q.setQuality(0.5, 2, 0);
        q.setQuality(0.5, 3, 0);
        q.addToBase(0, 0, 5);
        q.addToBase(1, 0, 1);
        q.addToBase(2, 0, 1);
        q.addToBase(3, 0, 1);
        double returnValue = QualityGraph.getQuality(q);
        Assert.assertEquals(0.5, returnValue, 0.05);
    }

    @Test
    public void testBest() {
        Quality q = new Quality();
        q.addToBase(0, 1, 3);
        q.addToBase(1, 2, 3);
        q.setQuality(2.4000000000000004, 0, 1);
        q.setQuality(2.0999999999999996, 1, 2);
        Assert.assertEquals("A", q.getBestQualityBase(1));
        Assert.assertEquals("A", q.getBestQualityBase(0));
        Assert.assertEquals("A", q.getBestQualityBase());
        Assert.assertEquals("C", q.getBestQualityBase(2));
        Assert.assertEquals(2.4000000000000004, q.getBestQuality(1), 0.01);
        Assert.assertEquals(2.0999999999999996, q.getBestQuality(2), 0.01);
        // 4.5 is the sum of the two qualities set above, 2.4 plus 2.1.
        Assert.assertEquals(4.5, q.getTotalQuality(), 0.01);
        q = new Quality();
        // With only a count and no quality set, the best base at index 0 is reported as a single
        // space.
        q.addToBase(0, 1, 1);
        Assert.assertEquals(" ", q.getBestQualityBase(0));
    }

    @Test
    public void testCoverage() {
        Quality q = new Quality();
        q.addToBase(0, 1, 3);
        q.addToBase(1, 1, 4);
        q.addToBase(2, 1, 3);
        q.addToBase(3, 2, 5);
        q.addToBase(0, 2, 3);
        // At index 1, base 1 has the largest count, 4, and at index 2, base 3 has 5, which
        // getBestCoverage confirms below.
        Assert.assertEquals(67L, q.getBestCoveredBase(1));
        Assert.assertEquals(71L, q.getBestCoveredBase(2));
        Assert.assertEquals(65L, q.getBestCoveredBase(0));
        Assert.assertEquals(65L, q.getBestCoveredBase());
        Assert.assertEquals(4, q.getBestCoverage(1));
        Assert.assertEquals(5, q.getBestCoverage(2));
        // 6 equals the base 0 counts at indexes 1 and 2 added together, 3 + 3, and the no-argument
        // getBestCoveredBase matches index 0.
        Assert.assertEquals(6, q.getBestCoverage(0));
    }
}
