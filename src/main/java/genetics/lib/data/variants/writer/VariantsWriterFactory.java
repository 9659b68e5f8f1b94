package genetics.lib.data.variants.writer;

import genetics.lib.data.variants.csv.VariantsCSVWriter;
import genetics.lib.data.variants.gensearch.GensearchVariantsWriter;
import genetics.lib.data.variants.vcf.VCFWriter;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.FileTools;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public final class VariantsWriterFactory {
	
	/**
	 * Only static use; never instantiated.
	 */
	private VariantsWriterFactory(){}
	
	/**
	 * Creates the appropriate writer for the file.
	 * @param file
	 * @param species - used for vcf only
         * @param referenceVersion - used for vcf only
         * @param filters
         * @param sampleNames 
	 * @return
	 * @throws IOException
	 */
	public static VariantsWriter createWriter(File file, Species species,
			int referenceVersion, String filters, String[] sampleNames) throws IOException {
		// Lowercased so that extension matching ignores case.
		String name = file.getName().toLowerCase();
		VariantsWriter writer = null;
		
		   FileTools.createFile(file.getAbsolutePath());
		// "vcf" is matched without a dot, so any name ending in vcf qualifies. The other formats
		// need the dot.
		if (name.endsWith("vcf")) {
			writer = new VCFWriter(file, species, referenceVersion, filters, sampleNames);
		} else if (name.endsWith(".var")) {
			writer = new GensearchVariantsWriter(file);
		} else if (name.endsWith(".csv")) {
			writer = new VariantsCSVWriter(file);
		}
		
		// An unrecognised extension throws instead of returning null.
		if (writer == null) {
			throw new InvalidParameterException("No variant writer could be found for file " + file.getAbsolutePath());
		}		
		
		return writer;
	}

}
