/*
 * Checks that FileTools can open and size both HTTP URLs and a relative local path. It needs
 * network access and data/bed/variantsDMD.bed under the working directory.
 */
package genetics.tests.localAndHttp;

import genetics.lib.tools.FileTools;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class FileToolsTest {

	@Test
	public void testFileOpening() throws IOException {
		// Each stream is closed as soon as it is opened; only opening is tested, and nothing is
		// read.
		InputStream stream = FileTools.getFileInputStream("http://www.genomedata.example/researcher/genetics/c.elegans_chr2.fasta");
		stream.close();
		stream = FileTools.getFileInputStream("http://hgdownload.cse.ucsc.edu/goldenPath/hg19/database/knownGene.txt.gz");
		stream.close();
		stream = FileTools.getFileInputStream("data/bed/variantsDMD.bed");
		stream.close();
	}

	@Test
	public void testFileSize() throws IOException {
		long size = FileTools.getFileSize("http://www.genomedata.example/researcher/genetics/c.elegans_chr2.fasta");
		Assert.assertTrue(size > 0);
		// The same URL is sized a second time, and both results must be positive.
		size = FileTools.getFileSize("http://www.genomedata.example/researcher/genetics/c.elegans_chr2.fasta");
		Assert.assertTrue(size > 0);
		size = FileTools.getFileSize("data/bed/variantsDMD.bed");
		Assert.assertTrue(size > 0);
	}
}
