/*
 * Runs AssemblerMain in a separate JVM inside a temporary folder and checks the contig statistics
 * it prints for one 14-base read. The FASTQ is written under data/ttn before the process starts.
 * The test then waits for the process to exit and searches its output, fetched through
 * Programs.output, for the expected line.
 */
package genetics.tests.jobs.cli;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import genetics.lib.algos.assembly.AssemblerMain;
import genetics.tests.jobs.grid.Programs;

/**
 * Library mains whose result was wrong, each run in a JVM of its own in a working folder
 * holding the file the main reads.
 */
public class LibraryResultsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void assemblerPrintsItsContigStatistics() throws Exception {
		// T, ACGTACGTACGT, A: only the second k-mer has both a predecessor and a follower; it is
		// followed by A, so its walk goes on to the third, 13 bases in all.
		File fastq = new File(folder.getRoot(), "data/ttn/ttn.fastq");
		// The main reads the file at this path below its working folder, so the parent folders
		// must exist before the write.
		fastq.getParentFile().mkdirs();
		Files.writeString(fastq.toPath(), "@read\nTACGTACGTACGTA\n+\nIIIIIIIIIIIIII\n");
		ProcessBuilder builder = Programs.java(folder.getRoot(), new ArrayList<>(), AssemblerMain.class.getName());
		Process assembler = builder.start();
		// waitFor returns false on timeout, so an assembler that hangs fails here instead of
		// blocking the suite.
		assertTrue(assembler.waitFor(60, TimeUnit.SECONDS));

		String output = Programs.output(builder);
		assertTrue(output, output.contains("Finished graph creation 1 13"));
	}
}
