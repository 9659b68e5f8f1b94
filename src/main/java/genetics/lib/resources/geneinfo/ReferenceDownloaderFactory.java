/*
 * Returns the first downloader that supports a species and version, or null if none does. Both
 * downloaders are created once and shared by every call.
 */
package genetics.lib.resources.geneinfo;

import genetics.lib.resources.geneinfo.NCBI.NCBIReferences;
import genetics.lib.resources.geneinfo.ucsc.UCSCReferences;
import genetics.lib.resources.genome.Species;

public class ReferenceDownloaderFactory {
	
	/**
	 * Array order sets priority: UCSC is tried before NCBI when both support the same species.
	 */
	private static ReferenceDownloader[] downloaders = new ReferenceDownloader[] {new UCSCReferences(), new NCBIReferences()};
	
	public final static ReferenceDownloader getReferenceDownloader(Species species, int version) {
		
		for (ReferenceDownloader down : downloaders)
			if (down.supportsSpecies(species, version))
				return down;
		
		return null;
		
	}

}
