/*
 * Builds a FastaRandomAccess reference for a path with the given coordinate offset. A path naming
 * an existing file is set up, but setup failures are only logged, so the returned reference may
 * not be ready; a path that does not exist throws FileNotFoundException.
 */
package genetics.lib.data.reference;

import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ReferenceFactory {
	public static Reference createReference(String reference, String name, String gene, int offset) throws FileNotFoundException {
		FastaRandomAccess fasta = null;

		if (!reference.isEmpty() && new File(reference).exists()) {
			fasta = new FastaRandomAccess(offset);			 
			try {
				fasta.setup(reference, name, gene);
			} catch (IOException e) {
				Utils.logException(e);
			}
		} else {
			if (!new File(reference).exists()) {
				throw new FileNotFoundException("Ref not found");
			}
		}
		return fasta;
	}
	
	public static Reference createReference(File reference, String name, String gene, int offset) throws FileNotFoundException {
		return createReference(reference.getAbsolutePath(), name, gene, offset);
	}
}
