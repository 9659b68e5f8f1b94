/*
 * Times the alignment worker's forward and backward scoring on two random 100-byte buffers, each
 * scored from offset 50. setup runs once per class before any test and fills ref and read with
 * random A, C, T and G bytes. It also builds a seeded table of random candidate positions. The
 * options fix 20 warmup rounds and 40 measured rounds per test.
 */
package genetics.tests.benchmarks.aligner;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.apps.framework.data.external.align.gensearch2.workers.AlignmentWorker;

import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkOptions(benchmarkRounds = 40, warmupRounds = 20)
@BenchmarkMethodChart(filePrefix = "benchmark-alignerHash")
@BenchmarkHistoryChart(filePrefix = "benchmark-alignerHash-history", maxRuns = 10)
public class BenchmarkAlignerFunctions extends AbstractBenchmark {
	/**
	 * Number of scoring calls in each measured round, for both scoring tests.
	 */
	private static final int REPETITION = 700000;
	private static byte[] ref;
	private static byte[] read;

	private static final int average = 6;
	private static final int seeds = 15;
	private static final int[][] positions = { { 1, 5, 10 }, {}, { 2, 3 }, { 10, 12 }, {}, {}, { 5 }, { 4, 9, 13 }, { 2, 3 },
			{ 10, 12 } };

	/**
	 * Filled by fillCandidates with 250 rows of sorted positions; uniquenessCand holds each row's
	 * length, and seedsCand and totalCand hold the running count and sum over all rows.
	 */
	private static int[][] positionsCand = new int[250][];
	private static int[] uniquenessCand = new int[250];
	private static int seedsCand = 0;
	private static long totalCand = 0;

	private static void fillCandidates() {
		// Seed 1 makes the candidate table the same on every run. A row stays empty whenever the
		// coin flip fails and temp stays 0; otherwise nextInt(seeds) gives 0 to 14 entries, each
		// below 100000.
		Random rand = new Random(1);
		for (int i = 0; i < positionsCand.length; i++) {
			int temp = 0;
			if (rand.nextBoolean()) {
				temp = rand.nextInt(seeds);
			}
			positionsCand[i] = new int[temp];
			for (int loop = 0; loop < temp; loop++) {
				positionsCand[i][loop] = rand.nextInt(100000);
				seedsCand++;
				totalCand += positionsCand[i][loop];
			}
			// Each row is sorted ascending, so a row drawn as 900, 12, 450 becomes 12, 450, 900.
			Arrays.sort(positionsCand[i]);
			uniquenessCand[i] = temp;
		}
	}

	private static void fillArrayWithDNA(byte[] buffer) {
		// This Random is unseeded, so ref and read differ between runs, and so can the scores.
		Random rand = new Random();
		for (int i = 0; i < buffer.length; i++) {
			byte b = 0;
			switch (rand.nextInt(4)) {
			case 0:
				b = 'A';
				break;
			case 1:
				b = 'C';
				break;
			case 2:
				b = 'T';
				break;
			case 3:
				b = 'G';
				break;
			}
			buffer[i] = b;
		}
	}

	@BeforeClass
	public static void setup() {
		// With both buffers 100 bytes long, offset 50 leaves 50 bytes on each side for the forward
		// and backward scorers.
		ref = new byte[100];
		read = new byte[100];
		fillArrayWithDNA(ref);
		fillArrayWithDNA(read);

		fillCandidates();
	}

	@Test
	public void testBasicScoreSeparatedForward() {
		AlignmentWorker worker = new AlignmentWorker();
		double total = 0;
		for (int i = 0; i < REPETITION; i++) {
			total += worker.calculateScoreForward(ref, 50, read, 50);
		}
	}

	@Test
	public void testBasicScoreSeparatedBackward() {
		AlignmentWorker worker = new AlignmentWorker();
		double total = 0;
		for (int i = 0; i < REPETITION; i++) {
			total += worker.calculateScoreBackward(ref, 50, read, 50);
		}
	}
}
