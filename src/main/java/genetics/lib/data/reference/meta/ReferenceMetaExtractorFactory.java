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
	 * Returns the chromosome with the highest index whose "chr" plus name appears in the lowercased
	 * name, or null. Searching from the last index down tries chr10 to chr22 before chr1 and chr2,
	 * whose names they contain.
	 */
	public static Chromosome getChromosomeDescription(Species species, String name) {
		Chromosome chr = null;
		String filename = name.toLowerCase();
		
		for (int i=species.getChromosomes()-1; i>=0; i--) {
			if (filename.contains("chr"+species.getChromosomeName(i))) {
				return species.getChromosome(i, species.getDefaultVersion());
			}
		}

		return chr;
	}
}
