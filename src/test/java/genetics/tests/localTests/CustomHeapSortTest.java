/*
 * Checks CustomHeapSort's packing of an int hash and an int position into one long: getHash and
 * getPosition must each recover their own part unchanged, and getHash of one fixed long must give
 * one fixed value.
 */
package genetics.tests.localTests;

import genetics.apps.framework.data.external.align.gensearch2.index.CustomHeapSort;

import org.junit.Assert;
import org.junit.Test;

public class CustomHeapSortTest {

	@Test
	public void testLongToHash() {
		long base = 17360257810704L;

		int test = CustomHeapSort.getHash(base);
		
		Assert.assertEquals(4042L, test);
		
	}
	
	@Test
	public void combine() {
		int hash = 1234;
		int index = 32;
		
		long combine = CustomHeapSort.combineInts(hash, index);
		System.out.println("" + combine);
		
		Assert.assertEquals(hash, CustomHeapSort.getHash(combine));
		Assert.assertEquals(index, CustomHeapSort.getPosition(combine));
		
	}
	
}
