/*
 * Runs the framework's alignment once per aligner name and data type on TestData's single FASTQ,
 * then checks the BAM it saves. Each test gets fresh data and framework folders from the
 * TemporaryFolder rule, and the framework runs without the grid.
 */
package genetics.tests.jobs.grid;

import static org.junit.Assert.assertEquals;

import genetics.tests.jobs.TestData;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TopHat2, Stampy and CUSHAW2 through their stand-ins in stubs/aligners, configured as a user
 * does (the TopHat2 and Stampy paths in the framework's config, CUSHAW2 on the PATH), run by the
 * framework's align call; the framework imports the BAM each gives.
 */
public class StandInAlignersTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Passes the aligner, data type, FASTA and FASTQ as FrameworkRun arguments. frameworkAlign
	 * already checks that both contigs got reads. Here the BAM must also hold 1261 distinct mapped
	 * alignments, 98% of them at their true places.
	 */
	private void assertAligns(String aligner, String dataType) throws Exception {
		TestData data = new TestData(folder.newFolder("data"));
		File bam = Programs.frameworkAlign(folder.newFolder("framework"), false, aligner, dataType, data.fasta.getPath(), data.single.getPath());
		assertEquals(1261, Programs.alignments(bam).size());
		Programs.assertAtTruePlaces(bam, 1261);
	}

	@Test
	public void topHat2() throws Exception {
		assertAligns("TopHat 2", "RNA");
	}

	@Test
	public void stampy() throws Exception {
		assertAligns("Stampy", "DNA");
	}

	@Test
	public void cushaw2() throws Exception {
		assertAligns("CUSHAW2", "DNA");
	}
}
