/*
 * Compares ways of reading bases from compressed DNA: DNACompressor.decompressFast on a
 * compressFast buffer, a NibbleBuffer over that same buffer, and plain byte-array reads. It also
 * times compressFast itself. The static arrays are built once when the class loads and are shared
 * by all tests. Each access test reads every position twice per repeat and asserts each value.
 * Unlike the other benchmarks, it has no chart annotations.
 */
package genetics.tests.benchmarks.aligner;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;

import genetics.lib.tools.DNACompressor;
import genetics.lib.tools.NibbleBuffer;
import genetics.lib.tools.Utils;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class CompressedReferenceTest extends AbstractBenchmark {
	private static final int REPEATS = 200000;
	private static final String DNA = "ACTTGNATNNATCGAACTTCTATCATCTACTANNATATACTATCACTACTATTTA";
	private static final byte[] BASE = Utils.stringToBytesASCII(DNA);
	/**
	 * A separate array with the same content, so testAccessRaw compares two arrays rather than one
	 * array with itself.
	 */
	private static final byte[] BASE_2 = Utils.stringToBytesASCII(DNA);
	private static final byte[] COMPRESSED_FAST = DNACompressor.compressFast(BASE);
	/**
	 * Expected value at each position for the fast paths; decompressFast and NibbleBuffer.getValue
	 * are checked against this converted form, not the ASCII input.
	 */
	private static final byte[] CONVERTED = DNACompressor.convertToPureBase(BASE);

	@Test
	public void compressDNA() {
		for (int loop = 0; loop < REPEATS; loop++) {
			DNACompressor.compressFast(BASE);
		}
	}

	@Test
	@Ignore
	public void testAccess() {
		String referenceNormal = "ACTTGNATNNATCGAACTTCTATCATCTACTANNATATACTATCACTACTATTTA";
		// Checks the compressLong and decompress round trip against the original characters; the
		// test is ignored, so the runner skips it.
		byte[] compressed = DNACompressor.compressLong(referenceNormal);
		for (int loop = 0; loop < REPEATS; loop++) {
			for (int i = 0; i < referenceNormal.length(); i++) {
				Assert.assertEquals(referenceNormal.charAt(i), DNACompressor.decompress(compressed, i));
			}
			for (int i = 0; i < referenceNormal.length(); i++) {
				Assert.assertEquals(referenceNormal.charAt(i), DNACompressor.decompress(compressed, i));
			}
		}
	}

	@Test
	public void testAccessFaster() {
		for (int loop = 0; loop < REPEATS; loop++) {
			for (int i = 0; i < BASE.length; i++) {
				Assert.assertEquals(CONVERTED[i], DNACompressor.decompressFast(COMPRESSED_FAST, i));
			}
			for (int i = 0; i < BASE.length; i++) {
				Assert.assertEquals(CONVERTED[i], DNACompressor.decompressFast(COMPRESSED_FAST, i));
			}
		}
	}

	@Test
	public void testNibbleCache() {
		NibbleBuffer buffer = new NibbleBuffer(COMPRESSED_FAST);
		for (int loop = 0; loop < REPEATS; loop++) {
			// precache is called once per repeat over positions 0 to BASE.length, and both read
			// passes follow it.
			buffer.precache(0, BASE.length);
			for (int i = 0; i < BASE.length; i++) {
				Assert.assertEquals(CONVERTED[i], buffer.getValue(i));
			}
			for (int i = 0; i < BASE.length; i++) {
				Assert.assertEquals(CONVERTED[i], buffer.getValue(i));
			}
		}
	}

	@Test
	public void testAccessRaw() {
		for (int loop = 0; loop < REPEATS; loop++) {
			for (int i = 0; i < BASE.length; i++) {
				// Plain reads from uncompressed arrays, timed with the same loop shape as the
				// compressed paths.
				Assert.assertEquals(BASE[i], BASE_2[i]);
			}
			for (int i = 0; i < BASE.length; i++) {
				Assert.assertEquals(BASE[i], BASE_2[i]);
			}
		}
	}
}
