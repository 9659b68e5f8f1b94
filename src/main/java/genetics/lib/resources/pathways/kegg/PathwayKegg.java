/*
 * Stores the name, id and gene list of a KEGG pathway and builds the address of its map page from
 * the id.
 */
package genetics.lib.resources.pathways.kegg;

import genetics.lib.resources.pathways.Pathway;

import java.util.ArrayList;
import java.util.List;

/**
 * A KEGG pathway, e.g. "Glycolysis / Gluconeogenesis" with id hsa00010.
 */
public class PathwayKegg implements Pathway {

	private final String name;
	private final String lowercaseName;
	private final String keggId;
	/**
	 * Filled by addGene and returned live by getGenes.
	 */
	private final List<PathwayGene> genes = new ArrayList<PathwayGene>();

	public PathwayKegg(String name, String keggId) {
		this.name = name;
		// The name must not be null; the lowercase copy is cached for searches.
		this.lowercaseName = name.toLowerCase();
		this.keggId = keggId;
	}

	public void addGene(String name, int entrezId) {
		PathwayGene gene = new PathwayGene();
		gene.name = name;
		gene.id = entrezId;
		// There is no duplicate check, so adding the same gene twice lists it twice.
		genes.add(gene);
	}

	@Override
	public List<PathwayGene> getGenes() {
		return genes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLowercaseName() {
		return lowercaseName;
	}

	/**
	 * @return the KEGG pathway map page
	 */
	@Override
	public String getURL() {
		return "http://www.kegg.jp/kegg-bin/show_pathway?" + keggId;
	}

	/**
	 * @return the KEGG id, e.g. hsa00010
	 */
	@Override
	public String getID() {
		return keggId;
	}

}
