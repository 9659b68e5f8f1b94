/*
 * Deletes any .bai index file beside a BAM file, then opens the BAM and prints its length, so it
 * is opened with no index file present.
 */
package genetics.tests.debug;

import genetics.lib.data.alignments.bam.SequenceBAM;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class StrangeBam {

	@Test
	public void testIndexing() throws IOException {
		File file = new File("data/brca1_2/BRCA2only.bam.bai");
		if (file.exists()) {
			file.delete();
		}
		SequenceBAM bam = new SequenceBAM("data/brca1_2/BRCA2only.bam", null);
		System.out.println(bam.getLength());
	}
}
