/*
 * Before each test, both listed variants are marked as likely pathogenic in the variant selector.
 * Both are then selected in the reporting dialog, and the test waits for the report window
 * prepared from them. Each test drives one button of that window. ViewerFixture writes the data
 * into the test's temporary folder, and its static helpers wait for windows, press dialog buttons
 * and pick files. After each test the fixture closes every window and the viewer.
 */
package genetics.tests.jobs.viewer;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.read;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.viewer.ViewerFixture.choose;
import static genetics.tests.jobs.viewer.ViewerFixture.press;
import static genetics.tests.jobs.viewer.ViewerFixture.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reporting marked variants (the Report menu, shown because meta names a project): the two
 * variants of GENEA are marked in the variant list, then reported from the report dialog.
 */
public class VariantReportTest {

	/**
	 * A new folder per test, so each test has its own known-variants file and exports.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ViewerFixture viewer;
	/**
	 * Set in openReport and used by every test.
	 */
	private Window report;

	@Before
	public void openReport() throws Exception {
		viewer = new ViewerFixture(folder.getRoot());
		viewer.open();
		viewer.click("Navigation", "Variant list");
		JTable variants = all(window("Variant selector"), JTable.class).get(0);
		// Rows 0 and 1 are both selected, so the mark action marks both at once; it is taken
		// straight from the table's action map, without a key press. The cache then holds two
		// variants.
		run(() -> variants.setRowSelectionInterval(0, 1));
		run(() -> variants.getActionMap().get("mark_Likely pathogenic").actionPerformed(null));
		assertEquals(2, viewer.controller.getVariantCache().getAll().size());

		viewer.click("Report", "Report variants");
		Window reporting = window("Variant reporting");
		// Both marked rows are selected because Prepare report works on the selection.
		JTable marked = all(reporting, JTable.class).get(0);
		run(() -> marked.setRowSelectionInterval(0, 1));
		run(() -> button(reporting, "Prepare report").doClick());
		// The title is matched by containment against the patient name in the fixture's config
		// meta.
		report = window("Report for Jane");
	}

	@After
	public void close() throws Exception {
		viewer.close();
	}

	private void exportData(File file) throws Exception {
		// Uses clickLater because the action stays busy with a modal file chooser. choose then
		// answers the chooser, and press dismisses the confirmation.
		clickLater(button(report, "Export data"));
		choose(file);
		press("Variants saved", "OK");
	}

	private byte[] exportReport(File file) throws Exception {
		clickLater(button(report, "Export report"));
		choose(file);
		// Answering No to the visualization question lets the export finish before the file is
		// read.
		press("Report visualization", "No");
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void saveLocally() throws Exception {
		run(() -> button(report, "Save locally").doClick());
		press("Variants saved", "OK");
		// The known-variants file is the config's localVars source. Positions are stored 0-based,
		// so 499 and 1199 are the variants shown as 500 and 1200.
		String known = read(viewer.knownVariants);
		assertTrue(known.contains("alignmentId=\"A1\""));
		assertTrue(known.contains("pos=\"499\""));
		assertTrue(known.contains("pos=\"1199\""));
	}

	@Test
	public void editChromosome() throws Exception {
		JTable table = all(report, JTable.class).get(0);
		int column = table.getColumnModel().getColumnIndex("Chr.");
		// Starting the edit, typing and stopping run in one block. The editor component therefore
		// exists when it is cast, and stopCellEditing commits the text to the model.
		run(() -> {
			table.editCellAt(0, column);
			((JTextField) table.getEditorComponent()).setText("2");
			table.getCellEditor().stopCellEditing();
		});
		assertEquals("2", table.getValueAt(0, column).toString());
	}

	@Test
	public void exportCsvAndVcf() throws Exception {
		File csv = new File(folder.getRoot(), "marked.csv");
		// Only the file name differs between the two exports, and the contents checked below show
		// each file written in the format its extension names.
		exportData(csv);
		String text = read(csv);
		assertTrue(text.contains(",g.500T>C,"));
		assertTrue(text.contains(",g.1200G>A,"));
		File vcf = new File(folder.getRoot(), "marked.vcf");
		exportData(vcf);
		text = read(vcf);
		// Each VCF line is matched with its leading newline, so the chromosome column must start a
		// line. Positions here are 1-based.
		assertTrue(text.contains("\n1\t500\t.\tT\tC\t"));
		assertTrue(text.contains("\n1\t1200\t.\tG\tA\t"));
	}

	@Test
	public void htmlReportWithCoverage() throws Exception {
		String html = new String(exportReport(new File(folder.getRoot(), "report.html")), StandardCharsets.UTF_8);
		// The '>' may be written raw or as an HTML entity; either passes.
		assertTrue(html.contains("g.500T&gt;C") || html.contains("g.500T>C"));
		assertTrue(html.contains("Coverage: GENEA"));
		// Every base of GENEA's exons is covered by 20 reads.
		assertTrue(html.contains("<td >1</td><td >No</td><td >20</td>"));
	}

	@Test
	public void pdfAndPngReports() throws Exception {
		// Converted by cutycapt (Debian package cutycapt).
		byte[] pdf = exportReport(new File(folder.getRoot(), "report.pdf"));
		// Only the first bytes are compared: the PDF header, and the first four bytes of the PNG
		// signature.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
		byte[] png = exportReport(new File(folder.getRoot(), "report.png"));
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}

	@Test
	public void openInAlamut() throws Exception {
		// Alamut answers on localhost:10000; this records what the viewer asks it. A plain socket:
		// the viewer sends the '>' unencoded, as Alamut takes it, and com.sun.net.httpserver would
		// answer such a request line 400 before any handler sees it.
		List<String> requests = new CopyOnWriteArrayList<>();
		ServerSocket alamut;
		try {
			// Bound to the loopback address only, with a backlog of 50. A taken port makes the
			// assumption fail, so JUnit skips the test instead of failing it.
			alamut = new ServerSocket(10000, 50, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			Assume.assumeNoException("port 10000 is taken", e);
			return;
		}
		// Serves one connection at a time. It records the request target (the second token of the
		// request line), reads headers up to the blank line, then answers 200 with a two-byte
		// body. requests is a concurrent list because this thread adds to it while the test thread
		// reads it.
		Thread server = new Thread(() -> {
			while (true) {
				try (Socket socket = alamut.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					requests.add(in.readLine().split(" ")[1]);
					for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
						;
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					return; // closed by the test
				}
			}
		});
		// As a daemon, this thread cannot keep the JVM alive if its loop never ends.
		server.setDaemon(true);
		server.start();
		try {
			run(() -> button(report, "Open in Alamut").doClick());
			assertTrue(requests.toString(), requests.contains("/show?request=1:500T>C"));
			assertTrue(requests.toString(), requests.contains("/show?request=1:1200G>A"));
		} finally {
			// Closing the socket makes accept throw, which ends the server loop. It sits in
			// finally so the port is freed even when an assertion fails.
			alamut.close();
		}
	}
}
