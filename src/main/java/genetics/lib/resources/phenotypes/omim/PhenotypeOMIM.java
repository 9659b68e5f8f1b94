/*
 * OMIM phenotype identified by its number; its name, which getID also returns, is "OMIM:" followed
 * by the id, and it links to the OMIM entry page.
 */
package genetics.lib.resources.phenotypes.omim;

import genetics.lib.resources.phenotypes.AbstractPhenotype;

public class PhenotypeOMIM extends AbstractPhenotype {
	private static final String NAME = "OMIM:";

	private static final int NAME_HASH = NAME.hashCode();

	private final int id;

	public PhenotypeOMIM(final int id) {
		super(NAME + id);
		this.id = id;
	}

	@Override
	public String getURL() {
		return "http://www.omim.org/entry/" + id;
	}

	public int getOMIMID() {
		return id;
	}

	@Override
	public String getID() {
		return getName();
	}

	@Override
	public int getUniqueId() {
		// Adding the prefix hash keeps the value for the same number apart from other phenotype
		// kinds built this way, e.g. Orphanet, whose prefix hash differs.
		return NAME_HASH + 31 * id;
	}
}
