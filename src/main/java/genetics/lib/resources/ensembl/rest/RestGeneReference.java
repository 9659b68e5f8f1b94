/*
 * Downloads the reference sequence around a gene from the REST host for the chromosome's species
 * and version, and joins the FASTA lines into one string. downloadReference keeps a copy in a file
 * given by the caller and reuses it on later calls. getGeneReference widens the gene by a fixed
 * margin, and getReference builds the region query and strips FASTA headers.
 */
package genetics.lib.resources.ensembl.rest;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.string.StringReference;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Cache;
import genetics.lib.tools.DownloadProgressListener;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Assert;

public class RestGeneReference {

	private final static String CONTENT_TYPE = "?content-type=text/x-fasta";

	/**
	 * Bases added on each side of the gene. The widened start is clamped at 0.
	 */
	public final static int DEFAULT_MARGIN = 3000;

	public static String getGeneReference(Chromosome chromosome, Gene gene, DownloadProgressListener listener) {
		// Example: a gene at 1000..5000 requests 0..8000, because 1000-3000 clamps to 0.
		return getReference(chromosome, Math.max(0,gene.getStart() - DEFAULT_MARGIN), gene.getStop() + DEFAULT_MARGIN, listener);
	}

	public static Reference downloadReference(File cachedReference, Chromosome chromosome, Gene gene) {

		String reference;
		if (cachedReference.exists()) {
			reference = FileTools.readFileAsString(cachedReference.getAbsolutePath());
		} else {

			// download file
			reference = getGeneReference(chromosome, gene, null);
			// Nothing is written to the cache file when no sequence came back, so a later call
			// tries the download again.
			if (reference == null)
				return null;

			// save
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(cachedReference));
				out.write(reference);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				Assert.fail();
			}

		}

		// The offset must equal the clamped start used in getGeneReference. That keeps positions
		// in the reference aligned with chromosome positions, whether the text came from the cache
		// or from the download.
		return new StringReference(reference, Math.max(0, gene.getStart() - DEFAULT_MARGIN));

	}

	public static String getReference(Chromosome chromosome, int start, int end, DownloadProgressListener listener) {

		// Callers pass 0-based positions, but the REST region syntax is 1-based, so both ends
		// shift by one: 0..8000 is requested as 1..8001.
		start++;
		end++;

		try {

			File temp = File.createTempFile("ref", ".fastq");

			RestMirror mirror = EnsemblRest.getMirrors(chromosome.getSpecies(), chromosome.getVersion());

			// An unsupported species or version gives null before any request is made.
			if (mirror == null)
				return null;

			String query = mirror.getUrl() + "sequence/region/" + chromosome.getSpecies().getName().toLowerCase() + "/"
					+ chromosome.getName() + ":" + start + ".." + end + CONTENT_TYPE;

			Cache.getFile(query, temp, listener);

			StringBuilder ref = new StringBuilder();
			BufferedReader reader = new BufferedReader(new FileReader(temp));
			String line = null;
			boolean failed = false;
			while ((line = reader.readLine()) != null) {
				// A line starting with "---" marks the response as failed, and the whole result
				// becomes null.
				if (line.startsWith("---")) {
					failed = true;
					break;
				}
				// Header lines starting with ">" and blank lines are dropped. Sequence lines are
				// joined with no separator.
				if (!line.isEmpty() && !line.startsWith(">")) {
					ref.append(line);
				}
			}
			reader.close();

			temp.delete();

			if (failed)
				return null;
			else
				return ref.toString();

		} catch (IOException e) {
			// Any I/O failure is logged and null is returned.
			Utils.logException(e);
		}
		return null;

	}

}
