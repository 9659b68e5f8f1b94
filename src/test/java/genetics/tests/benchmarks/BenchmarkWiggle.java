/*
 * Times adding one wiggle file for chr11 to a fresh WiggleFile each round; nothing is asserted, so
 * only the duration and any IOException are reported.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.data.annotations.wiggle.WiggleFile;

import java.io.IOException;

import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-Wiggle")
@BenchmarkHistoryChart(filePrefix = "benchmark-Wiggle-history", maxRuns = 10)
public class BenchmarkWiggle extends AbstractBenchmark {
	@Test
	public void load() throws IOException {
		WiggleFile wig = new WiggleFile();
		// The relative path resolves against the directory the tests run in, so the data folder
		// must be reachable from there.
		wig.addSource("data/sample_lab/sage_prolif-1_f.wig", "chr11");
	}
}
