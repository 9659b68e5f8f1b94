/*
 * Drives the desktop framework's Swing window through a Framework helper built on a temporary
 * folder, clicking menus, buttons and popup entries and answering dialogs. It then checks the
 * controller's patients, references, regions of interest and known-variant store, and sometimes
 * the files written to disk. Each test gets a new Framework in start and closes it in stop. Many
 * tests seed the controller directly before fw.window() opens the window. Calls that open a modal
 * dialog go through clickLater or invokeLater so the test thread stays free to answer with answer
 * or choose, and waitFor polls for state the framework fills in asynchronously.
 */
package genetics.tests.jobs.framework;

import static genetics.tests.jobs.framework.Framework.after;
import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.answer;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.choose;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.popup;
import static genetics.tests.jobs.framework.Framework.read;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.display.patient.PatientDisplay;
import genetics.apps.framework.gui.display.patient.PatientGroupDisplay;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReport;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.vcf.VCFReader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Patient, reference, region and known-variant jobs of the desktop framework, run from its
 * window on TestData's reference, BAM, VCF and BED.
 */
public class FrameworkPatientJobsTest {

	/**
	 * A fresh folder per test; Framework keeps its project and TestData's files there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Recreated by start before every test and closed by stop after it.
	 */
	private Framework fw;
	/**
	 * Taken from fw once in start; tests mostly check their results through it rather than through
	 * the window.
	 */
	private FrameWorkController controller;

	@Before
	public void start() throws Exception {
		fw = new Framework(folder.getRoot());
		controller = fw.controller;
	}

	@After
	public void stop() throws Exception {
		fw.close();
	}

	/** The variants of TestData's VCF (the first count of them) stored for the patient, as the variant report's "Save locally" does. */
	private void storeVariants(Patient patient, int count) throws Exception {
		List<VariantStored> variants = new ArrayList<>();
		VCFReader reader = new VCFReader(fw.data.vcf);
		// Stops at the end of the VCF or after count variants, so a count larger than the file
		// stores all of them.
		while (reader.hasNext() && variants.size() < count)
			variants.add(VariantReport.convertToStored(reader.next()));
		reader.close();
		// addVariants returns true on success; all variants go under the single stored alignment
		// that Framework.storedAlignment builds.
		assertTrue(controller.getKnownVariants().addVariants(controller.getProject().getProjectLocation(), patient.getPatientIdInternal(),
				Collections.singletonMap(Framework.storedAlignment("7", "1"), variants)));
	}

	@Test
	public void newPatient() throws Exception {
		fw.window();
		for (String name : new String[] { "Ann", "Ben", "Cy" }) {
			// clickLater returns while the name prompt is still open, leaving this thread free to
			// type the name and press OK.
			clickLater(menu(fw.window, "File", "New patient"));
			answer(JOptionPane.OK_OPTION, name);
			// Polls until the controller holds the new patient, so the next menu click doesn't
			// race the previous one.
			waitFor(name, () -> controller.getPatients().getPatients().stream().anyMatch(p -> p.getName().equals(name)));
		}
		// A fourth patient is refused: the prompt shows the demo limit instead of asking for a
		// name, and neither the controller nor the tree gains a row.
		clickLater(menu(fw.window, "File", "New patient"));
		assertEquals("The demo has a maximum of 3 patients", answer(JOptionPane.OK_OPTION));
		assertEquals(3, controller.getPatients().getPatients().size());
		assertEquals(3, fw.tree().getRowCount());
	}

	@Test
	public void importAlignment() throws Exception {
		// References are added before the window opens so that the importer's list shows them.
		Framework.addReferences(controller, "Human", "hg19", fw.data.fasta.getAbsolutePath());
		Patient patient = controller.getPatients().addPatient("Ann");
		fw.window();
		click(menu(fw.window, "File", "Import alignment"));
		Window importer = dialog("Alignment importer");
		run(() -> {
			((JTextField) after(importer, "Name")).setText("run 1");
			((JTextField) after(importer, "File (BAM/SAM)")).setText(fw.data.bam.getAbsolutePath());
			((JTextField) after(importer, "Variants (VCF)")).setText(fw.data.vcf.getAbsolutePath());
			// Selects the first two list entries, the two sequences of TestData's FASTA, which is
			// why two alignments are awaited.
			find(importer, JList.class, list -> true).setSelectionInterval(0, 1);
		});
		click(button(importer, "Import"));

		// The import runs in the background, so the test waits for one raw-data entry holding both
		// alignments.
		waitFor("the imported alignment", () -> patient.getReads().size() == 1 && patient.getReads().get(0).getAlignments().size() == 2);
		PatientRawData read = patient.getReads().get(0);
		assertEquals("run 1", read.getName());
		int sequences = 0;
		for (ReferenceAlignment alignment : read.getAlignments()) {
			sequences += alignment.getSequences();
			assertEquals(fw.data.vcf.getAbsolutePath(), alignment.getVariants());
		}
		// 1261 is the number of reads over both alignments together, not per alignment.
		assertEquals(1261, sequences);
		// The import keeps a copy of the BAM in the patient's data folder.
		assertTrue(new File(patient.getDataFolder(), "single.bam").exists());
	}

