/*
 * Holds one row of the methylation comparison: a region name on a chromosome plus the methylation
 * result each raw alignment reported for it, which MethylationCompareModel looks up per alignment.
 */
package genetics.apps.framework.gui.tools.methylation;

import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.lib.algos.methylation.MethylationStored;
import genetics.lib.resources.genome.Chromosome;

import java.util.HashMap;
import java.util.Map;

public class MethylationCompareEntry {
	private final Chromosome chromosome;
	private final String regionName;
	private Map<RawDataAlignment, MethylationStored> entries = new HashMap<RawDataAlignment, MethylationStored>();
	
	public MethylationCompareEntry(Chromosome chromosome, String regionName) {
		this.chromosome = chromosome;
		this.regionName = regionName;
	}

	/**
	 * A second call for the same alignment replaces the earlier result, and getMethylation returns
	 * null for an alignment that was never set.
	 */
	public void setMethylation(RawDataAlignment alignment, MethylationStored methylation) {
		entries.put(alignment, methylation);
	}
	
	public String getName() {
		return regionName;
	}
	
	public Chromosome getChromosome() {
		return chromosome;
	}
	
	public MethylationStored getMethylation(RawDataAlignment alignment) {
		return entries.get(alignment);
	}
	
	@Override
	public String toString() {
		return regionName;
	}
}
