/*
 * Matches HPO phenotypes by numeric HPO id, where an id of -1 matches every HPO phenotype;
 * phenotypes of any other type never match.
 */
package genetics.lib.resources.phenotypes.id;

import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.hpo.PhenotypeHPO;

public class PhenotypeIDHPO implements PhenotypeID {
	private final int id;

	public PhenotypeIDHPO(final int hpoID) {
		this.id = hpoID;
	}

	@Override
	public boolean isPhenotypeAffected(Phenotype phenotype) {
		if (phenotype instanceof PhenotypeHPO) {
			return id == -1 || ((PhenotypeHPO) phenotype).getHPOId() == id;
		}
		return false;
	}
}
