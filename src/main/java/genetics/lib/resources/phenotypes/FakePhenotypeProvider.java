/*
 * Phenotype provider with no data and a null source name; the factory substitutes it when a real
 * provider fails to load.
 */
package genetics.lib.resources.phenotypes;

import genetics.lib.data.genes.Gene;

import java.util.Collections;
import java.util.List;

public class FakePhenotypeProvider implements PhenotypeProvider {

	@Override
	public boolean hasPhenotypes() {
		return false;
	}

	@Override
	public String getPhenotypeSource() {
		return null;
	}

	@Override
	public void annotateGene(Gene gene) {
	}

	@Override
	public List<Phenotype> getPhenotypes() {
		return Collections.emptyList();
	}

}
