package genetics.lib.resources.pathways;

import genetics.lib.data.genes.Gene;

import java.util.List;

/**
 * Implementations that handle pathway information, can provide a list of
 * pathways and annotate gene lists.
 * 
 */
public interface PathwaySource {

	/**
	 * 
	 * @return List of all pathways in this source.
	 */
	public List<Pathway> getPathways();

	/**
	 * Annotates
	 * 
	 * @param genes
	 *            List of genes that are annotated with Pathways.
	 */
	public void annotateGenes(List<Gene> genes);
}