	@Test
	public void manageReferences() throws Exception {
		fw.window();
		click(menu(fw.window, "File", "Manage references"));
		Window manager = dialog("Reference manager");
		run(() -> {
			((JTextField) after(manager, "Species")).setText("Human");
			((JTextField) after(manager, "Version")).setText("hg19");
			((JTextField) after(manager, "File")).setText(fw.data.fasta.getAbsolutePath());
		});
		click(button(manager, "Add"));
		// Adding one FASTA creates a reference per sequence, chr1 and chr2, hence 2.
		assertEquals(2, controller.getReferences().getReferences());
		assertEquals("chr2", controller.getReferences().getReference(1).getChromosomeName());

		JTable table = find(manager, JTable.class, t -> true);
		run(() -> table.setRowSelectionInterval(1, 1));
		// Deleting through row 1's popup removes chr2 from both the controller and the table,
		// leaving chr1 at index 0.
		click(button(popup(table, 1), "Delete"));
		assertEquals(1, controller.getReferences().getReferences());
		assertEquals("chr1", controller.getReferences().getReference(0).getChromosomeName());
		assertEquals(1, table.getRowCount());
	}

	/** The reference manager sorts by chromosome a contig the species doesn't know beside its chromosomes. */
	@Test
	public void sortReferencesByChromosome() throws Exception {
		File contig = new File(fw.dir, "contig.fasta");
		Files.write(contig.toPath(), ">contig\nACGTACGTAC\n".getBytes(StandardCharsets.UTF_8));
		Framework.addReferences(controller, "Human", "hg19", fw.data.fasta.getPath());
		Framework.addReferences(controller, "Human", "hg19", contig.getPath());
		fw.window();
		click(menu(fw.window, "File", "Manage references"));
		JTable table = find(dialog("Reference manager"), JTable.class, t -> true);
		// Sorting on column 2 must put contig after chr1 and chr2, in the last of the three rows.
		run(() -> table.getRowSorter().toggleSortOrder(2));
		assertEquals("contig", table.getValueAt(2, 2).toString());
	}

	/** Alignments on a reference with several sequences have no chromosome name: they sort by gene. */
	@Test
	public void sortAlignmentsWithoutChromosome() throws Exception {
		List<ReferenceAlignment> alignments = new ArrayList<>();
		for (String gene : new String[] { "TP53", "BRCA1" }) {
			ReferenceAlignment alignment = new ReferenceAlignment(gene);
			alignment.setReferenceSpecies("Human");
			alignment.setReference(fw.data.fasta.getAbsolutePath());
			alignment.setReferenceGene(gene);
			alignments.add(alignment);
		}
		// Sorted by gene, BRCA1 comes first although it was added second.
		Collections.sort(alignments);
		assertEquals("BRCA1", alignments.get(0).getReferenceGene());
	}

	@Test
	public void regionsOfInterest() throws Exception {
		File second = new File(fw.dir, "extra.bed");
		Files.write(second.toPath(), "chr2\t100\t300\textra\n".getBytes(StandardCharsets.UTF_8));
		fw.window();
		click(menu(fw.window, "File", "Manage RoIs"));
		Window manager = dialog("Regions of interest manager");
		// Each click opens a file chooser, hence clickLater before choose supplies the BED.
		for (File bed : new File[] { fw.data.bed, second }) {
			clickLater(button(manager, "Import bed file"));
			choose(bed);
		}
		waitFor("two regions", () -> controller.getRegionsOfInterest().getRegions() == 2);

		JTable table = find(manager, JTable.class, t -> true);
		run(() -> table.setRowSelectionInterval(0, 1));
		// Grouping the two selected rows leaves one region whose group has both BEDs as sources;
		// splitting it below gives two regions again.
		click(button(popup(table, 1), "Group regions"));
		assertEquals(1, controller.getRegionsOfInterest().getRegions());
		assertEquals(2, controller.getRegionsOfInterest().getRegionGroups().get(0).sources.size());

		run(() -> table.setRowSelectionInterval(0, 0));
		click(button(popup(table, 0), "Split group"));
		assertEquals(2, controller.getRegionsOfInterest().getRegions());

		run(() -> table.setRowSelectionInterval(1, 1));
		// Deleting row 1 leaves only TestData's BED, named regions.bed.
		click(button(popup(table, 1), "Delete"));
		assertEquals(1, controller.getRegionsOfInterest().getRegions());
		assertEquals("regions.bed", controller.getRegionsOfInterest().getRegionName(0));
	}

