/*
 * Command-line tool that fetches each chromosome of one species and genome version into the
 * reference cache and indexes it. The factory supplies a downloader for the species and version,
 * and a chromosome whose reference file already exists is not fetched again. Each file that is
 * present then gets a FASTA index and a custom index, each created only if needed. The class is
 * its own progress listener and prints each new percentage once.
 */
package genetics.apps.utilities.dirmiServer;

import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.data.external.align.gensearch2.index.CustomIndexNoHash;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.RemoteGenericWorkerNode;
import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.resources.geneinfo.ReferenceDownloaderFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.DownloadProgressListener;

import java.io.File;
import java.io.IOException;

public class ReferenceDownloader implements DownloadProgressListener{

	public static void main(String[] args) throws IOException {
		ReferenceDownloader downloader = new ReferenceDownloader();
		// Needs two arguments, the species name and then the version name; with fewer, the array
		// access throws.
		downloader.download(args[0], args[1]);
	}
	
	private void download(String speciesName, String versionName) throws IOException {
		Species species = Species.getSpecies(speciesName);
		int version = species.getVersionId(versionName);
		genetics.lib.resources.geneinfo.ReferenceDownloader downloader = ReferenceDownloaderFactory.getReferenceDownloader(species, version);
		// No downloader for this species and version means nothing is fetched or indexed.
		if (downloader == null) {
			System.err.println("Could not find download location for " + species.getName() + " " + species.getVersionName(version));
			return;
		}
		for (int i = 0; i < species.getChromosomes(); i++) {
			Chromosome chromosome = species.getChromosome(i, version);
			File refFile = RemoteGenericWorkerNode.getReferenceFile(Gensearch2Aligner.getReferenceId(chromosome, "", 0));
			if (!refFile.exists()) {
				System.out.println("Download " + chromosome.getName() + "/" + chromosome.getVersionName() + " to " + refFile.getAbsolutePath());
				File download = downloader.downloadChromosome(chromosome, refFile, this);
				// A chromosome no mirror serves is skipped; there is no file to index.
				if (download == null) {
					continue;
				}
				System.out.println("Download succeeded");
			} else {
				System.out.println("Found cached " + chromosome.getName());
			}
			// Indexing also runs for cached files, so a later run can add indexes that an earlier
			// run did not create.
			FastaIndexGenerator.generateIndexIfNeeded(refFile.getAbsolutePath());
			CustomIndexNoHash.createIndexIfNeeded(refFile.getAbsolutePath(), chromosome.getName(), "");
		}
	}

	/**
	 * Starts at -1 so that the first report, even 0%, is printed.
	 */
	private int lastProgress = -1;
	@Override
	public void updateDownloadProgress(int percent) {
		// Repeated values are dropped, so reports 3, 3, 4 print 3% and 4%; the value carries over
		// from one chromosome to the next.
		if (lastProgress != percent){
			System.out.println(percent + "%");
			lastProgress = percent;
		}
	}
}
