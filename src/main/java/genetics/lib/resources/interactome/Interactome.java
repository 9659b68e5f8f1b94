/*
 * Builds an undirected gene interaction graph from an InteractomeReader and answers neighbour
 * queries on it. The constructor reads the whole source into the neighbours map, where every
 * interaction links both genes to each other. All later queries read that map and return copies,
 * so callers never touch its sets. getGeneInteractions walks outward level by level through
 * getGeneNeighbours, and annotateGenes copies each edge onto genome Gene objects matched by Entrez
 * id.
 */
package genetics.lib.resources.interactome;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.interactome.data.Interaction;
import genetics.lib.resources.interactome.data.InteractomeGene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Interactome {

	/**
	 * Adjacency map from a gene to the set of genes it interacts with; the sets drop repeated
	 * interactions, and whether two records of one gene share a key depends on InteractomeGene
	 * equality.
	 */
	private final HashMap<InteractomeGene, Set<InteractomeGene>> neighbours = new HashMap<InteractomeGene, Set<InteractomeGene>>();

	public Interactome(InteractomeReader source) throws IOException {
		load(source);
	}

	/**
	 * Reads until hasNext is false and then closes the reader, so the constructor returns only
	 * after the whole source is loaded; an interaction of a gene with itself puts that gene in its
	 * own set.
	 */
	private void load(InteractomeReader source) throws IOException {
		while (source.hasNext()) {
			Interaction interaction = source.next();
			Set<InteractomeGene> geneA_neighbours = neighbours.get(interaction.getA());
			if (geneA_neighbours == null) {
				geneA_neighbours = new HashSet<InteractomeGene>();
				neighbours.put(interaction.getA(), geneA_neighbours);
			}
			geneA_neighbours.add(interaction.getB());
			Set<InteractomeGene> geneB_neighbours = neighbours.get(interaction.getB());
			if (geneB_neighbours == null) {
				geneB_neighbours = new HashSet<InteractomeGene>();
				neighbours.put(interaction.getB(), geneB_neighbours);
			}
			geneB_neighbours.add(interaction.getA());
		}
		source.close();
	}

	/**
	 * Linear scan over a fresh copy of all keys, comparing names without regard to case; if
	 * several genes share a name the first in hash order wins, and null means no match.
	 */
	private InteractomeGene getGeneByName(String name) {
		for (InteractomeGene gene : getGenes()) {
			if (gene.getGeneName().equalsIgnoreCase(name)) {
				return gene;
			}
		}
		return null;
	}

	/**
	 * Returns the union of every gene reachable within level steps without tracking visited genes,
	 * so from level 2 on the queried gene itself comes back. Example with edges A-B and B-C: level
	 * 1 of A is [B], level 2 is B's neighbours {A, C}, and the result is {A, B, C}. A level of 1
	 * or less returns just the direct neighbours, and an unknown name returns an empty list.
	 */
	public List<InteractomeGene> getGeneInteractions(String geneName, int level) {
		InteractomeGene gene = getGeneByName(geneName);
		if (gene == null) {
			return Collections.emptyList();
		}

		List<List<InteractomeGene>> levels = new ArrayList<List<InteractomeGene>>();
		levels.add(getGeneNeighbours(gene));

		// deeper levels
		for (int i = 1; i < level; i++) {
			List<InteractomeGene> previous = levels.get(i - 1);

			Set<InteractomeGene> currentLevel = new HashSet<InteractomeGene>();
			for (InteractomeGene geneA : previous) {
				List<InteractomeGene> temp = getGeneNeighbours(geneA);
				currentLevel.addAll(temp);
			}
			levels.add(new ArrayList(currentLevel));
		}

		// generate full list of neighbours (levels >= 1)
		Set<InteractomeGene> all = new HashSet<InteractomeGene>();
		for (List<InteractomeGene> levelTemp : levels) {
			all.addAll(levelTemp);
		}
		return new ArrayList<InteractomeGene>(all);
	}

	/**
	 * Returns all interaction neighbours for a given input gene.
	 * 
	 * @param gene
	 *            a gene
	 * @return a list of gene neighbours (genes which the input gene interacts
	 *         with)
	 */
	public List<InteractomeGene> getGeneNeighbours(InteractomeGene gene) {
		// The set is copied so callers cannot change the map; an unknown gene gets the shared
		// immutable empty list.
		Set<InteractomeGene> temp = neighbours.get(gene);
		if (temp == null) {
			return Collections.emptyList();
		} else {
			return new ArrayList<InteractomeGene>(temp);
		}
	}

	/**
	 * Return a list of all genes in this interactome. Note that you might want
	 * to call this function only once, e.g., copy the returned list. All genes
	 * are copied every time this list is called!
	 * 
	 * @return a list of all genes in this interactome
	 */
	public List<InteractomeGene> getGenes() {
		return new ArrayList<InteractomeGene>(neighbours.keySet());
	}

	/**
	 * Returns the highest number of neighbours for any gene.
	 * 
	 * @return the highest number of neighbours for any gene
	 */
	public int getHighestNeighboursGene() {
		// Returns the largest neighbour count rather than a gene, and 0 when the interactome is
		// empty.
		int max = 0;
		for (InteractomeGene gene : getGenes()) {
			int neighbours = getGeneNeighbours(gene).size();
			if (max < neighbours) {
				max = neighbours;
			}
		}
		return max;
	}

	/**
	 * Mean neighbour count truncated by integer division, e.g. counts 1, 2 and 2 give 5 / 3 = 1;
	 * the empty check prevents division by zero and the long total keeps the sum from overflowing.
	 */
	public int getAverageNeighbours() {
		List<InteractomeGene> genes = getGenes();

		if (genes.size() == 0) {
			return 0;
		}

		long total = 0;
		for (InteractomeGene gene : genes) {
			total += getGeneNeighbours(gene).size();
		}
		return (int) (total / genes.size());
	}

	/**
	 * Each pair is met once from each end, so for known genes A and B addInteraction runs twice in
	 * each direction and interactions counts the pair as 2. discarded adds 1 for an outer gene
	 * with no genome match and 1 for every neighbour lookup that fails; the counts and elapsed
	 * time go to standard output.
	 */
	public void annotateGenes(GenesGenome genes) {
		long start = System.currentTimeMillis();
		int interactions = 0;
		int discarded = 0;
		for (InteractomeGene gene : getGenes()) {
			Gene geneA = genes.getGeneByEntrezId(gene.getEntrezID());
			if (geneA != null) {
				List<InteractomeGene> neighbours = getGeneNeighbours(gene);
				for (InteractomeGene neighbour : neighbours) {
					Gene geneB = genes.getGeneByEntrezId(neighbour.getEntrezID());
					if (geneB != null) {
						geneA.addInteraction(geneB);
						geneB.addInteraction(geneA);
						interactions++;
					} else {
						discarded++;
					}
				}
			} else {
				discarded++;
			}
		}
		System.out.println("Annotated " + interactions + " gene interactions (discarded " + discarded + ") in " + (System.currentTimeMillis() - start)
				+ " ms");
	}

	/**
	 * Loads a BioGrid file through the factory and prints the highest and the average neighbour
	 * count.
	 */
	public static void main(String[] args) throws IOException {
		Interactome inter = InteractomeFactory.createInteractome(InteractomeFactory.InteractomeType.BioGrid,
				"/home/jdoe/temp/BIOGRID-ORGANISM-Homo_sapiens-3.2.117.tab2.txt");
		System.out.println("Max neighbours " + inter.getHighestNeighboursGene());
		System.out.println("Avg neighbours " + inter.getAverageNeighbours());
	}

}
