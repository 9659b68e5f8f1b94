package genetics.lib.data.roi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ROITools {

	private static class RegionStartComparator implements Comparator<Region> {

		@Override
		public int compare(Region o1, Region o2) {
			// This is a subtraction compare, so start values must be close enough not to overflow
			// an int.
			return o1.start - o2.start;
		}
		
	}
	
	/**
	 * Merge together a list of regions, that may have overlaps, into a new single-region RegionGroup.
	 * The original regions are not preserved, except they may be part of the list of subregions
	 */
	public static RegionGroup<Region> mergeRegions(List<? extends RegionGroup<? extends Region>> regions) {
		// An empty list leaves start at MAX_VALUE and stop at 0.
		int start = Integer.MAX_VALUE;
		int stop = 0;
		
		for (RegionGroup<? extends Region> region :regions) {
			start = Math.min(start, region.getStart());
			stop = Math.max(stop, region.getStop());
		}
		
		// A group with no subregions widens the bounds but adds nothing to this list.
		List<Region> subRegions = new ArrayList<Region>();
		
		for (RegionGroup<? extends Region> region :regions) {
			for (int i=0; i<region.getSubregionCount(); i++) {
				Region subRegion = region.getSubregion(i);
				subRegions.add(subRegion);
			}
		}
		
		Collections.sort(subRegions, new RegionStartComparator());
		
		/** Scan through list of sub-regions and merge together adjacent regions */
		if (subRegions.size() > 0) {
			Region current = subRegions.get(0);
			
			for (int i=1; i<subRegions.size(); i++) {
				Region testing = subRegions.get(i);
				
				// Touching regions merge as well. For example, [10,20) and [20,30) become [10,30),
				// keeping the first region's name.
				if (testing.getStart() <= current.getStop()) {
					current = new Region(current.getStart(), Math.max(current.getStop(), testing.stop), current.name);
					subRegions.set(i - 1, current);
					subRegions.remove(i);
					// Steps back so that the merged region is compared with the next one.
					i--;
				} else {
					current = testing;
				}
			}
		}
		
		RegionGroup<Region> merged = new RegionGroup<Region>(start,stop,"");
		
		for (Region region :subRegions) {
			merged.addSubregion(region);
		}
		
		return merged;
	}
	
}
