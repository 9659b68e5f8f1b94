/*
 * Matcher produced for the "*" token; it accepts every phenotype, whatever its type.
 */
package genetics.lib.resources.phenotypes.id;

import genetics.lib.resources.phenotypes.Phenotype;

public class PhenotypeIDWildcard implements PhenotypeID {

	@Override
	public boolean isPhenotypeAffected(Phenotype phenotype) {
		return true;
	}
}
