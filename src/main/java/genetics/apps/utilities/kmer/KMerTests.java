/*
 * Unit tests check that calculateMaxHash returns 4^k-1 for k from 0 to 9, and that hashBin puts
 * sample codes in the expected half of a 0..10 range.
 */
package genetics.apps.utilities.kmer;

import org.junit.Assert;
import org.junit.Test;

public class KMerTests {

	@Test
	public void maxKmerTest(){
		for (int i=0;i<10;i++)
			Assert.assertEquals((int)Math.pow(4, i)-1,KMerCounter.calculateMaxHash(i));
	}
	
	@Test
	public void hashBinTest(){
		Assert.assertEquals(0,KMerCounter.hashBin(10, 3, 2));
		Assert.assertEquals(1,KMerCounter.hashBin(10, 6, 2));
		Assert.assertEquals(1,KMerCounter.hashBin(10, 9, 2));
	}
	
}
