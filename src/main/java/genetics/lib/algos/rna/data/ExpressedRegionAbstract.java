/*
 * Base for expressed regions: a named RegionGroup of Region subregions with three mutable read
 * counters (aligned, probable mismatch and exclusive). Each counter has a setter for loading
 * stored totals and an increment for counting one read at a time. Subclasses supply the id and the
 * type that the writer stores.
 */
package genetics.lib.algos.rna.data;

import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;

public abstract class ExpressedRegionAbstract extends RegionGroup<Region> {

	/**
	 * Joins the parts of composite names and ids, as in the exon naming.
	 */
	public static final char ID_SEPARATOR = ':';

	private int probableMismatch;
	
	private int alignedSequences;
	
	private int exclusive;
	
	public ExpressedRegionAbstract(final String name, final int start, final int stop)
	{
		super(start, stop, name);
	}
	
	/**
	 * 
	 * @return Number of aligned sequences.
	 */
	public int getAlignedSequences() {
		return alignedSequences;
	}

	public void setAlignedSequences(int alignedSequences) {
		this.alignedSequences = alignedSequences;
	}
	
	public void addAlignedSequence()
	{
		this.alignedSequences++;
	}

	/**
	 * 
	 * @return Number of sequences counted as probable mismatches.
	 */
	public int getProbableMismatch() {
		return probableMismatch;
	}

	public void setProbableMismatch(int probableMismatch) {
		this.probableMismatch = probableMismatch;
	}
	
	public void addProblematicSequence()
	{
		this.probableMismatch++;
	}

	/**
	 * 
	 * @return Returns ratio between <b>alignedSequences</b> and region/sub region size
	 */
	public int getNormalizedSequences()
	{
		// Integer division truncates. For example, 1500 reads over length 1000 give 1, and 999
		// reads give 0. A length of zero or less returns 0 instead of dividing.
		final int length = getSubRegionsLength();
		
		if (length > 0)
			return getAlignedSequences() / length;
		
		return 0;
	}
	
	public abstract String getId();
	
	public abstract ExpressedRegion.ExpressedRegionType getType();

	@Override
	public String toString() {
		return getName() + " / reads: " + getAlignedSequences();
	}
	
	public int getExclusiveSequences() {
		return exclusive;
	}

	public void setExclusiveSequences(final int exclusive) {
		this.exclusive = exclusive;
	}
	
	public void addExclusiveSequence()
	{
		exclusive++;
	}
}
