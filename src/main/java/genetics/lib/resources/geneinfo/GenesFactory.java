/*
 * Chooses the gene source for a chromosome. It uses GenesEnsembl when that supports the species
 * and version, and otherwise falls back to GenesFake. The first overload resolves a chromosome
 * name to its id through the species and then delegates.
 */
package genetics.lib.resources.geneinfo;

import genetics.apps.visualization.viewer.data.dataSources.fake.GenesFake;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;

public class GenesFactory {

	public static Genes createGeneSource(int version, Species species, String chromosome) {
		return createGeneSource(new Chromosome(species, species.getChromosomeId(chromosome), version));
	}

	public static Genes createGeneSource(Chromosome chromosome) {
		if (GenesEnsembl.supportsSpecies(chromosome.getSpecies(), chromosome.getVersion())) {
			return new GenesEnsembl(chromosome);
		} else {
			return new GenesFake(chromosome);
		}
	}

}
