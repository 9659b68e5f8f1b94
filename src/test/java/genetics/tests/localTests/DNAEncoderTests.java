/*
 * Tests DNAEncoder. Each IUPAC nucleotide letter must survive encoding and decoding, a whole
 * string must round-trip through fromString and fromArray, and equals must treat ambiguity codes
 * as matching the bases they include.
 */
package genetics.tests.localTests;

import genetics.lib.tools.DNAEncoder;

import org.junit.Assert;
import org.junit.Test;

public class DNAEncoderTests {

	
	@Test
	public void testEncodingDecoding() {
		
		// The four plain bases followed by all eleven ambiguity codes.
		char[] bases = new char[] {'A','C','T','G','R','Y','K','M','S','W','B','D','H','V','N'};
		
		for ( char base : bases ) {
			Assert.assertEquals("Error for base " + base, base, DNAEncoder.fromEncoded(DNAEncoder.fromAscii(base)));
		}
		
	}
	
	@Test
	public void testEquality() {
		
		// basic A, C, G, T are not equal
		Assert.assertFalse(DNAEncoder.equals('A', 'G'));
		Assert.assertFalse(DNAEncoder.equals('A', 'C'));
		Assert.assertFalse(DNAEncoder.equals('A', 'T'));

		// exact matches and more extreme
		Assert.assertTrue(DNAEncoder.equals('A', 'A'));
		// Matching ignores case and honours ambiguity: N matches every base, and R (A or G)
		// matches A, while Y (C or T) does not.
		Assert.assertTrue(DNAEncoder.equals('a', 'A'));
		Assert.assertTrue(DNAEncoder.equals('A', 'N'));
		Assert.assertTrue(DNAEncoder.equals('C', 'N'));
		Assert.assertTrue(DNAEncoder.equals('T', 'N'));
		Assert.assertTrue(DNAEncoder.equals('G', 'N'));
		
		Assert.assertTrue(DNAEncoder.equals('G', 'N'));
		Assert.assertTrue(DNAEncoder.equals('A', 'R'));
		Assert.assertFalse(DNAEncoder.equals('A', 'Y'));
		
	}
	
	@Test 
	public void testString() {
	
		String base = "ACCTGKRRYSB";
		byte[] encoded = DNAEncoder.fromString(base);
		String decoded = DNAEncoder.fromArray(encoded);
		
		Assert.assertEquals(base, decoded);
		
	}

}
