/*
 * Holds a mutable closed range with an optional name and answers point and overlap tests on it.
 * compareTo orders regions for sorting and ignores the name, while equalsRegion compares the name
 * as well.
 */
package genetics.lib.data.roi;

import genetics.lib.tools.Utils;

/**
 * A named range with both ends inclusive. Natural order sorts by start, then by stop.
 */
public class Region implements Comparable<Region> {

	protected int start;
	protected int stop;
	protected String name;

	public Region(int start, int stop) {
		this(start, stop, null);
	}

	public Region(int start, int stop, String name) {
		this.start = start;
		this.stop = stop;
		this.name = name;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStop() {
		return stop;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	public String getName() {
		return name;
	}

	/**
	 * Return stop - start, the same measure RegionGroup uses for its subregions
	 */
	public int getLength() {
		// The region 5 to 9 covers 5 positions, but its length here is 4.
		return stop - start;
	}

	/**
	 * Return true if the position lies between start and stop, both inclusive
	 */
	public boolean isPointInside(int position) {
		return position >= start && position <= stop;
	}

	/**
	 * Return true if the closed range [start, stop] shares at least one position with this region
	 */
	public boolean isOverlapping(int start, int stop) {
		// Overlap is decided by Utils.isOverlapping, with both ranges passed as start, stop pairs.
		return Utils.isOverlapping(this.start, this.stop, start, stop);
	}

	/**
	 * Return true if the region shares at least one position with this region
	 */
	public boolean isOverlapping(Region region) {
		return isOverlapping(region.getStart(), region.getStop());
	}

	/**
	 * Return true if both regions have the same start, stop and name
	 */
	public boolean equalsRegion(Region region) {
		if (start != region.getStart() || stop != region.getStop()) {
			return false;
		}
		String own = getName();
		// Two null names match; a null name never matches a set one.
		return own == null ? region.getName() == null : own.equals(region.getName());
	}

	@Override
	public int compareTo(Region other) {
		if (start != other.start) {
			// Integer.compare avoids the overflow that subtracting far-apart values could cause.
			return Integer.compare(start, other.start);
		}
		return Integer.compare(stop, other.stop);
	}
}
