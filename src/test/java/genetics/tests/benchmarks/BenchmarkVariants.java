/*
 * Times loading a variants file for human chromosome X at the HG19 version, so each benchmark
 * round repeats the chromosome lookup, the load and the count. The asserted 24068 ties the test to
 * that exact data file: a different file or different loading rules make the test fail instead of
 * only timing differently.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.data.variants.gensearch.VariantsGensearch;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;

import org.junit.Assert;
import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-Variants")
@BenchmarkHistoryChart(filePrefix = "benchmark-Variants-history", maxRuns = 10)
public class BenchmarkVariants extends AbstractBenchmark {
	@Test
	public void loading() {
		Chromosome chrX = new Human().getChromosome("chrX", Human.Version.HG19.id);
		VariantsGensearch varscan = new VariantsGensearch("data/HG00116.chromX/mutations.var", chrX, 0);
		varscan.load();
		Assert.assertEquals(24068L, varscan.getCount());
	}
}
