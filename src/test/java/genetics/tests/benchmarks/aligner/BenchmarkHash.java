/*
 * Times IndexGenerator.customhash at position 0 of a fixed 12-base sequence, 200000 calls per
 * round, discarding each result; the chart prefixes match those of BenchmarkAlignerFunctions.
 */
package genetics.tests.benchmarks.aligner;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.apps.framework.data.external.align.gensearch2.index.IndexGenerator;
import genetics.lib.tools.Utils;

import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-alignerHash")
@BenchmarkHistoryChart(filePrefix = "benchmark-alignerHash-history", maxRuns = 10)
public class BenchmarkHash extends AbstractBenchmark {
	@Test
	public void testCustomHashing() {
		// The bytes are converted once, outside the loop, so the loop times only the hashing.
		byte[] dna = Utils.stringToBytesASCII("ACTGACTGACTG");
		for (int i = 0; i < 200000; i++) {
			IndexGenerator.customhash(dna, 0);
		}
	}
}
