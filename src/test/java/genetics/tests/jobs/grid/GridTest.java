/*
 * Each test launches the grid programs as separate processes through the Programs helpers, waits
 * for their ports, works with them, and stops them in finally so the fixed ports are free for the
 * next test. localAlignments computes the local result once per class, caches it in a static field
 * and shares it with every remote test as the expected answer. The class-level folder holds
 * TestData and the local run; the per-test folder holds each program's working directory.
 */
package genetics.tests.jobs.grid;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.gui.tools.grid.GridManager;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.resources.network.RemoteGensearchNGS;
import genetics.tests.jobs.TestData;
import genetics.tests.jobs.framework.Framework;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The grid on this machine: the worker daemon (DIRMIMain, DIRMI port 2415), the master (DIRMIMaster,
 * port 2415), the RMI worker (RMIMain, port 2020) and the worker cache (ReferenceDownloader), each
 * started as its own program and reached at 127.0.0.1. The daemons of one test are stopped before
 * the next starts, so the fixed ports never collide.
 */
public class GridTest {

	/**
	 * A ClassRule lives for the whole class, so TestData and the cached local alignment are built
	 * once.
	 */
	@ClassRule
	public static final TemporaryFolder shared = new TemporaryFolder();
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private static TestData data;
	private static Set<String> local;

	@BeforeClass
	public static void makeData() throws Exception {
		// The property is set before any test runs and is never cleared, so it holds for the rest
		// of the JVM.
		System.setProperty("genetics.lighthouse.broadcast", "127.0.0.1");
		data = new TestData(shared.newFolder("data"));
	}

	/** The framework's internal aligner on this machine alone, the result every grid run must give. */
	private static synchronized Set<String> localAlignments() throws Exception {
		// The result is computed on first use only; synchronized keeps two callers from both
		// running the local alignment.
		if (local == null) {
			// false runs without the grid, whereas assertRemoteAlignment passes true.
			File bam = Programs.frameworkAlign(shared.newFolder("local"), false, Gensearch2Aligner.NAME, "DNA", data.fasta.getPath(), data.single.getPath());
			local = Programs.alignments(bam);
			Programs.assertAtTruePlaces(bam, 1261);
		}
		return local;
	}

	/**
	 * Aligns in the framework with the node at 127.0.0.1 as the only aligner (grid on, "Remote
	 * alignment only") and checks the result equals the local one.
	 */
	private void assertRemoteAlignment(ProcessBuilder daemon, int port, String service) throws Exception {
		// The local result is fetched before the daemon starts, so the local run never sees the
		// node.
		Set<String> expected = localAlignments();
		Process process = Programs.startDaemon(daemon, port);
		try {
			File bam = Programs.frameworkAlign(folder.newFolder("framework"), true, Gensearch2Aligner.NAME, "DNA", data.fasta.getPath(), data.single.getPath(), "-g", "-ro",
					"-node", "127.0.0.1", service, "" + port);
			assertEquals(expected, Programs.alignments(bam));
		} finally {
			// The daemon is stopped even when the alignment or the comparison fails.
			Programs.stop(process);
		}
	}

	/** Job 19: the Grid manager lists the worker daemon added by IP 127.0.0.1. */
	@Test
	public void gridManagerListsNodeAddedByIp() throws Exception {
		Process daemon = Programs.startDaemon(Programs.java(folder.newFolder("worker"), new ArrayList<>(), "genetics.apps.utilities.dirmiServer.DIRMIMain", "1"), 2415);
		// The controller's lighthouse; it is not launched, as discovery has no part in adding by IP.
		GensearchLighthouse lighthouse = new GensearchLighthouse();
		// A one-slot array lets the lambda on the event thread hand the dialog back to the test.
		GridManager[] dialog = new GridManager[1];
		try {
			// The dialog is created, shown, filled and its Add clicked in one event-thread task.
			run(() -> {
				dialog[0] = new GridManager(null, null, lighthouse);
				dialog[0].showDialog();
				all(dialog[0], JTextField.class).get(0).setText("127.0.0.1");
				button(dialog[0], "Add").doClick();
			});
			JTable table = all(dialog[0], JTable.class).get(0);
			// The test waits until the remote exists and reports itself available, not just until
			// the dialog reacts.
			waitFor("the node", () -> !lighthouse.getRemotes().isEmpty() && lighthouse.getRemotes().get(0).isAvailable());
			// An empty task lets table updates queued behind the node's arrival finish before rows
			// are read.
			run(() -> {
			});
			assertEquals(1, table.getRowCount());
			assertEquals("127.0.0.1", table.getValueAt(0, 0));
			// Column 0 is the IP, column 5 the remote type and column 6 the service.
			assertEquals(RemoteGensearchNGS.Type.Manual.toString(), table.getValueAt(0, 5));
			assertEquals("DIRMI", table.getValueAt(0, 6));
			assertEquals(5.71, (Double) table.getValueAt(0, 2), 0.0001);
			assertTrue(lighthouse.getRemotes().get(0).isAvailable());
		} finally {
			// dialog[0] stays null if the event-thread task failed before building it.
			if (dialog[0] != null)
				run(dialog[0]::dispose);
			lighthouse.close();
			Programs.stop(daemon);
		}
	}

