package genetics.lib.resources.phenotypes;

import genetics.lib.resources.annnotations.DirectedAcyclicGraphAnnotation;

/**
 * Relations point to parent phenotypes; AbstractPhenotype collects all ancestors by following
 * them.
 */
public interface Phenotype extends DirectedAcyclicGraphAnnotation<Phenotype> {

	/**
	 * 
	 * @return unique identifier in some vocabulary, changes per provider/ontology
	 */
	public int getUniqueId();
}
