/*
 * Plugs the UCSC chromosome download into the reference-downloader interface. Human, mouse and
 * Elegans are accepted for every version, and downloads are delegated to GenesUCSC's mirror loop,
 * which returns null when all mirrors fail.
 */
package genetics.lib.resources.geneinfo.ucsc;

import genetics.lib.resources.geneinfo.ReferenceDownloader;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Elegans;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.genome.species.Mouse;
import genetics.lib.tools.DownloadProgressListener;

import java.io.File;

public class UCSCReferences implements ReferenceDownloader {

	//Human MT chromosome of HG19
	private Chromosome SPECIAL_CASE = Species.getSpecies("Human").getChromosome(Species.getSpecies("Human").getChromosomeId("MT"), Human.Version.HG19.id);

	@Override
	public File downloadChromosome(Chromosome chromosome, File file, DownloadProgressListener listener) {
		// Chromosome name and version are mapped to a goldenPath address by GenesUCSC, including
		// its MT to M rename for human and mouse.
		return GenesUCSC.downloadChromosome(chromosome, file, listener);
	}

	@Override
	public boolean supportsSpecies(Species species, int version) {
		if (species instanceof Human) {
			return true;
		}
		if (species instanceof Mouse) {
			return true;
		}
		if (species instanceof Elegans) {
			return true;
		}
		return false;
	}

}
