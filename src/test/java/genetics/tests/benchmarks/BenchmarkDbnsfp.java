/*
 * Times building a dbNSFP variant-information source for human chromosome 1 on HG19 and running
 * 100000 random position lookups against it. A static instance created once before all tests
 * serves the search test, while the loading test builds its own source in every round.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.info.dbnsfp.VariantInfoDBNSFP;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-BenchmarkDbnsfp")
@BenchmarkHistoryChart(filePrefix = "benchmark-BenchmarkDbnsfp-history", maxRuns = 10)
public class BenchmarkDbnsfp extends AbstractBenchmark {

	/**
	 * Shared by all searching rounds; it is set only in the BeforeClass method.
	 */
	private static VariantInfoDBNSFP	dbnsdfp;

	@BeforeClass
	public static void setup() {
		Chromosome chr = new Chromosome(new Human(), new Human().getChromosomeId("1"), Human.Version.HG19.id);
		dbnsdfp = new VariantInfoDBNSFP(chr, 0);
	}

	@Test
	@BenchmarkOptions(warmupRounds = 1, benchmarkRounds = 3)
	public void testLoading() {
		// This test is limited to one warm-up round and three measured rounds instead of the
		// library defaults.
		Chromosome chr = new Chromosome(new Human(), new Human().getChromosomeId("1"), Human.Version.HG19.id);
		new VariantInfoDBNSFP(chr, 0);
	}

	@Test
	public void testSearching() {
		Random randomGenerator = new Random();
		for (int i = 0; i < 100000; i++) {
			// Positions fall between 1 and 25000000 inclusive: nextInt(25000000) yields 0 to
			// 24999999 and the added 1 shifts that range up by one.
			int pos = 1 + randomGenerator.nextInt(25000000);
			VariantGensearch var = new VariantGensearch(pos);
			var.setReality("C");
			dbnsdfp.getInformationSlow(pos, var, null);
		}

	}
}
