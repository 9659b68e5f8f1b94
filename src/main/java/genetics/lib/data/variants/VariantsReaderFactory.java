/*
 * Chooses a VariantReader implementation from a file's name suffix, defaulting to VCF parsing.
 */
package genetics.lib.data.variants;

import genetics.lib.data.variants.alamut.AlamutReader;
import genetics.lib.data.variants.bed.BEDVariantsReader;
import genetics.lib.data.variants.ucsc.UCSCVariants;
import genetics.lib.data.variants.vcf.GroupedVCFReader;
import genetics.lib.data.variants.vcf.VCFReader;
import genetics.lib.tools.compressed.CompressedFileInputStreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VariantsReaderFactory {
	public static VariantReader createReader(String file) throws FileNotFoundException, IOException {
		return createReader(new File(file));
	}

	/**
	 * Suffixes are checked in this order and case-sensitively: .txt.gz, .bed, tar.gz, then .txt
	 * only if AlamutReader.supportsFile accepts the file. Everything else, including .vcf, .vcf.gz
	 * and rejected .txt files, goes to VCFReader.
	 */
	public static VariantReader createReader(File file) throws FileNotFoundException, IOException {
		String filename = file.getName();
		if (filename.endsWith(".txt.gz")) {
			// Reads through a decompressing stream obtained from CompressedFileInputStreamFactory.
			return new UCSCVariants(CompressedFileInputStreamFactory.getStream(file), 7 * file.length());
		} else if (filename.endsWith(".bed")) {
			return new BEDVariantsReader(file);
		} else if (file.getName().endsWith("tar.gz")) {
			return new GroupedVCFReader(file);
		} else if (file.getName().endsWith(".txt") && AlamutReader.supportsFile(file)) {
			return new AlamutReader(file);
		} else {
			return new VCFReader(file);
		}
	}
}
