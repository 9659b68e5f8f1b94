package genetics.lib.resources.interactome.data;

public class InteractionGeneFactory {
	
	public InteractomeGene createGene(String name, int entrezID) {
		InteractomeGene gene = new InteractomeGene(name, entrezID);
		return gene;
	}
	
}
