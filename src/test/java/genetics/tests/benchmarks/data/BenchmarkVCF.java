/*
 * Times loading a compressed VCF of variants for human chromosome 1 (HG19) through the library's
 * Variants loader and prints how many were loaded. A second, ignored test only decompresses and
 * reads the same file line by line, which gives a baseline for raw I/O. Both run one round with no
 * warm-up, and the class annotations chart every run under the given file prefixes.
 */
package genetics.tests.benchmarks.data;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.data.variants.Variants;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.compressed.CompressedFileInputStreamFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.activation.UnsupportedDataTypeException;

import org.junit.Ignore;
import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-VCF")
@BenchmarkHistoryChart(filePrefix = "benchmark-VCF-history", maxRuns = 10)
public class BenchmarkVCF extends AbstractBenchmark {
	/**
	 * Both tests read this single absolute path, and nothing here checks that it exists first.
	 */
	private final String SOURCE = "/home/researcher/Data/00-All.vcf.gz";

	/**
	 * A single pass over the whole file is the measured unit.
	 */
	@BenchmarkOptions(benchmarkRounds = 1, warmupRounds = 0)
	@Test
	public void loaddbSNP() throws UnsupportedDataTypeException {
		Chromosome chr1 = new Human().getChromosome("1", Human.Version.HG19.id);
		Variants variants = Variants.createFromFile(SOURCE, chr1, 0);
		// Creating the Variants object and loading it are separate steps, so the count is printed
		// only after load has run.
		variants.load();
		System.out.println(variants.getCount());
	}

	@Test
	@Ignore
	@BenchmarkOptions(benchmarkRounds = 1, warmupRounds = 0)
	public void rawReadTest() throws IOException {
		// Every decompressed line is read and discarded without parsing, so this time is the floor
		// that loaddbSNP adds parsing to.
		BufferedReader reader = new BufferedReader(new InputStreamReader(CompressedFileInputStreamFactory.getStream(new File(SOURCE))));
		while (reader.readLine() != null)
			continue;
		// close is reached only if the read loop ends without an exception.
		reader.close();
	}
}
