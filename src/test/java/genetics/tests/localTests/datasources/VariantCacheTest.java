/*
 * JUnit test for VariantMarked as an in-memory variant store. It checks that a new instance is
 * ready and empty, that add, remove and clear change the count, and how getRegion selects variants
 * by position.
 */
package genetics.tests.localTests.datasources;

import genetics.apps.visualization.viewer.data.dataSources.local.VariantMarked;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class VariantCacheTest {

	@Test
	public void test() {
		VariantMarked cache = new VariantMarked();
		
		Assert.assertTrue(cache.isReady());
		Assert.assertEquals(0, cache.getCount());
		Assert.assertNotNull(cache.getAll());
		
		VariantGensearch temp = new VariantGensearch(1);
		cache.addVariant(temp);
		Assert.assertEquals(1, cache.getCount());
		
		cache.removeVariant(0);
		Assert.assertEquals(0, cache.getCount());
		
		temp = new VariantGensearch(1);
		cache.addVariant(temp);
		Assert.assertEquals(1, cache.getCount());
		
		cache.clear();
		Assert.assertEquals(0, cache.getCount());
		
		// Add 3 variants on 3 different localizations
		cache.addVariant(temp);
		temp = new VariantGensearch(2);
		cache.addVariant(temp);
		temp = new VariantGensearch(5);
		cache.addVariant(temp);
		
		Assert.assertEquals(3, cache.getCount());
		
		List<VariantGensearch> variants = cache.getRegion(1, 2);
		Assert.assertNotNull(variants);
		// getRegion(1, 2) returns both the variant at 1 and the one at 2, so both bounds are
		// inclusive.
		Assert.assertEquals(2, variants.size());
		
		variants = cache.getRegion(6, 7);
		Assert.assertNotNull(variants);
		Assert.assertEquals(0, variants.size());

		variants = cache.getRegion(1, 6);
		Assert.assertNotNull(variants);
		Assert.assertEquals(3, variants.size());

		// A single-position region with no variant gives an empty list, not null.
		Assert.assertEquals(0, cache.getRegion(4, 4).size());
		// assertSame requires the very instance that was added, not an equal copy.
		Assert.assertSame(temp, cache.getRegion(5, 5).get(0));
	}

}