	/** Job 28: the internal aligner aligns on the worker daemon DIRMIMain as remote node. */
	@Test
	public void internalAlignerOnWorkerDaemon() throws Exception {
		assertRemoteAlignment(Programs.java(folder.newFolder("worker"), new ArrayList<>(), "genetics.apps.utilities.dirmiServer.DIRMIMain", "2"), 2415, "DIRMI");
	}

	/** The master DIRMIMaster as remote node: it takes the reads and aligns them with its own worker. */
	@Test
	public void internalAlignerOnMaster() throws Exception {
		assertRemoteAlignment(Programs.java(folder.newFolder("master"), new ArrayList<>(), "genetics.apps.utilities.dirmiServer.DIRMIMaster"), 2415, "DIRMI");
	}

	/** The RMI worker RMIMain (RemoteRMIWorkerNode, port 2020) as remote node. */
	@Test
	public void internalAlignerOnRmiWorker() throws Exception {
		assertRemoteAlignment(Programs.java(folder.newFolder("rmi"), new ArrayList<>(), "genetics.apps.utilities.rmiAligner.RMIMain"), 2020, "RMI");
	}

	/**
	 * The command-line aligner on this machine gives the framework's local alignments of the first
	 * contig: it takes the reference file as one reference, named after the file.
	 */
	@Test
	public void commandLineAligner() throws Exception {
		File dir = folder.newFolder("cli");
		File bam = new File(dir, "out.bam");
		// The child JVM runs in dir, and its standard output is returned for the assertion
		// message.
		String output = Programs.run(Programs.java(dir, new ArrayList<>(), "genetics.apps.utilities.aligner.GensearchAligner", "-r", data.fasta.getPath(), "-s",
				data.single.getPath(), "-o", bam.getPath(), "-t", "2"));
		assertTrue(output, output.contains("Finished job"));
		Set<String> expected = new TreeSet<>();
		// Only chr1 alignments are kept, with " chr1 " replaced by the FASTA's file name; this
		// relies on the chromosome name appearing between spaces in each alignment string.
		for (String alignment : localAlignments())
			if (alignment.contains(" chr1 "))
				expected.add(alignment.replace(" chr1 ", " " + data.fasta.getName() + " "));
		assertEquals(expected, Programs.alignments(bam));
	}

	/**
	 * ReferenceDownloader fills the worker cache of its folder with the chromosomes the web
	 * (here the web-service stand-in, as proxy on loopback) serves, indexed for the aligner.
	 */
	@Test
	public void referenceDownloaderFillsWorkerCache() throws Exception {
		// The same port is given to the server and to the proxy settings of the child JVM.
		int port = Framework.closedPort();
		File dir = folder.newFolder("downloader");
		ProcessBuilder standIn = new ProcessBuilder("python3", new File("stubs/webservices/server.py").getAbsolutePath(), "--port", "" + port).redirectErrorStream(true)
				.redirectOutput(new File(dir, "server.log"));
		Process server = Programs.startDaemon(standIn, port);
		try {
			// Both HTTP and FTP are routed through the local server.
			List<String> proxy = Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-Dftp.proxyHost=127.0.0.1", "-Dftp.proxyPort=" + port);
			String output = Programs.run(Programs.java(dir, proxy, "genetics.apps.utilities.dirmiServer.ReferenceDownloader", "Human", "hg19"));
			Species human = Species.getSpecies("Human");
			for (String name : new String[] { "13", "17" }) {
				// The cache file name is derived from the chromosome's reference id, the same id
				// Gensearch2Aligner uses.
				String id = Gensearch2Aligner.getReferenceId(human.getChromosome(name, human.getVersionId("hg19")), "", 0);
				File reference = new File(dir, "cache/rmi" + id + ".fasta");
				// Each cached FASTA must be over 10000 bytes, start with a header line, and have a
				// .fai index and a chromosome-named .gin file beside it.
				assertTrue(output, reference.length() > 10000);
				assertTrue(Files.readAllLines(reference.toPath()).get(0).startsWith(">"));
				assertTrue(new File(reference.getPath() + ".fai").exists());
				assertTrue(new File(reference.getPath() + "." + name + ".gin").exists());
			}
		} finally {
			// The server is stopped even when the downloader or a check fails.
			Programs.stop(server);
		}
	}
}
