/*
 * Times loading a window of sequencing reads and their per-base qualities from a sequence built
 * from an XML data configuration, including a scroll that shifts the window by one base twice.
 * JUnit creates a new instance for every test, so the sequence setup in the constructor runs
 * before each timed method.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.apps.visualization.viewer.data.factories.SequenceFactory;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.ConfigReader;

import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-454")
@BenchmarkHistoryChart(filePrefix = "benchmark-454-history", maxRuns = 10)
public class Benchmark454 extends AbstractBenchmark {

	private String				configFile	= "dataConfigs/mysql454localegr2Switch.xml";
	private Sequence			seq;

	public Benchmark454() {
		ConfigReader cr = new ConfigReader(this.configFile);
		this.seq = SequenceFactory.createSequence(cr, 0, SequencingType.DNA);
	}

	@Test
	public void loadRegion() {
		// Unloading first keeps a region loaded in an earlier round from being reused, so each
		// round pays for a full load.
		this.seq.unloadRegion();
		this.seq.loadRegion(2900, 3400);
	}

	@Test
	public void loadRegionQuality() {
		this.seq.unloadRegion();
		this.seq.loadRegion(2900, 3400);
		this.seq.getRegionQuality();
	}

	@Test
	public void scrollQuality() {
		this.seq.unloadRegion();
		this.seq.loadRegion(2900, 3400);
		this.seq.getRegionQuality();

		// Each step moves the window 2900 to 3400 by one base, measuring the cost of reloading an
		// almost identical region and its qualities.
		this.seq.unloadRegion();
		this.seq.loadRegion(2901, 3401);
		this.seq.getRegionQuality();

		this.seq.unloadRegion();
		this.seq.loadRegion(2902, 3402);
		this.seq.getRegionQuality();
	}
}
