/*
 * Orphanet phenotype identified by its number; its name and ID are "ORPHANET:" plus the id, and it
 * links to a phenodigm disease page.
 */
package genetics.lib.resources.phenotypes.oprha;

import genetics.lib.resources.phenotypes.AbstractPhenotype;

public class PhenotypeOrpha extends AbstractPhenotype {

	private static final String NAME = "ORPHANET:";

	private static final int NAME_HASH = NAME.hashCode();

	private final int id;

	public PhenotypeOrpha(final int id) {
		super(NAME + id);
		this.id = id;
	}

	public int getOrphaId() {
		return id;
	}

	@Override
	public String getID() {
		return getName();
	}

	@Override
	public String getURL() {
		// The page path uses the full prefixed name, e.g. id 558 gives ".../disease/ORPHANET:558".
		return "http://www.sanger.ac.uk/resources/databases/phenodigm/disease/" + NAME + id;
	}

	@Override
	public int getUniqueId() {
		// Same scheme as the OMIM class but with this prefix's hash, so equal numbers from the two
		// sources give different values.
		return NAME_HASH + 31 * id;
	}
}
