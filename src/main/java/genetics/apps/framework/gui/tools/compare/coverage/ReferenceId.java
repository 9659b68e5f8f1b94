/*
 * Identifies a reference region by chromosome plus gene name so it can serve as a hash key and a
 * sort key. Equality and hash both use the two fields, and ordering puts chromosome first and gene
 * name second.
 */
package genetics.apps.framework.gui.tools.compare.coverage;

import genetics.lib.resources.genome.Chromosome;

public class ReferenceId implements Comparable<ReferenceId> {

	private final Chromosome chromosome;
	private final String gene;

	public ReferenceId(Chromosome chromosome, String gene) {
		this.chromosome = chromosome;
		this.gene = gene;
	}

	public Chromosome getChromosome() {
		return chromosome;
	}

	public String getGeneName() {
		return gene;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((chromosome == null) ? 0 : chromosome.hashCode());
		result = prime * result + ((gene == null) ? 0 : gene.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ReferenceId) {
			ReferenceId ref = (ReferenceId) other;
			if (!ref.gene.equals(gene))
				return false;
			if (!ref.getChromosome().equals(chromosome))
				return false;
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(ReferenceId o) {
		// Gene names only break ties between equal chromosomes, so two genes on the same
		// chromosome sort alphabetically by name.
		int chr = chromosome.compareTo(o.chromosome);
		if (chr == 0)
			return gene.compareTo(o.gene);
		return chr;
	}
}
