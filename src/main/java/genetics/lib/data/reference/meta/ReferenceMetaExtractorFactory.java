package genetics.lib.data.reference.meta;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;

import java.io.File;
import java.io.IOException;

public class ReferenceMetaExtractorFactory {

	/**
	 * Returns null unless the name ends in .fasta or .fa, ignoring case.
	 */
	public static ReferenceMetaExtractor getExtractor(File file) throws IOException {
		String fileName = file.getName().toLowerCase();
		
		/** Make sure it is a fasta/fa format */
		if (!fileName.endsWith(".fasta") && !fileName.endsWith(".fa")) {
			return null;
		}

		return new FastaMetaExtractor(file);
	}
	
	/**
	 * Returns the first chromosome whose "chr" plus name appears in the lowercased name, or null.
	 * Names like chr10 also contain chr1, so index order decides which one matches.
	 */
	public static Chromosome getChromosomeDescription(Species species, String name) {
		Chromosome chr = null;
		String filename = name.toLowerCase();
		
		for (int i=0; i<species.getChromosomes(); i++) {
			if (filename.contains("chr"+species.getChromosomeName(i))) {
				return species.getChromosome(i, species.getDefaultVersion());
			}
		}

		return chr;
	}
}