	@Test
	public void regionsOfInterestImportFromProjectKeepsTheSubFolder() throws Exception {
		// The current project is remembered so it can be reloaded once the BED is registered in
		// the second project.
		String current = controller.getProject().getProjectLocation();
		File other = new File(fw.dir, "other.ngs");
		controller.newProject(other.getAbsolutePath());
		// The BED is placed two folders deep under the other project's data folder and registered
		// there.
		File panel = new File(controller.getProject().getDataFolder(), "roi/panels/panel17.bed");
		panel.getParentFile().mkdirs();
		Files.copy(fw.data.bed.toPath(), panel.toPath());
		controller.getRegionsOfInterest().addBED(panel);
		controller.loadProject(current);
		fw.window();
		click(menu(fw.window, "File", "Manage RoIs"));
		clickLater(button(dialog("Regions of interest manager"), "Import from project"));
		choose(other);

		waitFor("the imported region", () -> controller.getRegionsOfInterest().getRegions() == 1);
		File copy = controller.getRegionsOfInterest().getRegionFile(0, 0);
		// The copy must land at the same relative path, roi/panels/panel17.bed, under the current
		// project's data folder, and must exist as a file.
		assertEquals(new File(controller.getProject().getDataFolder(), "roi/panels/panel17.bed"), copy);
		assertTrue(copy.getPath(), copy.isFile());
	}

	@Test
	public void knownVariantsDatabase() throws Exception {
		fw.window();
		click(menu(fw.window, "File", "Known variants"));
		Window explorer = dialog("Known variants explorer");
		clickLater(button(explorer, "Import"));
		choose(fw.data.vcf);
		assertEquals("The variants have been saved locally", answer(JOptionPane.OK_OPTION));
		// TestData's VCF yields 6 known variants; the explorer table fills later, so it is
		// awaited.
		assertEquals(6, controller.getKnownVariants().getGenericVariants().size());
		waitFor("the table", () -> find(explorer, JTable.class, t -> true).getRowCount() == 6);

		File csv = new File(fw.dir, "known.csv");
		clickLater(button(explorer, "Export"));
		choose(csv);
		assertEquals("Export finished successfully", answer(JOptionPane.OK_OPTION));
		List<String> lines = Files.readAllLines(csv.toPath());
		// Seven lines are expected: a header plus one tab-separated line per stored variant,
		// despite the .csv name.
		assertEquals(7, lines.size());
		assertTrue(lines.get(0).startsWith("Valid\tVersion\tChromosome"));
		assertTrue(lines.stream().anyMatch(line -> line.contains("\tg.1500G>A\t")));

		click(button(explorer, "Statistics"));
		JTable genes = find(dialog("Variant statistics"), JTable.class, t -> true);
		// The first row of the statistics table counts all 6 variants, so they share its gene.
		assertEquals(6, genes.getValueAt(0, genes.getColumnModel().getColumnIndex("Variants")));
	}

	@Test
	public void knownVariantsImportStoresACustomRowAsItsVcfRow() throws Exception {
		File custom = new File(fw.dir, "export.txt");
		// The custom row names g.12345A>G on NC_000001.10, and the VCF below lists the same change
		// on chr1.
		Files.write(custom.toPath(), ("#Custom1\nLDLR:c.100A>G\tNC_000001.10:g.12345A>G\theterozygous\t\t\t\t\t\tpathogenic\n").getBytes(StandardCharsets.UTF_8));
		File vcf = new File(fw.dir, "same.vcf");
		Files.write(vcf.toPath(), "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\nchr1\t12345\t.\tA\tG\t50\tPASS\t.\n".getBytes(StandardCharsets.UTF_8));
		fw.window();
		click(menu(fw.window, "File", "Known variants"));
		Window explorer = dialog("Known variants explorer");
		for (File file : new File[] { custom, vcf }) {
			clickLater(button(explorer, "Import"));
			choose(file);
			assertEquals("The variants have been saved locally", answer(JOptionPane.OK_OPTION));
		}

		// the second import finds the variant stored by the first
		List<VariantStored> stored = controller.getKnownVariants().getGenericVariants();
		// Only one variant is stored, not two, and its chromosome is kept as 1 without the chr
		// prefix.
		assertEquals(1, stored.size());
		assertEquals("1 g.12345A>G", stored.get(0).getChromosomeName() + " " + stored.get(0).getGenomicHGVS());
	}

