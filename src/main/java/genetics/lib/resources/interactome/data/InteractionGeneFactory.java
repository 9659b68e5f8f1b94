/*
 * Creates a new InteractomeGene on every call from a name and an Entrez id.
 */
package genetics.lib.resources.interactome.data;

public class InteractionGeneFactory {
	
	public InteractomeGene createGene(String name, int entrezID) {
		return new InteractomeGene(name, entrezID);
	}
	
}
