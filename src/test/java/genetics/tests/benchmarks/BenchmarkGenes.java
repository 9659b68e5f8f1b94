/*
 * Times how long gene annotations for chromosome 1 of the human genome take to load under three
 * assembly versions. junit-benchmarks runs each version test once with no warm-up and charts the
 * timings. Each version test passes its chromosome to loadGenes, which turns caching off, builds a
 * gene source through GenesFactory, loads all details and checks that more than 1000 genes
 * arrived.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.geneinfo.ucsc.GenesUCSC;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.Cache;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * The chart axis spans 0 to 1 second, and the history chart keeps the last 10 runs.
 */
@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-Genes")
@BenchmarkHistoryChart(filePrefix = "benchmark-Genes-history", maxRuns = 10)
public class BenchmarkGenes extends AbstractBenchmark {
	
	/**
	 * Looked up once per test instance. Each version test asks it for chromosome "1" under a
	 * different version id.
	 */
	private Species human = Species.getSpecies("Human");
	
	@Test
	@BenchmarkOptions(benchmarkRounds = 1, warmupRounds = 0)
	public void testHG18(){
		loadGenes(human.getChromosome( "1", Human.Version.HG18.id ));
	}
	
	@Test
	@BenchmarkOptions(benchmarkRounds = 1, warmupRounds = 0)
	public void testHG19(){
		loadGenes(human.getChromosome( "1", Human.Version.HG19.id ));
	}
	
	@Test
	@BenchmarkOptions(benchmarkRounds = 1, warmupRounds = 0)
	public void testHG38(){
		loadGenes(human.getChromosome( "1", Human.Version.HG38.id ));
	}
	
	private void loadGenes( Chromosome chromosome ){
		// This static flag is cleared before the source is built so that each measured load reads
		// gene data instead of reusing earlier results. Nothing sets it back, so it stays off for
		// later tests in the same JVM.
		Cache.useCache = false;
		Genes genes = GenesFactory.createGeneSource( chromosome );
		genes.loadAllGeneDetails();
		// Requiring more than 1000 genes keeps a source that loaded nothing, or only a fragment,
		// from passing as a fast result.
		Assert.assertTrue( genes.getAll().size() > 1000 );
		System.out.println( "Loaded " + genes.getAll().size() + " genes" );
	}
	
	@Test
	@Ignore("too slow")
	public void loadUSCS(){
		// Skipped by @Ignore. When run, it only constructs a UCSC-format source for chromosome "1"
		// from a remote hg18 table.
		new GenesUCSC("http://hgdownload.cse.ucsc.edu/goldenPath/hg18/database/knownGene.txt.gz", "1");
	}
}
