package genetics.lib.data.roi;

import java.util.ArrayList;
import java.util.List;

/**
 * A region holding a list of subregions in insertion order. Nothing checks that the subregions lie
 * within the outer bounds.
 */
public class RegionGroup<V extends Region> extends Region {

	protected List<V> subRegions = new ArrayList<V>();
	
	public RegionGroup(int start, int stop) {
		super(start, stop);
	}
	
	public RegionGroup(int start, int stop, String name) {
		super(start, stop, name);
	}
	
	/**
	 * Return the number of subregions
	 */
	public int getSubregionCount() {
		return subRegions.size();
	}
	
	/**
	 * Add a new subregion
	 */
	public void addSubregion(V region) {
		subRegions.add(region);
	}
	
	/**
	 * Get the specified subregion
	 */
	public V getSubregion(int index) {
		return subRegions.get(index);
	}
	
	/**
	 * Check if the specified position lies within any of the subregions
	 * Returns true if one or more subregions contain the point, or false if there is no overlap
	 */
	public boolean isPointInsideSubregion(int position) {
		for (V region :subRegions) {
			if (region.isPointInside(position)) {
				return true;
			}
		}
		
		/** No region contains the point */
		return false;
	}
	
	/**
	 * Return true if the region overlaps one of the subregions
	 */
	public boolean isOverlappingSubregion(Region region) {
		return isOverlappingSubregion(region.getStart(), region.getStop());
	}
	
	/**
	 * Return true if the region overlaps one of the subregions
	 */
	public boolean isOverlappingSubregion(int start, int end) {
		// The outer span is tested first, so a subregion reaching outside the group's own bounds
		// cannot match there.
		if (isOverlapping(start, end)) {
			for (V subRegion :subRegions) {
				if (subRegion.isOverlapping(start, end)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Return the overlapping subregion, or null if no overlap
	 */
	public V getOverlappingSubregion(Region region) {
		return getOverlappingSubregion(region.getStart(), region.getStop());
	}
	
	/**
	 * Return the overlapping subregion, or null if no overlap
	 */
	public V getOverlappingSubregion(int start, int end) {
		// Returns the first overlapping subregion in list order, even when several overlap.
		if (isOverlapping(start, end)) {
			for (V subRegion :subRegions) {
				if (subRegion.isOverlapping(start, end)) {
					return subRegion;
				}
			}
		}
		
		return null;
	}

	public int getSubRegionsLength() {
		int total = 0;
		
		for (V subregion :subRegions) {
			// Overlapping subregions are each counted in full, so shared bases add twice. Merge
			// the subregions first to get the covered length.
			total += (subregion.getStop() - subregion.getStart());
		}
		
		return total;
	}
	
	/**
	 * Compare this regiongroup to another
	 * @param region Region to compare
	 * @return True if both regions have the same sub regions
	 */
	public boolean equalsRegionGroup(RegionGroup<Region> region) {
		if (!equalsRegion(region)) {
			return false;
		}
		
		/** Check same subregion count */
		if (region.getSubregionCount() != getSubregionCount()) {
			return false;
		}
		
		/** Check for matches in subregions */
		for (int i=0; i<getSubregionCount(); i++) {
			Region a = getSubregion(i);
			Region b = region.getSubregion(i);
			
			if (!a.equalsRegion(b)) {
				return false;
			}
		}
		
		/** Everything matches */
		return true;
	}
	
}
