/*
 * Fetches reference sequences from NCBI through the shared download cache. Strain chromosomes are
 * fetched by appending a strain version to a FASTA viewer query, and the human mitochondrial
 * sequence comes from a fixed gzipped FASTA address. Download failures are logged and come back as
 * null.
 */
package genetics.lib.resources.geneinfo.NCBI;

import genetics.lib.resources.geneinfo.ReferenceDownloader;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.StaphylococcusAgnetis;
import genetics.lib.tools.Cache;
import genetics.lib.tools.DownloadProgressListener;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;

public class NCBIReferences implements ReferenceDownloader {

	/**
	 * The query ends with "val=", so the value appended in downloadChromosome selects the record
	 * to fetch.
	 */
	private static final String URL_BASE = "http://www.ncbi.nlm.nih.gov/sviewer/viewer.cgi?tool=portal&sendto=on&log$=seqview&db=nuccore&dopt=fasta&sort=&from=begin&to=end&maxplex=1&val=";

	private static final String URL_HUMAN_MT = "ftp://ftp.ncbi.nlm.nih.gov/genbank/genomes/Eukaryotes/vertebrates_mammals/Homo_sapiens/GRCh37.p13/non-nuclear/assembled_chromosomes/FASTA/chrMT.fa.gz";

	@Override
	public File downloadChromosome(Chromosome chromosome, File file, DownloadProgressListener listener) {
		// Throws ClassCastException for any other species, so callers must first pass the
		// chromosome's species through supportsSpecies.
		StaphylococcusAgnetis species = (StaphylococcusAgnetis) chromosome.getSpecies();
		File temp = null;
		String url = URL_BASE + species.getStrainVersion(chromosome.getVersion());
		try {
			temp = Cache.getFile(url, file, listener);
		} catch (IOException e) {
			// Null is returned after logging, so callers must check for it.
			Utils.logException(e);
		}
		return temp;
	}

	/**
	 * Ignores chromosome and version and always fetches the same fixed human mitochondrial FASTA.
	 */
	public static File getHumanMTHG19(File file, DownloadProgressListener listener) {
		File temp = null;
		try {
			temp = Cache.getFile(URL_HUMAN_MT, file, listener);
		} catch (IOException e) {
			Utils.logException(e);
		}
		return temp;
	}

	@Override
	public boolean supportsSpecies(Species species, int version) {
		// Accepts this species for any version, because the version argument is not checked.
		if (species instanceof StaphylococcusAgnetis) {
			return true;
		}
		return false;
	}

}
