/*
 * Hands out one shared pathway source per species and rebuilds it only when a different species is
 * requested. If loading throws, an empty source is cached for that species, and it is not retried
 * until the species changes.
 */
package genetics.lib.resources.pathways;

import genetics.lib.resources.genome.Species;
import genetics.lib.resources.pathways.kegg.PathwaySourceKegg;

import java.io.IOException;

public class PathwaySourceFactory {

	private static PathwaySource pathway = null;
	private static Species speciesCached = null;

	public synchronized static PathwaySource createPathway(Species species) {
		// speciesCached is null only while pathway is null, so the short-circuit keeps equals from
		// being called on null.
		if (pathway == null || !speciesCached.equals(species)) {
			try {
				pathway = new PathwaySourceKegg(species);
			} catch (IOException e) {
				e.printStackTrace();
				pathway = new FakePathway();
			}
			speciesCached = species;
		}
		return pathway;
	}
}
