package genetics.lib.resources.pathways;

import genetics.lib.resources.annnotations.GeneAnnotation;

import java.util.List;

/**
 * A gene annotation whose genes PathwaySourceKegg matches against genes by Entrez id first, then
 * by name.
 */
public interface Pathway extends GeneAnnotation {

	/**
	 * @return List of genes that are associated with this pathway.
	 */
	public List<PathwayGene> getGenes();

	/**
	 * A single pathway gene.
	 */
	public static class PathwayGene {
		/** Original name as listed in pathway */
		public String name;
		/** Entrez ID, unique id or {@link GeneAnnotation} */
		public int id;
	}

}
