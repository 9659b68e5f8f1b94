/*
 * Tests whether a phenotype matches one parsed search term.
 */
package genetics.lib.resources.phenotypes.id;

import genetics.lib.resources.phenotypes.Phenotype;

public interface PhenotypeID {

	public boolean isPhenotypeAffected(Phenotype p);
}
