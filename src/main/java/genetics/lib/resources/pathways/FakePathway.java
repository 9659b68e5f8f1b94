/*
 * Empty pathway source, used by the factory as a fallback: no pathways, and annotation changes
 * nothing.
 */
package genetics.lib.resources.pathways;

import genetics.lib.data.genes.Gene;

import java.util.Collections;
import java.util.List;

public class FakePathway implements PathwaySource {

	@Override
	public List<Pathway> getPathways() {
		return Collections.emptyList();
	}

	@Override
	public void annotateGenes(List<Gene> genes) {
	}

}
