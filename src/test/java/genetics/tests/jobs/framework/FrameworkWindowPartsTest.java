/*
 * Drives the framework's main window from JUnit: start builds a Framework in a fresh temporary
 * folder, and each test opens the window, picks a Tools menu entry and works the dialog that
 * appears through the static Framework helpers. Changes to Swing components are wrapped in run,
 * and waitFor polls until background jobs or dialogs catch up, so assertions read settled state.
 * Results are read back from dialog components or from the controller's patients. stop closes
 * whatever fw holds after each test, which includes the second Framework that gridCloudRow swaps
 * in.
 */
package genetics.tests.jobs.framework;

import static genetics.tests.jobs.framework.Framework.after;
import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.title;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.gui.tools.utilities.ReadGeneratorWorker;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.resources.network.RemoteGensearchNGS;
import genetics.tests.jobs.web.WebStandIn;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parts of the framework's main window: the Tools menu's trio analysis, phenotype browser, DNA
 * inverter and read generator, and the Grid manager's cloud row, run from the window on TestData.
 */
public class FrameworkWindowPartsTest {

	/**
	 * Each test gets a new root folder, so the VCFs, FASTQs and configs one test writes never
	 * reach the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Framework fw;
	private FrameWorkController controller;

	@Before
	public void start() throws Exception {
		fw = new Framework(folder.getRoot());
		// controller and fw.controller are the same object until gridCloudRow reassigns both
		// together.
		controller = fw.controller;
	}

	@After
	public void stop() throws Exception {
		// Runs after every test, assertion failures included, so a window left open by a failed
		// test is still released.
		fw.close();
	}

	/** The showing window that holds a button with the text. */
	private static Window windowWith(String text) throws InterruptedException {
		// A lambda can't assign a local variable, so the match is kept in an AtomicReference that
		// outlives the polls.
		AtomicReference<Window> found = new AtomicReference<>();
		waitFor("a window with " + text, () -> {
			// Every showing window is rescanned on each poll; if several hold such a button, the
			// last one in Window.getWindows order is kept.
			for (Window open : Window.getWindows())
				if (open.isShowing() && all(open, AbstractButton.class).stream().anyMatch(b -> text.equals(b.getText())))
					found.set(open);
			return found.get() != null;
		});
		return found.get();
	}

