/*
 * Tests that Region bounds are inclusive at both ends, both for single points and for overlap with
 * ranges or other regions.
 */
package genetics.tests.localTests.utils;

import genetics.lib.data.roi.Region;

import static org.junit.Assert.*;
import org.junit.Test;

public class RegionTests {
	@Test
	public void testOverlapping() {
		Region regionA = new Region(10,20);

		// pointInsideRegion
		assertFalse(regionA.isPointInside(9));
		// Both ends, 10 and 20, count as inside.
		assertTrue(regionA.isPointInside(10));
		assertTrue(regionA.isPointInside(15));
		assertTrue(regionA.isPointInside(20));
		assertFalse(regionA.isPointInside(21));

		// regionOverlapping ints
		assertTrue(regionA.isOverlapping(0, 10));
		// Ranges that only touch an end, such as 0–10 or 20–30, count as overlapping, as does a
		// range enclosing the whole region.
		assertTrue(regionA.isOverlapping(10, 20));
		assertTrue(regionA.isOverlapping(20, 30));
		assertTrue(regionA.isOverlapping(9, 11));
		assertTrue(regionA.isOverlapping(11, 12));
		assertTrue(regionA.isOverlapping(19, 21));
		assertTrue(regionA.isOverlapping(9, 21));

		// regionOverlappingRegion
		assertTrue(regionA.isOverlapping(new Region(-100,200)));
	}
}
