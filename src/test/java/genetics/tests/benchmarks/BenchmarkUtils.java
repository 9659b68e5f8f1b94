/*
 * Times helpers from the shared color and sequence utilities under JUnitBenchmarks, which runs
 * each test method over repeated rounds and charts the timings under the given file prefixes. Each
 * test calls one helper in a fixed-count loop. The color tests also assert that each returned
 * Color is non-null.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;

import java.awt.Color;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Fixes the charted time axis to the range 0 to 0.01.
 */
@AxisRange(min = 0, max = 0.01)
@BenchmarkMethodChart(filePrefix = "benchmark-utils")
@BenchmarkHistoryChart(filePrefix = "benchmark-utils-history", maxRuns = 10)
public class BenchmarkUtils extends AbstractBenchmark {

	@Test
	public void testGetQualityColorNormal() {
		// The index runs to 499999, past the 400000 passed as the next argument, so the last
		// 100000 calls use values above that bound.
		for (int i = 0; i < 500000; i++) {
			Color color = Colors.getQualityColor(Color.green, Color.red, i, 400000, 255);
			Assert.assertEquals(true, color != null);
		}
	}

	@Test
	public void testGetQualityColorAlpha() {
		for (int i = 0; i < 500000; i++) {
			// Same sweep as testGetQualityColorNormal, with 122 instead of 255 as the final
			// argument; that is the only difference between the two color benchmarks.
			Color color = Colors.getQualityColor(Color.green, Color.red, i, 400000, 122);
			Assert.assertEquals(true, color != null);
		}
	}

	@Test
	public void testGetQualityGrayscale() {
		for (int i = 0; i < 500000; i++) {
			Color color = Colors.getQualityGrayScale(i, 400000);
			Assert.assertEquals(true, color != null);
		}
	}

	@Test
	public void testPhredQuality() {
		for (int i = 0; i < 50000; i++) {
			Utils.phredProbability(30);
		}
	}

	@Test
	@Ignore
	public void reverseComplementBenchmark() {
		// The one correctness check runs before the timed loop, and the method is ignored, so the
		// runner skips it.
		String test = "ACTTTGATGATCATCGATCGACACTTTGATGATCATCGATCGACACTTTGATGATCATCGATCGAC";
		Assert.assertEquals("GTCGATCGATGATCATCAAAGTGTCGATCGATGATCATCAAAGTGTCGATCGATGATCATCAAAGT", Utils.reverseComplement(test));
		for (int i = 0; i < 500000; i++) {
			Utils.reverseComplement(test);
		}
	}

	@Test
	public void stringToBytesBenchmark() {
		String test = "ACTTTGATGATCATCGATCGACACTTTGATGATCATCGATCGACACTTTGATGATCATCGATCGAC";
		// The input is built once, so each of the million calls converts the same string.
		for (int i = 0; i < 1000000; i++) {
			Utils.stringToBytesASCII(test);
		}
	}
}