	/** TestData's VCF with an allele frequency for each of its six variants; 0 leaves it out. */
	private File vcf(String name, double... frequencies) throws Exception {
		// The header is rebuilt with an AF INFO definition; of TestData's header lines only #CHROM
		// is copied, so its other meta lines are dropped.
		StringBuilder text = new StringBuilder("##fileformat=VCFv4.1\n##INFO=<ID=AF,Number=A,Type=Float,Description=\"Allele Frequency\">\n");
		int variant = 0;
		// Each data line consumes the next frequency in file order, so frequencies needs an entry
		// for every variant or the index runs past its end.
		for (String line : Files.readAllLines(fw.data.vcf.toPath()))
			if (line.startsWith("#CHROM"))
				text.append(line).append('\n');
			else if (!line.startsWith("#") && frequencies[variant++] > 0)
				text.append(line, 0, line.lastIndexOf('\t')).append("\tAF=").append(frequencies[variant - 1]).append('\n');
		File file = new File(fw.dir, name);
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void trioAnalysis() throws Exception {
		// References must exist before importAlignment, which ties the read to them.
		Framework.addReferences(controller, "Human", "hg19", fw.data.fasta.getPath());
		// TestData's variants: chr1 500, 1200, the deletion, 3300; chr2 700, 1500
		File[] vcfs = { vcf("father.vcf", 0.5, 1, 0, 0, 0, 0), vcf("mother.vcf", 0, 0.5, 0, 0, 0.5, 0), vcf("child.vcf", 0.5, 0.5, 0.5, 0.5, 0.5, 0.5) };
		String[] names = { "Father", "Mother", "Child" };
		Patient[] trio = new Patient[3];
		for (int i = 0; i < 3; i++) {
			// All three members share TestData's BAM and differ only in their VCF; join waits for
			// each import, so getReads is filled before the window opens.
			trio[i] = controller.getPatients().addPatient(names[i]);
			controller.importAlignment(trio[i], SequencingType.DNA, "run", new int[] { 0, 1 }, fw.data.bam.getAbsolutePath(), vcfs[i].getAbsolutePath(),
					controller.getDefaultVariantScannerId(), null, null).join();
		}
		fw.window();
		click(menu(fw.window, "Tools", "Trio analysis"));
		Window analysis = dialog("Trio analysis");
		// The Select buttons are taken in component order and assumed to belong to Father, Mother
		// and Child in that order.
		List<AbstractButton> selects = all(analysis, AbstractButton.class);
		selects.removeIf(b -> !"Select".equals(b.getText()));
		for (int i = 0; i < 3; i++) {
			click(selects.get(i));
			Window selector = dialog("Read selector");
			JTree tree = find(selector, JTree.class, t -> true);
			Patient member = trio[i];
			PatientRawData read = member.getReads().get(0);
			// a click on the alignment's check box
			run(() -> {
				// The path runs from the root through patient and read to the first alignment; it
				// is built from the model's own objects, so it names the row the tree shows.
				TreePath path = new TreePath(new Object[] { tree.getModel().getRoot(), member, read, read.getRawDataAlignments().get(0) });
				// Expanding the parent makes the row visible; getPathBounds would otherwise return
				// null.
				tree.expandPath(path.getParentPath());
				Rectangle row = tree.getPathBounds(path);
				// The synthetic click lands 3 pixels in from the row's left edge and halfway down,
				// where the check box sits, and goes straight to the tree via dispatchEvent.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, row.x + 3, row.y + row.height / 2, 1, false,
						MouseEvent.BUTTON1));
			});
			// The selector closes itself after the pick; waiting here keeps the next Select from
			// opening a second selector.
			waitFor("the selector to close", () -> !selector.isShowing());
		}
		assertEquals("Child/Alignment", selects.get(2).getText());
		click(button(analysis, "Analyse"));
		// The prefix includes a trailing space, so the title only matches once a result count has
		// been appended.
		waitFor("the result", () -> title(analysis).startsWith("Trio analysis "));
		assertEquals("Trio analysis 3 variants", title(analysis));
		JTable table = find(analysis, JTable.class, t -> true);
		List<String> rows = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++)
			rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1) + " " + table.getValueAt(row, 2) + " " + table.getValueAt(row, 3) + " "
					+ table.getValueAt(row, 4));
		// Columns are chromosome, change, then father, mother and child frequencies. Only variants
		// a parent also carries appear: chr1 500 with father 0.5, mother absent (0.0), child 0.5.
		// The three variants only the child carries are left out.
		assertEquals("[1 T>C 0.5 0.0 0.5, 1 G>A 1.0 0.5 0.5, 2 G>A 0.0 0.5 0.5]", rows.toString());
	}

	@Test
	public void phenotypeBrowser() throws Exception {
		// restore in the finally block runs even when an assertion fails, so the proxy set by
		// frameworkProxy never outlives this test.
		WebStandIn standIn = new WebStandIn(new File(fw.dir, "cache")).frameworkProxy();
		try {
			fw.window();
			click(menu(fw.window, "Tools", "Phenotype browser"));
			Window browser = dialog("Phenotype browser");
			JTable table = find(browser, JTable.class, t -> true);
			// Typing in the search field fills the table; the first provider lists HP terms.
			run(() -> find(browser, JTextField.class, t -> true).setText("breast"));
			assertEquals("HP:0100013 HP:0003002", table.getValueAt(0, 0) + " " + table.getValueAt(1, 0));
			JComboBox<?> provider = find(browser, JComboBox.class, c -> true);
			// Item 1 switches the provider, and the table is reloaded from it.
			run(() -> provider.setSelectedItem(provider.getItemAt(1)));
			assertEquals("ClinVar", provider.getSelectedItem().toString());
			assertEquals(4, table.getRowCount());
			assertEquals("C0346153 ( OMIM:114480 ) BREAST CANCER", table.getValueAt(0, 0) + " " + table.getValueAt(0, 1));
		} finally {
			standIn.restore();
		}
	}

	@Test
	public void reverseTool() throws Exception {
		fw.window();
		click(menu(fw.window, "Tools", "Reverse DNA tool"));
		List<JTextArea> areas = all(dialog("DNA Inverter"), JTextArea.class);
		// Mixed case is accepted: "aacgT" reversed is "TgcaA", and its upper-cased complement is
		// "ACGTT".
		run(() -> areas.get(0).setText("aacgT"));
		// An empty task goes through the same path as the edit, letting updates queued behind it
		// finish before the output area is read.
		run(() -> {
		});
		assertEquals("ACGTT", areas.get(1).getText());
	}

	@Test
	public void readGenerator() throws Exception {
		Framework.addReferences(controller, "Human", "hg19", fw.data.fasta.getPath());
		Patient patient = controller.getPatients().addPatient("Ann");
		fw.window();
		click(menu(fw.window, "Tools", "Read generator"));
		// The read generator window is found by its Create button rather than by a title.
		Window generator = windowWith("Create");
		File fastq = new File(fw.dir, "generated.fastq"), vcf = new File(fw.dir, "generated.vcf");
		run(() -> {
			// The text fields are taken by order: 0 is the FASTQ, 1 the pair file (left empty
			// here), 2 the VCF.
			List<JTextField> files = all(generator, JTextField.class);
			files.get(0).setText(fastq.getAbsolutePath());
			files.get(2).setText(vcf.getAbsolutePath());
			List<JSpinner> spinners = all(generator, JSpinner.class);
			// The first spinner is the read count and the second the read length, as the asserts
			// on read count and line length show.
			spinners.get(0).setValue(200);
			spinners.get(1).setValue(100);
			find(generator, JList.class, l -> true).setSelectedIndex(0);
		});
		click(button(generator, "Create"));
		// The job records the new read set on the patient only when it ends, so its appearance
		// marks completion.
		waitFor("the generated read", () -> patient.getReads().size() == 1);
		PatientRawData read = patient.getReads().get(0);
		assertEquals(200, read.getReads());
		assertEquals(fastq.getAbsolutePath(), read.getRawSourceFile());
		List<String> lines = Files.readAllLines(fastq.toPath());
		// FASTQ uses four lines per read, so 200 reads give 800 lines.
		assertEquals(800, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("@GNGS_1:"));
		assertEquals(100, lines.get(1).length());
		// one variant per 100 bases of chr1, each on the base it names
		int variants = 0;
		for (String line : Files.readAllLines(vcf.toPath()))
			if (!line.startsWith("#")) {
				String[] fields = line.split("\t");
				// POS in column 1 is 1-based, hence the -1; REF in column 3 must equal the
				// reference base at that spot.
				assertEquals(line, fw.data.reference[0].charAt(Integer.parseInt(fields[1]) - 1), fields[3].charAt(0));
				variants++;
			}
		assertEquals(40, variants);
		// paired: a second read set, and the second file holds a mate for each of the 200 reads
		File pair = new File(fw.dir, "generated_2.fastq");
		// Only the pair field changes; the FASTQ and VCF fields keep their paths, so the second
		// Create writes to them again.
		run(() -> all(generator, JTextField.class).get(1).setText(pair.getAbsolutePath()));
		click(button(generator, "Create"));
		waitFor("the generated pair", () -> patient.getReads().size() == 2);
		assertEquals(800, Files.readAllLines(pair.toPath()).size());
	}

	/** Reads that can't be written (their folder is missing) make the job fail, and no read set is recorded. */
	@Test
	public void readGeneratorWriteError() throws Exception {
		Framework.addReferences(controller, "Human", "hg19", fw.data.fasta.getPath());
		Patient patient = controller.getPatients().addPatient("Ann");
		FrameWorkReference reference = controller.getReferences().getReference(0);
		// The worker is built directly, without the window, and runJob runs on this thread, so its
		// outcome can be checked right after the call.
		ReadGeneratorWorker generator = new ReadGeneratorWorker(patient, new File(reference.getAbsoluteFile()), reference.getChromsome(), reference.getGene(),
				new File(fw.dir, "missing/generated.fastq"), null, null, 200, 100, 0.04, 0, null);
		generator.runJob();
		assertNotNull(generator.getFailMessage());
		// The failed write leaves the patient with no read set at all.
		assertEquals(0, patient.getReads().size());
	}

	/**
	 * With the cloud configured, the Grid manager's cloud row; Amazon is reached through a closed
	 * loopback port as its proxy, so it can't be reached, as here without internet.
	 */
	@Test
	public void gridCloudRow() throws Exception {
		// The fixture's Framework is closed and replaced by one built with true in a folder of its
		// own; stop then closes this replacement.
		fw.close();
		fw = new Framework(folder.newFolder("advanced"), true);
		controller = fw.controller;
		// With AWS user, secret and group set, the cloud row of the Grid manager is configured.
		controller.getConfig().setAwsUser("jo");
		controller.getConfig().setAwsSecret("s3cret");
		controller.getConfig().setAwsGroup("lab");
		// System properties are JVM-wide, so the finally block clears them to keep later tests off
		// this proxy.
		System.setProperty("jclouds.proxy-host", "127.0.0.1");
		System.setProperty("jclouds.proxy-port", "" + Framework.closedPort());
		try {
			fw.window();
			click(menu(fw.window, "Tools", "Grid manager"));
			Window grid = dialog("Grid configuration");
			// The control that follows the "Cloud" label lists four types.
			JComboBox<?> types = (JComboBox<?>) after(grid, "Cloud");
			assertEquals(4, types.getItemCount());
			// a node the cloud started, as the cloud manager adds it
			controller.getLightHouse().addRemoteManually("127.0.0.2", RemoteGensearchNGS.Type.Cloud, new ArrayList<>());
			JTable table = find(grid, JTable.class, t -> true);
			// The manually added node shows up in the table asynchronously.
			waitFor("the cloud node", () -> table.getRowCount() == 1);
			List<AbstractButton> adds = all(grid, AbstractButton.class);
			adds.removeIf(b -> !"Add".equals(b.getText()));
			// Add buttons are taken in component order; the second is the cloud row's.
			click(adds.get(1));
			click(button(grid, "Stop"));
			// the cloud can't be reached: the node is dropped all the same, and none is added
			waitFor("the cloud node to go", () -> table.getRowCount() == 0);
			// The controller's remote list is empty too, not just the table.
			assertTrue(controller.getLightHouse().getRemotes().isEmpty());
		} finally {
			System.clearProperty("jclouds.proxy-host");
			System.clearProperty("jclouds.proxy-port");
		}
	}
}
