/*
 * Converts one 0-based position from NCBI36 to GRCh37 coordinates. It queries the map endpoint on
 * the host chosen for the chromosome's species and version.
 */
package genetics.lib.resources.ensembl.rest;

import genetics.lib.resources.ensembl.rest.json.Mappings;
import genetics.lib.resources.genome.Chromosome;

import java.io.IOException;

public class RestMapping {

	private static final String CONTENT_TYPE = "?content-type=application/json";

	public static int convertHG18ToHG19(Chromosome chromosome, int position) {

		// Shifted to 1-based for the query. The mapped start is shifted back by one before
		// returning.
		position++;

		RestMirror mirror = EnsemblRest.getMirrors(chromosome.getSpecies(), chromosome.getVersion());
		if (mirror == null)
			return -1;

		String query = mirror.getUrl() + "map/human/NCBI36/" + chromosome.getName() + ":" + position + ".." + position
				+ "/GRCh37" + CONTENT_TYPE;

		try {
			Mappings mapping = RestClient.query(query, Mappings.class);
			// -1 covers every failure: no host, no mapping, or an I/O error.
			if (!mapping.isMapped())
				return -1;
			return mapping.getMapped().getStart() - 1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

	}

}
