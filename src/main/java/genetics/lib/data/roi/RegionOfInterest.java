package genetics.lib.data.roi;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.genome.Chromosome;

public class RegionOfInterest<V extends Region> extends RegionGroup<V> {

	/** The chromosome that contains the data */
	private final Chromosome chromosome;
	
	/** The gene that is used for the regions, or null if a custom region is used */
	private final Gene gene;
	
	public RegionOfInterest(String name, Chromosome chromsome, Gene gene, int start, int stop) {
		// A null name is stored as an empty string.
		super(start, stop, (name == null) ? "" : name);
		this.gene = gene;
		
		// This is checked only when assertions are enabled; otherwise a null chromosome is stored.
		assert(chromsome != null);
		
		this.chromosome = chromsome;
	}
	
	public Chromosome getChromosome() {
		return chromosome;
	}

	public Gene getGene() {
		return gene;
	}
	
}
