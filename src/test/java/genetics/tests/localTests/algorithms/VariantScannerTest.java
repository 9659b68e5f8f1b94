/*
 * Unit tests for two static helpers of SequentialVariantDetector. getMonomerLength is checked on
 * small byte arrays for run lengths, for its cap and for out-of-range indexes, and getMonomerType
 * is checked on uniform, mixed, empty and null strings.
 */
package genetics.tests.localTests.algorithms;

import genetics.apps.gnaty.caller.SequentialVariantDetector;

import org.junit.Assert;
import org.junit.Test;

public class VariantScannerTest {

	@Test
	public void testMonomerLength() {
		// In {1,2,2,3} the equal values at indexes 1 and 2 form a run of two, so both expect 2,
		// while the lone values at 0 and 3 expect 1.
		byte[] reference = new byte[4];
		reference[0] = 1;
		reference[1] = 2;
		reference[2] = 2;
		reference[3] = 3;
		Assert.assertEquals(1L, SequentialVariantDetector.getMonomerLength(reference, 0, 3));
		Assert.assertEquals(2L, SequentialVariantDetector.getMonomerLength(reference, 1, 3));
		Assert.assertEquals(2L, SequentialVariantDetector.getMonomerLength(reference, 2, 3));
		Assert.assertEquals(1L, SequentialVariantDetector.getMonomerLength(reference, 3, 3));
	}
	
	@Test
	public void testMonomerLengthRestricted() {
		// The three 2s at indexes 1 to 3 expect 2 at each index, not 3, so the third argument caps
		// the result.
		byte[] reference = new byte[6];
		reference[0] = 1;
		reference[1] = 2;
		reference[2] = 2;
		reference[3] = 2;
		reference[4] = 3;
		reference[5] = 3;
		Assert.assertEquals(1L, SequentialVariantDetector.getMonomerLength(reference, 0, 2));
		Assert.assertEquals(2L, SequentialVariantDetector.getMonomerLength(reference, 1, 2));
		Assert.assertEquals(2L, SequentialVariantDetector.getMonomerLength(reference, 2, 2));
		Assert.assertEquals(2L, SequentialVariantDetector.getMonomerLength(reference, 3, 2));
		Assert.assertEquals(2L, SequentialVariantDetector.getMonomerLength(reference, 4, 2));
	}


	@Test
	public void testErrors() {
		byte[] reference = new byte[2];
		reference[0] = 1;
		reference[1] = 2;
		// Index -1 and index 2, which equals the array length, both fall outside the array and
		// expect -1 instead of an exception.
		Assert.assertEquals(-1L, SequentialVariantDetector.getMonomerLength(reference, -1, 3));
		Assert.assertEquals(-1L, SequentialVariantDetector.getMonomerLength(reference, 2, 3));
	}


	@Test
	public void testMonomerType() {
		// A string of one repeated letter expects a nonzero code, while mixed letters give 0.
		Assert.assertEquals(0x41L, SequentialVariantDetector.getMonomerType("AAA"));
		Assert.assertEquals(0L, SequentialVariantDetector.getMonomerType("AAT"));
		Assert.assertEquals(0x47L, SequentialVariantDetector.getMonomerType("G"));
	}
	
	@Test
	public void testMonomerTypeError() {
		// Empty and null input expect 0, the same as a mixed string.
		Assert.assertEquals(0L, SequentialVariantDetector.getMonomerType(""));
		Assert.assertEquals(0L, SequentialVariantDetector.getMonomerType(null));
	}
	
	
}
