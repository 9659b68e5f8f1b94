/*
 * Holds an NCBI sequence-viewer address and a per-gene reference lookup that returns null for
 * every gene.
 */
package genetics.lib.resources.geneinfo.NCBI;

import genetics.lib.data.genes.Gene;

/**
 * Gene information from NCBI.
 * 
 */
public class GenesNCBI {

	private static final String BASE_URL = "http://www.ncbi.nlm.nih.gov/sviewer/viewer.fcgi";

	public String getGeneReference(Gene gene) {
		return null;

	}

}