	@Test
	public void knownVariantsFileThatCannotBeReadIsKept() throws Exception {
		File file = new File(controller.getKnownVariants().getFile());
		// Bytes of a patients file cut off before its closing tags, which cannot be parsed.
		byte[] cut = "<patients version=\"5\"><generic><variant chromosome=\"1\" pos=\"99\" variant=\"g.100A>G\"/>".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), cut);
		VCFReader reader = new VCFReader(fw.data.vcf);
		List<VariantStored> variants = Collections.singletonList(VariantReport.convertToStored(reader.next()));
		reader.close();
		// addVariants reports failure, and the unreadable file keeps its bytes instead of being
		// overwritten with the new variant.
		assertFalse(controller.getKnownVariants().addVariants(variants));
		assertEquals(new String(cut, StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void saveEdits() throws Exception {
		Patient patient = controller.getPatients().addPatient("Ann");
		// The parents get genders so the combo boxes can offer them; Ann's father list then holds
		// only Dad and Unknown.
		Patient father = controller.getPatients().addPatient("Dad");
		father.setGender(Patient.Gender.Male);
		Patient mother = controller.getPatients().addPatient("Mum");
		mother.setGender(Patient.Gender.Female);
		fw.window();
		fw.select(patient);
		PatientDisplay display = find(fw.window, PatientDisplay.class, d -> true);
		JComboBox<?> fathers = (JComboBox<?>) after(display, "Father"), mothers = (JComboBox<?>) after(display, "Mother");
		assertEquals("[Dad, Unknown]", List.of(fathers.getItemAt(0).toString(), fathers.getItemAt(1).toString()).toString());
		run(() -> {
			((JTextField) after(display, "First name:")).setText("Anna");
			((JTextField) after(display, "Phenotype:")).setText("HP:0003200");
			fathers.setSelectedItem(father);
			mothers.setSelectedItem(mother);
		});
		// The edits above leave unsaved changes, which enable Save.
		javax.swing.AbstractButton save = button(fw.window, "Save");
		assertTrue(save.isEnabled());
		click(save);

		assertEquals("Anna", patient.getFirstName());
		assertEquals(father.getPatientIdInternal(), patient.getFatherId());
		// A separate PatientsXML read from the project's patients file shows that the edits
		// reached disk, not only memory.
		PatientsXML stored = new PatientsXML(true);
		stored.loadConfig(controller.getProject().getPatientsLocation(), null);
		assertEquals("Anna", stored.getPatients().get(0).getFirstName());
		assertEquals("HP:0003200", stored.getPatients().get(0).getPhenotype());
		assertEquals(mother.getPatientIdInternal(), stored.getPatients().get(0).getMotherId());
		// After saving, Save stays disabled until the next edit.
		assertFalse(save.isEnabled());
		// Switching to another patient and back reloads the display, and the father combo must
		// then show the saved father.
		fw.select(father);
		fw.select(patient);
		assertEquals(father, fathers.getSelectedItem());
	}

	@Test
	public void patientRecord() throws Exception {
		Patient patient = controller.getPatients().addPatient("Ann");
		patient.setFirstName("Ann");
		patient.setLastName("Smith");
		patient.setGender(Patient.Gender.Female);
		patient.setPhenotype("OMIM:1234");
		// Stores all six of TestData's variants for Ann before the window loads them.
		storeVariants(patient, 6);
		fw.window();
		run(() -> fw.tree().setSelectionRow(0));
		PatientDisplay display = find(fw.window, PatientDisplay.class, d -> true);
		// An empty run lets the event queue finish filling the display before its fields are read.
		run(() -> {});
		assertEquals("Smith", ((JTextField) after(display, "Last name:")).getText());
		assertEquals("OMIM:1234", ((JTextField) after(display, "Phenotype:")).getText());
		JTable variants = find(display, JTable.class, t -> true);
		// The variants table fills asynchronously, hence waitFor.
		waitFor("the patient's variants", () -> variants.getRowCount() == 6);
		List<Object> names = new ArrayList<>();
		for (int row = 0; row < 6; row++)
			names.add(variants.getValueAt(row, variants.getColumnModel().getColumnIndex("Genomic")));
		assertTrue(names.toString(), names.contains("g.500T>C") && names.contains("g.1500G>A"));
	}

	@Test
	public void patientGroup() throws Exception {
		Patient ann = controller.getPatients().addPatient("Ann");
		Patient ben = controller.getPatients().addPatient("Ben");
		storeVariants(ann, 6);
		// Ben gets only the first two of the six variants, so his column is empty in four rows.
		storeVariants(ben, 2);
		fw.window();
		// Selecting both rows shows the group display with one merged table.
		run(() -> fw.tree().setSelectionRows(new int[] { 0, 1 }));
		PatientGroupDisplay display = find(fw.window, PatientGroupDisplay.class, d -> true);

		waitFor("the merged table", () -> !all(display, JTable.class).isEmpty() && all(display, JTable.class).get(0).getRowCount() == 6);
		JTable table = all(display, JTable.class).get(0);
		int benColumn = table.getColumnModel().getColumnIndex("Ben");
		int carried = 0;
		// A non-empty cell in Ben's column marks a variant he carries; two are expected.
		for (int row = 0; row < 6; row++)
			if (!"".equals(table.getValueAt(row, benColumn)))
				carried++;
		assertEquals(2, carried);
		// Ann's column sits directly to the left of Ben's.
		assertEquals("Ann", table.getColumnName(benColumn - 1));
	}

	@Test
	public void deleteEntryWithItsFiles() throws Exception {
		Framework.addReferences(controller, "Human", "hg19", fw.data.fasta.getAbsolutePath());
		Patient patient = controller.getPatients().addPatient("Ann");
		// join waits for the import to finish, so the copied BAM exists before the window opens.
		controller.importAlignment(patient, SequencingType.DNA, "run 1", new int[] { 0, 1 }, fw.data.bam.getAbsolutePath(), "",
				controller.getDefaultVariantScannerId(), null, null).join();
		File copy = new File(patient.getDataFolder(), "single.bam");
		assertTrue(copy.exists());
		fw.window();
		JTree tree = fw.tree();
		PatientRawData read = patient.getReads().get(0);
		waitFor("the patient's row", () -> tree.getRowCount() == 1);
		// The path root, patient, read selects the raw-data entry itself rather than the patient.
		run(() -> tree.setSelectionPath(new TreePath(new Object[] { tree.getModel().getRoot(), patient, read })));

		// The delete action opens a modal confirmation, so it is posted to the event thread and
		// this thread answers it.
		javax.swing.SwingUtilities.invokeLater(() -> tree.getActionMap().get("delete").actionPerformed(new ActionEvent(tree, 0, "delete")));
		// Answering Yes also deletes the files; the message must begin with the question followed
		// by the first 23 characters of the copy's absolute path.
		assertTrue(answer("Yes").startsWith("Also delete associated files on the Harddisk?\n" + copy.getAbsolutePath().substring(0, 23)));
		waitFor("the entry to go", () -> patient.getReads().isEmpty());
		run(() -> {});
		assertFalse(copy.exists());
		// Splitting the patients file on "<entry" gives one piece more than there are entries, so
		// 0 means none remains.
		assertEquals(0, read(new File(controller.getProject().getPatientsLocation())).split("<entry").length - 1);
	}

	/** The Delete key in a project that another instance holds (read-only) asks nothing and removes nothing. */
	@Test
	public void deleteKeyInReadOnlyProject() throws Exception {
		controller.getPatients().addPatient("Ann");
		String location = controller.getProject().getProjectLocation();
		controller.closeProject();
		// A .lock file beside the project makes the next load open it read-only.
		assertTrue(new File(location + ".lock").createNewFile());
		controller.loadProject(location);
		assertTrue(controller.getProject().isReadOnly());
		// Opening the window of a read-only project shows a blocking prompt, so it runs on another
		// thread while this one answers "Read only".
		Thread opening = new Thread(() -> {
			try {
				fw.window();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		opening.start();
		answer("Read only");
		opening.join();
		JTree tree = fw.tree();
		waitFor("the patient's row", () -> tree.getRowCount() == 1);
		Patient patient = controller.getPatients().getPatients().get(0);
		run(() -> tree.setSelectionPath(new TreePath(new Object[] { tree.getModel().getRoot(), patient })));

		javax.swing.SwingUtilities.invokeLater(() -> tree.getActionMap().get("delete").actionPerformed(new ActionEvent(tree, 0, "delete")));
		run(() -> {});
		// The pause gives a Delete dialog time to appear, if one would, before the open windows
		// are checked.
		Thread.sleep(1000);
		for (Window open : Window.getWindows())
			assertFalse(open.isShowing() && Framework.title(open).equals("Delete"));
		// The patient is still there after the key press.
		assertEquals(1, controller.getPatients().getPatients().size());
	}
}
