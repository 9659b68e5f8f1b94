/*
 * Opens a CRAM alignment through the setup inherited from SequenceBAM. It chooses an index path
 * ending in ".crai", resolves that path to a local file through the cache, and then passes the
 * data path and the index to openAlignment for the requested chromosome or gene.
 */
package genetics.lib.data.alignments.bam;

import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AlignmentCRAM extends SequenceBAM {
	public AlignmentCRAM( String data, String reference, String chromosome, String gene, int offset ) throws IOException {
		super(offset);
		File index = setupIndex(data);
		openAlignment(data, index, chromosome, gene);
	}
	
	/**
	 * If an IOException occurs, it is logged and null is returned, so openAlignment receives a
	 * null index.
	 */
	private File setupIndex( String cram ) {
		String index = getIndexFile(cram, "", ".crai");
		try {
			createIndex(cram, index);
			return Cache.getLocalFile(index, false, false, "");
		} catch (IOException e) {
			Utils.logException(e);
		}
		
		return null;
	}
	
	private void createIndex( String cramFile, String indexFile ) throws FileNotFoundException, IOException {
		File temp = new File(indexFile);
		
		File baseFile = new File(cramFile);
		if(!indexFile.startsWith("http") && !temp.exists() && baseFile.exists()) {
		}
	}
	
	public String getName() { return "CRAM"; }
}
