package genetics.tests.jobs.cli;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import genetics.lib.algos.assembly.AssemblerMain;

/**
 * Library mains whose result was wrong (issue 13), each run in a JVM of its own in a working folder
 * holding the file the main reads.
 */
public class LibraryResultsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void assemblerPrintsItsContigStatistics() throws Exception {
		// T, ACGTACGTACGT, A: the k-mers after the first have a predecessor; the second is
		// followed by A, so its walk goes on to the third, 13 bases in all.
		File fastq = new File(folder.getRoot(), "data/ttn/ttn.fastq");
		fastq.getParentFile().mkdirs();
		Files.write(fastq.toPath(), "@read\nTACGTACGTACGTA\n+\nIIIIIIIIIIIIII\n".getBytes(StandardCharsets.UTF_8));
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
			classPath.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
		File log = new File(folder.getRoot(), "assembler.log");
		Process assembler = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath.substring(1),
				AssemblerMain.class.getName()).directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(assembler.waitFor(60, TimeUnit.SECONDS));

		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(output, output.contains("Finished graph creation 2 13"));
	}
}
