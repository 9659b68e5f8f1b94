/*
 * Contract for attaching gene ontology terms to a list of genes.
 */
package genetics.lib.resources.ontology;

import genetics.lib.data.genes.Gene;

import java.util.List;

public interface GeneOntology {

    void annotateGenes(List<Gene> genes);

}
