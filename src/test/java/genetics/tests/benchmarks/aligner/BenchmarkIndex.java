/*
 * Times lookups in a CustomIndexNoHash built from one FASTA file, both by raw sequence and by a
 * precomputed hash, and compares two ways of copying a slice of an int array. setup runs once per
 * class and builds the shared index and 50 random values. The ignored tests, which build or load
 * indexes, are skipped by the runner.
 */
package genetics.tests.benchmarks.aligner;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.apps.framework.data.external.align.gensearch2.index.CustomIndexNoHash;
import genetics.apps.framework.data.external.align.gensearch2.index.IndexGenerator;
import genetics.lib.tools.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-AlignmentIndex")
@BenchmarkHistoryChart(filePrefix = "benchmark-AlignmentIndex-history", maxRuns = 10)
public class BenchmarkIndex extends AbstractBenchmark {
	private static final String ELEGANS_FASTA = "data/elegans/c.elegans_chr2.fasta";
	private static int[] hashes;
	/**
	 * Shared by both search tests; setup builds it from the single FASTA, with null in the second
	 * and third arrays.
	 */
	private static CustomIndexNoHash index;
	private static int[] values;

	@BeforeClass
	public static void setup() {
		hashes = new int[50000];
		Random rand = new Random(1);
		for (int i = 0; i < 0; i++) {
			hashes[i] = rand.nextInt(16777215);
		}
		Arrays.sort(hashes);
		index = new CustomIndexNoHash(new String[] { ELEGANS_FASTA }, new String[] { null }, new String[] { null }, false);

		values = new int[50];
		for (int i = 0; i < values.length; i++) {
			// Values fall in 0 to 9999 and are unseeded; the copy tests read only positions 10 to
			// 39.
			values[i] = (int) (Math.random() * 10000);
		}
	}

	@BenchmarkOptions(benchmarkRounds = 1, warmupRounds = 0)
	@Test
	@Ignore
	public void createIndex() { // create the generalized index file
		// Removes any .gin file beside the FASTA before constructing, unlike loadIndex, which
		// constructs with whatever file is already there.
		new File(ELEGANS_FASTA + ".gin").delete();
		new CustomIndexNoHash(new String[] { ELEGANS_FASTA }, new String[] { null }, new String[] { null }, false);
	}

	@Test
	@Ignore
	public void loadIndex() {
		new CustomIndexNoHash(new String[] { ELEGANS_FASTA }, new String[] { null }, new String[] { null }, false);
	}

	@BenchmarkOptions(benchmarkRounds = 2, warmupRounds = 0)
	@Test
	@Ignore
	public void loadIndexes() {
		new CustomIndexNoHash(new String[] { "/home/user/Data/Publication/references/chr1_hg19.fasta",
				"/home/user/Data/Publication/references/chr2_hg19.fasta", "/home/user/Data/Publication/references/chr3_hg19.fasta" },
				new String[] { null, null, null }, new String[] { null, null, null }, false);
	}

	@Test
	public void searchSequence() {
		byte[] sequence = Utils.stringToBytesASCII("ACTGACATCATA");
		// The sequence must be exactly as long as the index pieces, 12 bytes here; any other piece
		// length fails this check before the timing loop runs.
		Assert.assertEquals(index.getIndexPiecesLength(), sequence.length);
		for (int i = 0; i < 1000000; i++) {
			index.getIndexes(sequence, 0, 0);
		}
	}

	@Test
	public void searchSequenceHashed() {
		final byte[] sequence = Utils.stringToBytesASCII("ACTGACATCATA");
		// The hash is computed once, so the loop times only the hashed lookup, whereas
		// searchSequence passes the raw bytes on every call.
		final int hash = IndexGenerator.customhash(sequence, 0);
		Assert.assertEquals(index.getIndexPiecesLength(), sequence.length);
		for (int i = 0; i < 1000000; i++) {
			index.getIndexes(hash, 0);
		}
	}

	/**
	 * Binary search that compares only the low 24 bits of each entry and returns the matching
	 * index or -1, so the array must be ascending by masked value. Example: entries 5, 9, 20 and
	 * search 9 give low 0, high 2, mid 1; value 9 matches and 1 is returned. An entry of
	 * 0x01000009 would also compare as 9.
	 */
	public static int binarySearch(int[] array, int search) {
		int low = 0;
		int high = array.length - 1;
		while (low <= high) {
			int mid = (low + high) / 2;
			int value = array[mid] & 0xFFFFFF;
			if (value < search) {
				low = mid + 1;
			} else if (value > search) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	@Test
	public void testArrayCopy1() {
		for (int i = 0; i < 200000; i++) {
			int[] temp = new int[30];
			// Copies positions 10 to 39 into a new 30-element array; testArrayCopy2 copies the
			// same range with Arrays.copyOfRange, so the two timings compare directly.
			System.arraycopy(values, 10, temp, 0, temp.length);
		}
	}

	@Test
	public void testArrayCopy2() {
		for (int i = 0; i < 200000; i++) {
			Arrays.copyOfRange(values, 10, 40);
		}
	}
}
