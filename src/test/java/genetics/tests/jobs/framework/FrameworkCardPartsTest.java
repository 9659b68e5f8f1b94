/*
 * Drives the patient explorer window through popup menus and card editors on TestData's files,
 * then checks the controller's model objects and what was written to disk. Each test builds a
 * fresh Framework in its own temporary folder, registers the human hg19 reference from TestData's
 * FASTA and adds one patient, so every popup has a patient and a reference to work on. The static
 * Framework helpers do the interaction: pick chooses a popup entry, answer fills the next option
 * pane, dialog and button find windows and controls, run executes on the Swing event thread, and
 * waitFor polls until a background job's effect appears. The framework is closed after each test
 * so no window or job leaks into the next one.
 */
package genetics.tests.jobs.framework;

import static genetics.tests.jobs.framework.Framework.answer;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.pick;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.shownButton;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.patients.ngs.VariantsInfoEntry;
import genetics.apps.framework.gui.display.rawAlignment.RawDataAlignmentDisplay;
import genetics.apps.framework.gui.display.variants.VariantsDisplay;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.graphs.BarGraph;
import genetics.tests.jobs.TestData;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parts of the patient explorer's popups (Add variants, Compress, Best merge) and of the cards it
 * shows (a raw alignment's statistics and expression file), run from the window on TestData.
 */
public class FrameworkCardPartsTest {

	/**
	 * Each test gets its own empty directory as the Framework root, so projects and copied files
	 * never collide between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Framework fw;
	private FrameWorkController controller;
	private Patient patient;

	/**
	 * The reference is registered before the patient is added, so later imports and merges have
	 * chromosomes to map reads onto.
	 */
	@Before
	public void start() throws Exception {
		fw = new Framework(folder.getRoot());
		controller = fw.controller;
		Framework.addReferences(controller, "Human", "hg19", fw.data.fasta.getPath());
		patient = controller.getPatients().addPatient("Ann");
	}

	@After
	public void stop() throws Exception {
		fw.close();
	}

	@Test
	public void addVariants() throws Exception {
		fw.window();
		pick(fw.popup(patient), "Add variants");
		answer(JOptionPane.OK_OPTION, "calls");
		// The entry is added asynchronously, so waitFor must see it before index 0 is read.
		waitFor("the variants entry", () -> !patient.getVariants().isEmpty());
		VariantsInfoEntry entry = patient.getVariants().get(0);
		assertEquals("calls", entry.getName());
		fw.select(entry);
		VariantsDisplay display = find(fw.window, VariantsDisplay.class, d -> true);
		click(find(display, AbstractButton.class, b -> "Edit the file locations".equals(b.getToolTipText())));
		// Swing components are changed only on the event thread, hence run; the first text field
		// in the card is the one that receives the VCF path.
		run(() -> find(display, JTextField.class, f -> true).setText(fw.data.vcf.getAbsolutePath()));
		click(button(fw.window, "Save"));
		// The path is checked in a PatientsXML freshly loaded from the patients file rather than
		// in memory, which proves that Save wrote it to disk.
		PatientsXML stored = new PatientsXML(false);
		stored.loadConfig(controller.getProject().getPatientsLocation(), null);
		assertEquals(fw.data.vcf.getAbsolutePath(), stored.getPatients().get(0).getVariants().get(0).getVariantsFile());
	}

	/** Compress writes the reads as .fastz; the read's statistics then read them back. */
	@Test
	public void compress() throws Exception {
		PatientRawData read = new PatientRawData("raw");
		read.setRawSourceFile(fw.data.single.getAbsolutePath());
		patient.addRead(read);
		fw.window();
		pick(fw.popup(read), "Compress");
		// The source file's change to a .fastz name signals that the compress job has finished;
		// the next check requires the result to be under half the size of the uncompressed
		// single-end file.
		waitFor("the fastz", () -> read.getRawSourceFile().endsWith(".fastz"));
		assertTrue(new File(read.getRawSourceFile()).length() < fw.data.single.length() / 2);
		pick(fw.popup(read), "Statistics");
		Window statistics = dialog("Raw read statistics");
		// Calculate runs in the background; the Report button appearing is the sign that the
		// counts are filled, so the assertions below come only after it.
		click(button(statistics, "Calculate"));
		shownButton(statistics, "Report");
		// 1261 is the read count of TestData's single-end data, the same total the BAM gives over
		// its chromosomes (780 + 481); every read has TestData.READ_LENGTH, so the minimum and the
		// maximum agree.
		assertEquals(1261, read.getReads());
		assertEquals(TestData.READ_LENGTH, read.getMinReadLength());
		assertEquals(TestData.READ_LENGTH, read.getMaxReadLength());
	}

	@Test
	public void bestMerge() throws Exception {
		RawDataAlignment first = fw.importBam(patient, SequencingType.DNA, fw.data.bam), second = fw.importBam(patient, SequencingType.DNA, fw.data.bam);
		fw.window();
		// This is the controller's live job list: the later waitFor sees its size change without
		// fetching it again.
		List<FrameWorkJob> jobs = Framework.jobs(controller);
		// Cancel at the minimum starts nothing
		pick(fw.popup(first, second), "Best merge");
		answer(JOptionPane.OK_OPTION, "best");
		Window cancelled = dialog("Min alignments");
		// Cancelling the minimum-alignments dialog must close it and start no job, even though a
		// name was already given.
		click(button(cancelled, "Cancel"));
		assertFalse(cancelled.isShowing());
		assertTrue(jobs.isEmpty());

		pick(fw.popup(first, second), "Best merge");
		answer(JOptionPane.OK_OPTION, "best");
		Window minimum = dialog("Min alignments");
		// The spinner value 2 is passed through to the merge and shows up as the "-a 2" alignment
		// option checked below.
		run(() -> find(minimum, javax.swing.JSpinner.class, s -> true).setValue(2));
		click(button(minimum, "Ok"));
		waitFor("the merge", () -> jobs.size() == 1);
		// join blocks until the merge job ends, so the merged read is in place before it is read.
		jobs.get(0).join();
		// Index 2 because the two imported BAMs already take indices 0 and 1 of the patient's
		// reads.
		PatientRawData merged = patient.getReads().get(2);
		assertEquals("best", merged.getName());
		RawDataAlignment alignment = merged.getRawDataAlignments().get(0);
		assertEquals("-a 2", alignment.getAlignmentOptions());
		assertTrue(alignment.getAlignmentFile().endsWith(".merged.bam"));
		List<String> sequences = new ArrayList<>();
		for (ReferenceAlignment reference : alignment.getAlignments())
			sequences.add(reference.getReferenceChromosomeName() + " " + reference.getSequences());
		// Merging two imports of the same BAM must give the same per-chromosome counts as one
		// import, as alignmentCard also expects.
		assertEquals("[chr1 780, chr2 481]", sequences.toString());
	}

	@Test
	public void alignmentCard() throws Exception {
		RawDataAlignment alignment = fw.importBam(patient, SequencingType.RNA, fw.data.bam);
		fw.window();
		fw.select(alignment);
		RawDataAlignmentDisplay display = find(fw.window, RawDataAlignmentDisplay.class, d -> true);
		JTabbedPane tabs = find(display, JTabbedPane.class, t -> true);
		assertTrue(tabs.isShowing());
		List<String> reads = new ArrayList<>();
		// BarGraph keeps its values in a field with no getter used here, so Framework.field reads
		// it reflectively; the first tab holds the graph of reads per chromosome, each bar cast to
		// int for comparison.
		for (Object value : (List<?>) Framework.field(BarGraph.class, "values").get(tabs.getComponentAt(0)))
			reads.add(((BarGraph.BarValue) value).getName() + " " + (int) ((BarGraph.BarValue) value).getValue());
		assertEquals("[chr1 780, chr2 481]", reads.toString());

		File expression = new File(fw.dir, "expression.ges");
		click(find(display, AbstractButton.class, b -> "Edit the file locations".equals(b.getToolTipText())));
		// The expression file field is also reached reflectively; it shows only after the edit
		// button, hence the isShowing check.
		JTextField field = (JTextField) Framework.field(RawDataAlignmentDisplay.class, "expressionFile").get(display);
		assertTrue(field.isShowing());
		run(() -> field.setText(expression.getAbsolutePath()));
		click(button(fw.window, "Save"));
		// Saving applies the one expression path to every reference alignment of the BAM, one per
		// chromosome.
		for (ReferenceAlignment reference : alignment.getAlignments())
			assertEquals(expression.getAbsolutePath(), reference.getExpressionAnalysis());
	}
}
