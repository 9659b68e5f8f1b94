/*
 * Immutable pair of interacting genes; Interactome links both ways, so which gene is A and which
 * is B does not change the graph.
 */
package genetics.lib.resources.interactome.data;

public class Interaction {

	private final InteractomeGene geneA;

	private final InteractomeGene geneB;

	public Interaction(InteractomeGene geneA, InteractomeGene geneB) {
		this.geneA = geneA;
		this.geneB = geneB;
	}

	public InteractomeGene getA() {
		return geneA;
	}

	public InteractomeGene getB() {
		return geneB;
	}

}
