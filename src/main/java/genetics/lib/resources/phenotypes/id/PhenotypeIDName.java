package genetics.lib.resources.phenotypes.id;

import genetics.lib.resources.phenotypes.Phenotype;

/**
 * Name matcher.
 */
public class PhenotypeIDName implements PhenotypeID {
	private final String name;

	public PhenotypeIDName(final String name) {
		this.name = name;
	}

	@Override
	public boolean isPhenotypeAffected(final Phenotype phenotype) {
		// Substring match, so the term "ataxia" matches every phenotype whose lowercase name
		// contains it.
		return phenotype.getLowercaseName().contains(name);
	}
}
