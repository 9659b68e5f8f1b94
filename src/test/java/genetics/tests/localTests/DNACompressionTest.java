/*
 * Round-trip tests for DNACompressor: sequences are compressed with compress or compressLong, from
 * a String or a byte array, and must come back equal through decompress, decompressTrimmed, a
 * sub-sequence read or the array decoders. Inputs whose length is divisible by three are compared
 * whole, while shorter or uneven ones go through the trimmed decoders. The last test runs a whole
 * FASTA chromosome through the byte-array path.
 */
package genetics.tests.localTests;

import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.tools.DNACompressor;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class DNACompressionTest {

	
	@Test
	public void test() {
		// these are divisible by 3 in length
		String base = "ATG";
		Assert.assertEquals(base, new String(DNACompressor.decompress(DNACompressor.compress(base))));
		
		base = "ATT";
		Assert.assertEquals(base, new String(DNACompressor.decompress(DNACompressor.compress(base))));
		
		base = "AAA";
		Assert.assertEquals(base, new String(DNACompressor.decompress(DNACompressor.compress(base))));
		
		base = "NNN";
		Assert.assertEquals(base, new String(DNACompressor.decompress(DNACompressor.compress(base))));
		
		// test with padding
		base = "A--";
		// '-' is used as padding and must come back as itself when it fills out the last group of
		// three, whether it follows an A alone or an N.
		Assert.assertEquals(base, new String(DNACompressor.decompress(DNACompressor.compress(base))));
		
		base = "AN-";
		Assert.assertEquals(base, new String(DNACompressor.decompress(DNACompressor.compress(base))));
		
	}
	
	@Test
	public void testLong() {
		// this is 9 in length
		String base = "ATGTTGATG";
		Assert.assertEquals(base, DNACompressor.decompress(DNACompressor.compressLong(base)));
		
		base = "ATGTTGATGA--";
		Assert.assertEquals(base, DNACompressor.decompress(DNACompressor.compressLong(base)));
		
	}
	
	@Test
	public void testSubSequence() {
		String reference = new String("ATTGTGCACTTGTATTCGTGTAAAA");
		byte[] array = DNACompressor.compressLong(reference);
		
		// Indices are zero-based and both ends are inclusive: in ATTGTGCAC, 3..5 is G,T,G and 6..8
		// is C,A,C. 3..8 joins the two runs, 3..4 and 4..5 cut inside a run of three, and 4..4
		// reads a single base.
		Assert.assertEquals("GTG", new String(DNACompressor.decompressSubSequence(array,3,5)));
		Assert.assertEquals("CAC", new String(DNACompressor.decompressSubSequence(array,6,8)));
		Assert.assertEquals("GTGCAC", new String(DNACompressor.decompressSubSequence(array,3,8)));
		
		Assert.assertEquals("GT", new String(DNACompressor.decompressSubSequence(array,3,4)));
		Assert.assertEquals("TG", new String(DNACompressor.decompressSubSequence(array,4,5)));
		Assert.assertEquals("T", new String(DNACompressor.decompressSubSequence(array,4,4)));
	}
	
	@Test
	public void testNonMultipleOf3() {
		String base = "";
		// decompressTrimmed must return exactly the input for lengths not divisible by three, and
		// the empty string must also survive.
		Assert.assertEquals(base, DNACompressor.decompressTrimmed(DNACompressor.compressLong(base)));
		// test without padding
		base = "A";
		Assert.assertEquals(base, DNACompressor.decompressTrimmed(DNACompressor.compressLong(base)));
		
		base = "AC";
		Assert.assertEquals(base, DNACompressor.decompressTrimmed(DNACompressor.compressLong(base)));
		
		base = "AATGG";
		Assert.assertEquals(base, DNACompressor.decompressTrimmed(DNACompressor.compressLong(base)));
		
	}
	
	@Test
	public void testCharArrayCompression() {
		String base = "ATG";
		Assert.assertEquals(base, DNACompressor.decompress(DNACompressor.compress(base.getBytes())));
		
		// test with padding
		base = "A--";
		Assert.assertEquals(base, DNACompressor.decompress(DNACompressor.compress(base.getBytes())));
		
		// test a small amount
		base = "A";
		Assert.assertEquals(base, DNACompressor.decompressTrimmed(DNACompressor.compress(base.getBytes())));
		
		// test multiple of 3
		base = "ATGAA-";
		Assert.assertEquals(base, DNACompressor.decompress(DNACompressor.compress(base.getBytes())));

		base = "ATGTTGATGA--";
		Assert.assertEquals(base, DNACompressor.decompress(DNACompressor.compress(base.getBytes())));
		
		base = "ATGTTGATG";
		Assert.assertEquals(base, DNACompressor.decompress(DNACompressor.compress(base.getBytes())));
	}
	
	@Test
	public void testUpperAndLowerCase() {
		String base = "ATGacgNna";
		
		// Lowercase input decodes as uppercase, so case is not kept: ATGacgNna comes back as
		// ATGACGNNA.
		Assert.assertEquals(base.toUpperCase(), DNACompressor.decompress(DNACompressor.compress(base.getBytes())));
		
	}
	
	@Test
	public void referenceCompressionTest() throws IOException {
		String chr7 = "data/elegans/c.elegans_chr2.fasta";
		
		FastaSequential sequential = new FastaSequential(chr7,null,null);
		
		// read the reference bases
		byte[] base = new byte[sequential.getLength()];
		// The buffer is sized to the whole sequence length so that one getNextBasesArray call
		// reads every base, and the array it returns replaces the buffer.
		try {
			base = sequential.getNextBasesArray(base.length);
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure fails the test instead of going on to compare against an unread,
			// zero-filled buffer.
			Assert.fail();
		}
		
		
		byte[] result = DNACompressor.decompressToCharArray(DNACompressor.compress(base));
		
		// Every input position must match, gaps included, so the untrimmed byte decoder returns at
		// least as many bytes as were compressed.
		for (int i = 0; i < base.length; i++) {
			Assert.assertEquals("Error at base " + i, base[i], result[i]);
		}
		
		// trimmed result is only compared at non-gap bases
		result = DNACompressor.decompressTrimmedArray(DNACompressor.compress(base));
		
		for (int i = 0; i < base.length; i++) {
			if ( base[i] != '-' ) {
				Assert.assertEquals("Error at base " + i, base[i], result[i]);
			}
		}

	}

}
