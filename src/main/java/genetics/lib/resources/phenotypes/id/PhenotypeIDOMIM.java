/*
 * Matches phenotypes by OMIM number, where an id of -1 accepts any; both OMIM and ClinVar
 * phenotypes are checked against their OMIM id, and every other type is rejected.
 */
package genetics.lib.resources.phenotypes.id;

import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.clinvar.PhenotypeClinVar;
import genetics.lib.resources.phenotypes.omim.PhenotypeOMIM;

public class PhenotypeIDOMIM implements PhenotypeID {
	private final int id;

	/**
	 * @param omimID omim id. * = -1;
	 */
	public PhenotypeIDOMIM(final int omimID) {
		this.id = omimID;
	}

	@Override
	public boolean isPhenotypeAffected(final Phenotype phenotype) {
		if (phenotype instanceof PhenotypeOMIM) {
			return id == -1 || ((PhenotypeOMIM) phenotype).getOMIMID() == id;
		}
		// ClinVar entries expose an OMIM id too, so an omim: term also selects matching ClinVar
		// phenotypes.
		if (phenotype instanceof PhenotypeClinVar) {
			return id == -1 || ((PhenotypeClinVar) phenotype).getOMIMID() == id;
		}
		return false;
	}
}
