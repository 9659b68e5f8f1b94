/*
 * Times compressing a fixed 12-base DNA string and the two decompression routines, decompress and
 * decompressToCharArray, each repeated 200000 times per benchmark round.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.tools.DNACompressor;

import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-BenchmarkDNAEncoder")
@BenchmarkHistoryChart(filePrefix = "benchmark-BenchmarkDNAEncoder-history", maxRuns = 10)
public class BenchmarkDNAEncoder extends AbstractBenchmark {

	@Test
	public void benchmarkEncoding() {
		for (int i = 0; i < 200000; i++) {
			DNACompressor.compressLong("ACTGACTGACTG");
		}
	}

	@Test
	public void benchmarkDecoding() {
		// The input is compressed once outside the loop so that only decoding is timed.
		byte[] data = DNACompressor.compressLong("ACTGACTGACTG");
		for (int i = 0; i < 200000; i++) {
			DNACompressor.decompress(data);
		}
	}

	@Test
	public void benchmarkDecodingArray() {
		byte[] data = DNACompressor.compressLong("ACTGACTGACTG");
		for (int i = 0; i < 200000; i++) {
			DNACompressor.decompressToCharArray(data);
		}
	}
}
