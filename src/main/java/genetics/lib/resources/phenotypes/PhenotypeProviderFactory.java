/*
 * Keeps one shared phenotype provider, reused while the type, species and version match the last
 * request. A failed load caches an empty provider under the same keys.
 */
package genetics.lib.resources.phenotypes;

import genetics.lib.resources.genome.Species;
import genetics.lib.resources.phenotypes.clinvar.ClinVarService;
import genetics.lib.resources.phenotypes.hpo.HPOService;

import java.io.IOException;

public class PhenotypeProviderFactory {

	private static PhenotypeProvider provider = null;
	private static Species cacheSpecies = null;
	private static int cacheVersion = -1;
	private static PhenotypeProvidertype cachetype = null;

	public static enum PhenotypeProvidertype {
		/** Genes and correlations will be retrieved from human phenotype ontology. */
		HPO("Human Phenotype Ontology (HPO)"),
		/** Genes and correlations will be retrieved from ClinVar */
		ClinVar("ClinVar");

		private final String name;

		private PhenotypeProvidertype(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	public synchronized static PhenotypeProvider getPhenotypeProvider(PhenotypeProvidertype type, Species species,
			int version) {
		// The species must not be null, because equals is called on it. Species and version only
		// decide reuse; neither is passed to the service constructors.
		if (provider == null || !species.equals(cacheSpecies) || cacheVersion != version || cachetype != type) {
			try {
				// A null type throws here; the two enum values each build their matching service.
				switch (type) {
					case HPO:
						provider = new HPOService();
					break;
					case ClinVar:
						provider = new ClinVarService();
					break;
					default:
				}
			} catch (IOException e) {
				e.printStackTrace();
				// This fallback stays cached under the given type, species and version, so
				// identical later calls do not retry loading.
				provider = new FakePhenotypeProvider();
			}
			cacheSpecies = species;
			cacheVersion = version;
			cachetype = type;
		}
		return provider;
	}
}
