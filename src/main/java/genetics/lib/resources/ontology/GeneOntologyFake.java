/*
 * Ontology that leaves genes untouched; the factory uses it when loading fails.
 */
package genetics.lib.resources.ontology;

import genetics.lib.data.genes.Gene;

import java.util.List;

public class GeneOntologyFake implements GeneOntology {
    @Override
    public void annotateGenes(List<Gene> genes) {
        //Does nothing
    }
}
