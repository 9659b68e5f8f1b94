/*
 * Tests averages and medians from BasicStats as values are added one at a time.
 */
package genetics.tests.localTests.utils;

import genetics.lib.algos.statistics.BasicStats;

import static org.junit.Assert.*;
import org.junit.Test;

public class BasicStatsTest {
	@Test
	public void testAverage() {
		BasicStats stats = new BasicStats(0, 10);
		stats.addValue(0);
		stats.addValue(2);

		// (0 + 2) / 2 = 1, then adding 10 gives 12 / 3 = 4; a fresh instance reports 0.
		assertEquals(1, stats.getAverage());

		stats.addValue(10);

		assertEquals(4, stats.getAverage());

		stats = new BasicStats(0, 10);
		assertEquals(0, stats.getAverage());
	}

	@Test
	public void testMedian() {
		BasicStats stats = new BasicStats(0, 10);
		stats.addValue(0);
		stats.addValue(2);
		stats.addValue(10);

		assertEquals(2, stats.getMedian(), 0.0001);

		stats.addValue(4);

		// With 0, 2, 4, 10 the count is even, so the median is (2 + 4) / 2 = 3.
		assertEquals(3, stats.getMedian(), 0.0001);
	}

	@Test
	public void testMedianBug() {
		BasicStats stats = new BasicStats(0, 100);
		stats.addValue(45);
		stats.addValue(48);
		stats.addValue(48);

		// The middle of 45, 48, 48 is 48, so the repeated value must not shift the result.
		assertEquals(48, stats.getMedian(), 0.0001);
	}
	
	@Test
	public void testMedianEmpty() {
		BasicStats stats = new BasicStats(0, 10);

		// Without values the median is NaN, unlike the average, which is 0.
		assertTrue(Double.isNaN(stats.getMedian()));
	}
	
}
