/*
 * Contract for a per-chromosome gene source. It looks genes up by index, name, id, Entrez id or
 * region, loads details for one gene or for all, and supplies search URLs. GenesGenome holds one
 * source per chromosome, and GenesFactory picks the implementation.
 */
package genetics.lib.resources.geneinfo;

import genetics.lib.data.DataSource;
import genetics.lib.data.genes.Gene;
import genetics.lib.resources.genome.Chromosome;

import java.util.List;

public interface Genes extends DataSource {

	public Chromosome getChromosome();

	public int getVersion();

	public String getSpecies();

	public int getSize();

	public Gene getGene(int index);

	public Gene getGeneByName(String name);

	public Gene getGeneById(String id);

	public Gene getGeneByEntrezId(int id);

	public List<Gene> getAll();

	public List<Gene> getRegion(int start, int end);

	public boolean loadGeneDetails(Gene gene);

	public void loadAllGeneDetails();

	public void loadAllGeneDetails(boolean details);

	public String getTranscriptSearchUrl();

	public String getGeneSearchUrl();

}
