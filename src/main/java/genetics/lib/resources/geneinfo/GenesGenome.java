/*
 * Groups one gene source per chromosome of a species and answers genome-wide queries by scanning
 * the sources in list order. getSpeciesGenes builds the list by asking GenesFactory for each
 * chromosome index at one version. Lookups then return the first match or merge results from every
 * source.
 */
package genetics.lib.resources.geneinfo;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;

import java.util.ArrayList;
import java.util.List;

public class GenesGenome {

    private Species species;
    private final List<Genes> genes;

    public GenesGenome(Species species, List<Genes> genes) {
        this.genes = genes;
        this.species = species;
    }

    /**
     * Linear scan using Chromosome.equals. Returns null when no source matches.
     */
    public Genes getGenes(Chromosome chromosome) {
        for (Genes chrGenes : genes) {
            if (chrGenes.getChromosome().equals(chromosome)) {
                return chrGenes;
            }
        }
        return null;
    }

    /**
     * A name found on several chromosomes adds one gene per matching source, and names not found
     * are skipped. The result can therefore be shorter or longer than the input list.
     */
    public List<Gene> getGenes(List<String> names) {
        List<Gene> list = new ArrayList<Gene>(names.size());

        for (String name : names) {
            for (Genes chrGenes : genes) {
                Gene gene = chrGenes.getGeneByName(name);
                if (gene != null) {
                    list.add(gene);
                }
            }
        }

        return list;
    }

    public Gene getGeneByName(Chromosome chromosome, String name) {
        for (Genes chrGenes : genes) {
            // FAKE_CHROMOSOME, compared by identity, turns off the chromosome filter so every
            // source is searched.
            if (chromosome != Chromosome.FAKE_CHROMOSOME && !chrGenes.getChromosome().equals(chromosome))
                continue;
            Gene gene = chrGenes.getGeneByName(name);
            if (gene != null) {
                return gene;
            }
        }
        return null;
    }

    /**
     * Returns the first hit, so when several sources hold the id, the earliest source in the list
     * wins.
     */
    public Gene getGeneByEntrezId(int id) {
        for (Genes chrGenes : genes) {
            Gene gene = chrGenes.getGeneByEntrezId(id);
            if (gene != null) {
                return gene;
            }
        }
        return null;
    }

    public Species getSpecies() {
        return species;
    }

    public List<Gene> getAll() {
        List<Gene> all = new ArrayList<Gene>();
        for (Genes list : genes) {
            all.addAll(list.getAll());
        }
        return all;
    }

    /**
     * Loads full details in each source in turn, passing true to every one.
     */
    public void loadDetails() {
        for (Genes list : genes) {
            list.loadAllGeneDetails(true);
        }
    }

    public static GenesGenome getSpeciesGenes(Species species, int version) {
        List<Genes> genes = new ArrayList<Genes>();
        // Creates one source per index from 0 to getChromosomes()-1, so list order follows
        // chromosome index.
        for (int i = 0; i < species.getChromosomes(); i++) {
            genes.add(GenesFactory.createGeneSource(species.getChromosome(i, version)));
        }
        return new GenesGenome(species, genes);
    }

}
