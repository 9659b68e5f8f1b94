/*
 * Measures how fast a CircularRegionBuffer of Integers answers get calls after its window has been
 * moved once by remove and expand. Setup fills the buffer, removes 500 entries, expands by 500 and
 * fills the new part. The test then reads every position in the window 100000 times.
 */
package genetics.tests.benchmarks.data;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.algos.CircularRegionBuffer;

import org.junit.Before;
import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-CircularBuffer")
@BenchmarkHistoryChart(filePrefix = "benchmark-CircularBuffer-history", maxRuns = 10)
public class CircularBufferBenchmark extends AbstractBenchmark {
	private CircularRegionBuffer<Integer> buffer = new CircularRegionBuffer<Integer>(1000);

	@Before
	public void initBuffer() {
		// The benchmark rule runs this before every round on the same buffer, so it starts empty.
		buffer.reset();
		buffer.expand(1000);
		for (int i = 0; i < buffer.getBufferSize(); i++)
			buffer.set(i, i);
		// Removing and then expanding by the same 500 shifts the window, so later reads run on a
		// buffer that has wrapped rather than one only filled from the start.
		buffer.remove(500);
		buffer.expand(500);
		for (int i = buffer.getStartPosition(); i < buffer.getEndPosition(); i++)
			buffer.set(i, i);
	}

	@Test
	public void testGetter() {
		for (int loop = 0; loop < 100000; loop++) {
			for (int i = buffer.getStartPosition(); i < buffer.getEndPosition(); i++) {
				// The value is discarded; only the cost of get is timed.
				buffer.get(i);
			}
		}
	}
}
