/*
 * Matches Orphanet phenotypes by numeric id, where an id of -1 accepts every Orphanet phenotype;
 * other phenotype types never match.
 */
package genetics.lib.resources.phenotypes.id;

import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.oprha.PhenotypeOrpha;

public class PhenotypeIDOrpha implements PhenotypeID {
	private final int id;

	/**
	 * @param orphaID orpha id. * = -1;
	 */
	public PhenotypeIDOrpha(final int orphaID) {
		this.id = orphaID;
	}

	@Override
	public boolean isPhenotypeAffected(final Phenotype phenotype) {
		if (phenotype instanceof PhenotypeOrpha) {
			return id == -1 || id == ((PhenotypeOrpha) phenotype).getOrphaId();
		}
		return false;
	}
}
