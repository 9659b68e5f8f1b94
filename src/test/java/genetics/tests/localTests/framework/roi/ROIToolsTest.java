/*
 * Tests ROITools.mergeRegions, which combines several RegionGroups into one whose bounds span all
 * inputs and whose subregions join where they meet or overlap.
 */
package genetics.tests.localTests.framework.roi;

import genetics.lib.data.roi.ROITools;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import org.junit.Test;

public class ROIToolsTest {
	@Test
	public void testMerging() {
		List<RegionGroup<? extends Region>> groups = new ArrayList<RegionGroup<? extends Region>>();

		RegionGroup<Region> a = new RegionGroup<Region>(20, 50);
		RegionGroup<Region> b = new RegionGroup<Region>(10, 40);
		Region a1 = new Region(20, 30);
		a.addSubregion(a1);
		Region a2 = new Region(45, 50);
		a.addSubregion(a2);
		Region b1 = new Region(10, 20);
		b.addSubregion(b1);
		Region b2 = new Region(30, 40);
		b.addSubregion(b2);

		groups.add(a);
		groups.add(b);

		// Subregions 10–20, 20–30 and 30–40 chain through shared endpoints into one, and 45–50
		// stays apart, giving 2. The bounds run from b's start 10 to a's stop 50.
		RegionGroup<Region> merged = ROITools.mergeRegions(groups);

		assertNotNull(merged);
		assertEquals(2, merged.getSubregionCount());
		assertEquals(10, merged.getStart());
		assertEquals(50, merged.getStop());
	}

	@Test
	public void testComplicatedMerging() {
		List<RegionGroup<? extends Region>> groups = new ArrayList<RegionGroup<? extends Region>>();

		RegionGroup<Region> a = new RegionGroup<Region>(20, 50);
		RegionGroup<Region> b = new RegionGroup<Region>(10, 40);
		Region a1 = new Region(20, 30);
		a.addSubregion(a1);
		Region a2 = new Region(45, 50);
		a.addSubregion(a2);
		Region b1 = new Region(30, 45);
		b.addSubregion(b1);

		groups.add(a);
		groups.add(b);

		// Here 20–30 touches 30–45, which touches 45–50, so all three merge into one subregion.
		RegionGroup<Region> merged = ROITools.mergeRegions(groups);

		assertNotNull(merged);
		assertEquals(1, merged.getSubregionCount());
	}
}
