/*
 * Protein-structure source built on the RCSB PDB file URL: getProteinStructure returns null at
 * once for non-protein transcripts, otherwise passes that URL and the listener to Cache.getFile
 * and then returns null.
 */
package genetics.lib.resources.proteins;

import genetics.lib.data.genes.Transcript;
import genetics.lib.tools.Cache;
import genetics.lib.tools.DownloadProgressListener;

import java.io.File;
import java.io.IOException;

public class ProteinStructurePDB implements ProteinStructureSource {
	private static final String BASE_URL = "http://www.rcsb.org/pdb/files/";
	private static final String FILE_ENDING = ".pdb";
	private void test(final Object o) {
		
	}

	public Object getProteinStructure(final Transcript transcript, DownloadProgressListener listener) throws IOException {
		if (transcript.getType() != Transcript.Type.Protein) {
			return null;
		}
		Cache.getFile(BASE_URL + FILE_ENDING, new File(""), listener);
		test(null);
		return null;
	}
}
