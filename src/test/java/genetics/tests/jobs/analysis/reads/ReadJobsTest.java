/*
 * Each test starts a fresh Framework in a temporary folder through start, which registers
 * TestData's FASTA as references, records every job the controller adds, collects job failures,
 * adds patient P1 and opens the window. Tests drive the GUI through Framework's helpers and wait
 * for background work with awaitJobs, which also fails the test on any recorded job failure. The
 * checked counts follow from TestData: 780 single reads on chr1 and 481 on chr2, 1261 in all, each
 * at the reference position written in its name.
 */
package genetics.tests.jobs.analysis.reads;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.answer;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.choose;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.pick;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.shownButton;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.data.internal.interfaces.FrameWorkJobListener;
import genetics.apps.framework.data.internal.interfaces.JobListener;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.display.raw.RawReadDisplay;
import genetics.apps.framework.gui.tools.importer.raw.ImportBarcodes;
import genetics.apps.framework.gui.tools.importer.raw.ImportFilter;
import genetics.apps.framework.gui.tools.importer.raw.ImportStart;
import genetics.lib.data.nat.NativeApplication;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.widgets.PatientCombobox;
import genetics.tests.jobs.TestData;
import genetics.tests.jobs.framework.Framework;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

/**
 * The raw-read and alignment jobs of the framework window (jobs 7, 27-36 of the framework survey),
 * run as a user would: menus, the patient explorer's popups, the cards and the dialogs, on
 * TestData with its two references added as the reference manager adds a FASTA.
 */
public class ReadJobsTest {
	/**
	 * Two 8-base barcodes that importWizard prepends alternately to the reads, then expects as the
	 * first tags of the two saved entries.
	 */
	private static final String[] TAGS = { "ACGTTGCA", "GGAACCTT" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each test gets 120 seconds, so a dialog that never appears fails the test instead of
	 * stalling the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private Framework framework;
	private TestData data;
	private Patient patient;
	/**
	 * Both lists are filled from listener callbacks and read inside waitFor conditions, so they
	 * are synchronized; each test instance starts with them empty.
	 */
	private final List<FrameWorkJob> jobs = Collections.synchronizedList(new ArrayList<>());
	private final List<String> failures = Collections.synchronizedList(new ArrayList<>());

	private void start(boolean advanced) throws Exception {
		framework = new Framework(tmp.newFolder(), advanced);
		data = framework.data;
		// References are added before the job listener is registered, so any job this starts is
		// not in jobs; the job counts in the tests begin with the tests' own actions.
		Framework.addReferences(framework.controller, "Human", "hg19", data.fasta.getPath());
		framework.controller.addJobListener(new FrameWorkJobListener() {
			@Override
			public void jobAdded(FrameWorkJob job) {
				jobs.add(job);
				String name = job.getName();
				job.addJobListener(new JobListener() {
					@Override
					public void progressChanged(FrameWorkJob job, int progress) {
					}

					@Override
					public void jobFinished(FrameWorkJob job) {
					}

					@Override
					public void jobFailed(FrameWorkJob job, String error) {
						// The name is captured when the job is added, so each failure message
						// names its job.
						failures.add(name + ": " + error);
					}
				});
			}

			@Override
			public void jobRemoved(FrameWorkJob job) {
			}
		});
		patient = framework.controller.getPatients().addPatient("P1");
		framework.window();
	}

	@After
	public void close() throws Exception {
		// framework stays null when an assumption skips a test before start runs, as alignBowtie
		// does without bowtie on the PATH.
		if (framework != null)
			framework.close();
	}

	/** Waits for every job started so far, and for the ones they chain. */
	private void awaitJobs() {
		framework.awaitJobs();
		// Comparing with an empty list prints every failed job and its error when any failed.
		assertEquals("failed jobs", Collections.emptyList(), failures);
	}

	/** Clicks the report button, saves through the file chooser and declines to open the report. */
	private static void saveReport(Container parent, File file) throws Exception {
		// The button is pressed with clickLater and the file chooser is filled by choose;
		// answer("No") must return the question text, and the saved file must be non-empty.
		clickLater(button(parent, "Report"));
		choose(file);
		assertEquals("Open report?", answer("No"));
		assertTrue(file + " written", file.length() > 0);
	}

	/** A raw-read entry as a user makes it: patient popup, then the card's files and references, then Save. */
	private PatientRawData rawEntry(boolean paired) throws Exception {
		// The patient must have no reads yet, because the wait below expects exactly one and takes
		// the entry at index 0.
		pick(framework.popup(patient), "Add raw Fastq");
		answer(0, "reads");
		waitFor("entry", () -> patient.getReads().size() == 1);
		PatientRawData entry = patient.getReads().get(0);
		framework.select(entry);
		RawReadDisplay card = all(framework.window.getContentPane(), RawReadDisplay.class).get(0);
		click(find(card, AbstractButton.class, b -> "Edit source files".equals(b.getToolTipText())));
		// The card's text fields are written only after editing has enabled the first of them.
		waitFor("editing", () -> all(card, JTextField.class).get(0).isEnabled());
		run(() -> {
			List<JTextField> files = all(card, JTextField.class);
			// Field 0 takes the first read file and field 1 the mate file, left empty for single
			// reads; the first checkbox is clicked before Save, and addRawReadEntry expects two
			// references on the entry afterwards.
			files.get(0).setText((paired ? data.pair1 : data.single).getPath());
			files.get(1).setText(paired ? data.pair2.getPath() : "");
			all(card, JCheckBox.class).get(0).doClick();
		});
		click(button(framework.window.getContentPane(), "Save"));
		return entry;
	}

	/** Aligns the entry from its card with the aligner whose name starts so, with the options as offered. */
	private RawDataAlignment align(PatientRawData entry, String aligner) throws Exception {
		RawReadDisplay card = all(framework.window.getContentPane(), RawReadDisplay.class).get(0);
		shownButton(card, "Align");
		// The first combo box on the card is taken as the aligner choice.
		JComboBox<?> choice = find(card, JComboBox.class, c -> true);
		run(() -> {
			for (int i = 0; i < choice.getItemCount(); i++)
				if (choice.getItemAt(i).toString().startsWith(aligner))
					choice.setSelectedIndex(i);
		});
		assertTrue(aligner + " offered", choice.getSelectedItem().toString().startsWith(aligner));
		String name = ((Aligner) choice.getSelectedItem()).getName();
		click(button(card, "Align"));
		// an aligner without visible options starts at once
		Thread.sleep(500);
		// If no job exists half a second after the click, the options dialog is taken to be open,
		// and its Run alignment button starts the job; this relies on jobs being empty before
		// align is called.
		if (jobs.isEmpty())
			click(button(dialog("Alignment options " + name), "Run alignment"));
		waitFor("alignment job", () -> !jobs.isEmpty());
		awaitJobs();
		// Exactly one alignment is expected, so align can run only once per entry.
		assertEquals(1, entry.getRawDataAlignments().size());
		return entry.getRawDataAlignments().get(0);
	}

	/** Share of the reads in the BAM that lie where TestData drew them (names hold contig and places). */
	private static double placedRight(String bam) throws Exception {
		int right = 0, total = 0;
		try (SamReader reader = SamReaderFactory.makeDefault().open(new File(bam))) {
			for (SAMRecord record : reader) {
				total++;
				String[] name = record.getReadName().split("_");
				// Names split on _ into contig, single-read or first-mate start, second-mate start
				// and offset; a pair's second mate is checked against index 2 and every other read
				// against index 1. For single read chr1_2607_2601, the record must be mapped on
				// chr1 at 2607.
				int place = Integer.parseInt(name[record.getReadPairedFlag() && record.getSecondOfPairFlag() ? 2 : 1]);
				// Unmapped reads count in total but never as right, so they lower the share.
				if (!record.getReadUnmappedFlag() && record.getReferenceName().equals(name[0]) && record.getAlignmentStart() == place)
					right++;
			}
		}
		// An empty BAM fails here instead of returning NaN from 0 / 0.
		assertTrue("reads in " + bam, total > 0);
		return (double) right / total;
	}

	private static int records(File bam) throws Exception {
		int count = 0;
		try (SamReader reader = SamReaderFactory.makeDefault().open(bam)) {
			// Every record is counted, mapped or not.
			for (@SuppressWarnings("unused") SAMRecord record : reader)
				count++;
		}
		return count;
	}

	/** TestData's sorted BAM imported for the patient, on both references, or on none. */
	private RawDataAlignment imported(boolean references) throws Exception {
		// join waits for the import to finish; the int array lists reference indices, both or
		// none. The new read is the patient's last one.
		framework.controller.importAlignment(patient, SequencingType.DNA, "imported", references ? new int[] { 0, 1 } : new int[0],
				data.bam.getPath(), "", 0, null, null).join();
		awaitJobs();
		PatientRawData read = patient.getReads().get(patient.getReads().size() - 1);
		return read.getRawDataAlignments().get(0);
	}

	private static File onPath(String command) {
		// The first PATH folder holding an executable of that name wins; null makes the caller's
		// assumeTrue skip the test.
		for (String folder : System.getenv("PATH").split(File.pathSeparator))
			if (new File(folder, command).canExecute())
				return new File(folder, command);
		return null;
	}

	/** 7: tagged reads through QC (report), barcode split, trimming, saving to two patients, alignment and scan. */
	@Test
	public void importWizard() throws Exception {
		start(false);
		List<String> lines = Files.readAllLines(data.single.toPath());
		StringBuilder tagged = new StringBuilder();
		for (int i = 0; i < lines.size(); i += 4) {
			String tag = TAGS[(i / 4) % 2];
			tagged.append(lines.get(i)).append('\n').append(tag).append(lines.get(i + 1)).append("\n+\n").append("I".repeat(tag.length()))
					.append(lines.get(i + 3)).append('\n');
		}
		File source = new File(data.dir, "tagged.fastq");
		Files.write(source.toPath(), tagged.toString().getBytes(StandardCharsets.UTF_8));

		click(menu(framework.window, "File", "Import raw data"));
		Container wizard = (Container) dialog("Raw data import");
		// The source file goes into the first text field of the start step.
		run(() -> all(find(wizard, ImportStart.class, s -> true), JTextField.class).get(0).setText(source.getPath()));
		click(button(wizard, "Next"));
		// The test waits until Next is enabled again before saving the quality report.
		waitFor("quality control", () -> button(wizard, "Next").isEnabled());
		saveReport(wizard, new File(framework.dir, "qc.html"));
		click(button(wizard, "Next"));
		ImportBarcodes barcodes = find(wizard, ImportBarcodes.class, b -> true);
		for (String tag : TAGS) {
			// Each tag is typed into the barcode step's first text field and added, in TAGS order.
			run(() -> all(barcodes, JTextField.class).get(0).setText(tag));
			click(button(barcodes, "Add"));
		}
		click(button(wizard, "Next"));
		run(() -> {
			List<JSpinner> filter = all(find(wizard, ImportFilter.class, f -> true), JSpinner.class);
			// Filter spinners 1 and 4 are changed; the length check below expects reads of
			// READ_LENGTH - 10 once the import is done.
			filter.get(1).setValue(50);
			filter.get(4).setValue(10);
		});
		click(button(wizard, "Next"));
		waitFor("save step", () -> all(wizard, PatientCombobox.class).size() == 2);
		// The only visible checkbox of the save step is ticked before moving on.
		run(() -> find(wizard, JCheckBox.class, c -> c.isShowing()).setSelected(true));
		click(button(wizard, "Next"));
		shownButton(wizard, "Finish");
		run(() -> {
			// The aligner list on the last step is set to the internal aligner.
			JComboBox<?> aligners = find(wizard, JComboBox.class, c -> c.isShowing());
			for (int i = 0; i < aligners.getItemCount(); i++)
				if (aligners.getItemAt(i).toString().startsWith(Gensearch2Aligner.NAME))
					aligners.setSelectedIndex(i);
		});
		click(button(wizard, "Finish"));
		// Four jobs are expected, an alignment and a scan for each of the two tagged sets.
		waitFor("alignment and scan jobs", () -> jobs.size() == 4);
		awaitJobs();

		List<Patient> patients = framework.controller.getPatients().getPatients();
		assertEquals(2, patients.size());
		long total = 0;
		for (int tag = 0; tag < 2; tag++) {
			PatientRawData entry = patients.get(tag).getReads().get(0);
			assertEquals("Tag " + (tag + 1), entry.getName());
			assertEquals(TAGS[tag], entry.getFirstTag());
			assertTrue(entry.getRawSourceFile().startsWith(patients.get(tag).getDataFolder()));
			// Alternating tags split the 1261 reads into 631 and 630, and the total check below
			// requires every read to land in one of the two entries.
			assertTrue(entry.getReads() > 600);
			total += entry.getReads();
			List<String> reads = Files.readAllLines(new File(entry.getRawSourceFile()).toPath());
			// Saved reads are 90 bases long: the 8-base tag is gone and ten more bases are cut, as
			// the filter settings above are expected to produce.
			assertEquals(TestData.READ_LENGTH - 10, reads.get(1).length());
			RawDataAlignment alignment = entry.getRawDataAlignments().get(0);
			// More than 99 % of the reads must lie where their names say, and the scan must have
			// left variants on every reference alignment.
			assertTrue(placedRight(alignment.getAlignmentFile()) > 0.99);
			for (ReferenceAlignment reference : alignment.getAlignments())
				assertFalse("scanned", reference.getVariants().isEmpty());
		}
		// lines.size() / 4 is the number of records in single.fastq, 1261.
		assertEquals(lines.size() / 4, total);
		assertEquals("Tag 2", patients.get(1).getName());
	}

	/** 27: an entry added to the patient, its files and references set on its card. */
	@Test
	public void addRawReadEntry() throws Exception {
		start(false);
		PatientRawData entry = rawEntry(true);
		assertEquals(data.pair1.getPath(), entry.getRawSourceFile());
		assertEquals(data.pair2.getPath(), entry.getRawSourceFilePair());
		// Both TestData contigs are expected as the entry's references.
		assertEquals(2, entry.getReferences());
		RawReadDisplay card = all(framework.window.getContentPane(), RawReadDisplay.class).get(0);
		shownButton(card, "Align");
	}

	/** 28: the internal aligner on the pairs (second file gzipped). */
	@Test
	public void alignInternal() throws Exception {
		start(false);
		RawDataAlignment alignment = align(rawEntry(true), Gensearch2Aligner.NAME);
		assertTrue(placedRight(alignment.getAlignmentFile()) > 0.99);
		// One reference alignment per contig, chr1 and chr2.
		assertEquals(2, alignment.getAlignments().size());
	}

	/** 28: BWA, found on the PATH. */
	@Test
	public void alignBwa() throws Exception {
		// Skipped, not failed, when bwa is not available.
		assumeTrue(NativeApplication.isCommandAvailable("bwa"));
		start(false);
		RawDataAlignment alignment = align(rawEntry(true), "BWA");
		assertTrue(placedRight(alignment.getAlignmentFile()) > 0.99);
	}

	/** 28: Bowtie, at the path set in the configuration (bowtie-build beside it); single reads, as its default insert is shorter than TestData's. */
	@Test
	public void alignBowtie() throws Exception {
		File bowtie = onPath("bowtie");
		assumeTrue(bowtie != null);
		start(false);
		// The path is set in the configuration, and plugins are loaded again before the card's
		// aligner list is read.
		framework.controller.getConfig().setBowtiePath(bowtie.getPath());
		framework.controller.loadPlugins();
		RawDataAlignment alignment = align(rawEntry(false), "Bowtie -");
		// With 1261 single reads, a share above 0.99 allows at most 12 misplaced or unmapped ones.
		assertTrue(placedRight(alignment.getAlignmentFile()) > 0.99);
	}

	/** 28: Bowtie 2, at the path set in the configuration. */
	@Test
	public void alignBowtie2() throws Exception {
		File bowtie2 = onPath("bowtie2");
		assumeTrue(bowtie2 != null);
		start(false);
		framework.controller.getConfig().setBowtie2Path(bowtie2.getPath());
		framework.controller.loadPlugins();
		// Paired reads here, unlike the Bowtie test.
		RawDataAlignment alignment = align(rawEntry(true), "Bowtie 2");
		assertTrue(placedRight(alignment.getAlignmentFile()) > 0.99);
	}

	/** 29: statistics of the raw reads from the read's popup, with a PNG report. */
	@Test
	public void rawReadStatistics() throws Exception {
		start(false);
		PatientRawData entry = rawEntry(false);
		pick(framework.popup(entry), "Statistics");
		Container statistics = (Container) dialog("Raw read statistics");
		click(button(statistics, "Calculate"));
		shownButton(statistics, "Report");
		// 780 chr1 reads plus 481 chr2 reads, each READ_LENGTH long.
		assertEquals(1261, entry.getReads());
		assertEquals(TestData.READ_LENGTH, entry.getMaxReadLength());
		// The counts are checked before this assumption, so without the conversion command only
		// the PNG part is skipped.
		assumeTrue(NativeApplication.isCommandAvailable("cutycapt"));
		File png = new File(framework.dir, "reads.png");
		saveReport(statistics, png);
		// A PNG above 1000 bytes counts as a finished conversion; waitFor allows the file to be
		// written after the report is saved.
		waitFor("converted report", () -> png.length() > 1000);
	}

	/** 30: a new alignment group on the read, and a copy of an alignment. */
	@Test
	public void alignmentGroups() throws Exception {
		start(false);
		RawDataAlignment alignment = imported(true);
		PatientRawData read = alignment.getRawData();
		pick(framework.popup(read), "Add Alignment");
		pick(framework.popup(alignment), "Duplicate");
		List<RawDataAlignment> alignments = read.getRawDataAlignments();
		// Index 0 is the imported alignment, index 1 the new group named Alignments, and index 2
		// the duplicate, which shares the BAM and both references.
		assertEquals(3, alignments.size());
		assertEquals("Alignments", alignments.get(1).getName());
		assertEquals(alignment.getAlignmentFile(), alignments.get(2).getAlignmentFile());
		assertEquals(2, alignments.get(2).getAlignments().size());
	}

	/** 31: the data type of a read, with the advanced options on. */
	@Test
	public void dataType() throws Exception {
		// Advanced mode is turned on so that Change datatype is offered in the popup.
		start(true);
		PatientRawData entry = rawEntry(false);
		pick(framework.popup(entry), "Change datatype", SequencingType.RNA.toString());
		assertEquals(SequencingType.RNA, entry.getDataType());
	}

	/** 32: a read moved to another patient, then its alignments (two at once) to another read. */
	@Test
	public void move() throws Exception {
		start(false);
		RawDataAlignment alignment = imported(true);
		PatientRawData read = alignment.getRawData();
		Patient other = framework.controller.getPatients().addPatient("P2");
		pick(framework.popup(read), "Move to", "P2");
		// Moving hands over the same object, now P2's only read, and leaves P1 without reads.
		assertEquals(Arrays.asList(read), other.getReads());
		assertTrue(patient.getReads().isEmpty());

		pick(framework.popup(alignment), "Duplicate");
		PatientRawData target = new PatientRawData("target");
		run(() -> other.addRead(target));
		// Both alignments, the imported one and its duplicate, are selected in one popup and moved
		// to the read named target under P2.
		pick(framework.popup(read.getRawDataAlignments().toArray(new RawDataAlignment[0])), "Move to", "P2/target");
		assertTrue(read.getRawDataAlignments().isEmpty());
		assertEquals(2, target.getRawDataAlignments().size());
	}

	/** 33: statistics on the regions of interest, with a PDF report. */
	@Test
	public void alignmentStatistics() throws Exception {
		start(false);
		// Regions come from TestData's BED; the first, chr1 400 to 1300, lies away from the contig
		// start, where coverage would fall below 20.
		framework.controller.getRegionsOfInterest().addBED(data.bed);
		RawDataAlignment alignment = imported(true);
		pick(framework.popup(alignment), "Statistics");
		Container statistics = (Container) dialog("P1 Alignment Alignment statistics");
		// The test waits for the Report button before reading the overview table.
		click(shownButton(statistics, "Analyze"));
		shownButton(statistics, "Report");
		JTable overview = all(statistics, JTable.class).get(0);
		// reads every 5 bases, 100 long: 20-fold coverage
		assertEquals(20, ((Number) overview.getValueAt(0, 2)).intValue());
		assumeTrue(NativeApplication.isCommandAvailable("cutycapt"));
		File pdf = new File(framework.dir, "roi.pdf");
		saveReport(statistics, pdf);
		waitFor("converted report", () -> pdf.length() > 1000);
		// A PDF file starts with the bytes %PDF.
		assertTrue(Framework.read(pdf).startsWith("%PDF"));
	}

	/** 34: references added to an alignment imported without any. */
	@Test
	public void addReference() throws Exception {
		start(false);
		RawDataAlignment alignment = imported(false);
		// Imported without references, the alignment has no reference alignments until Add
		// Reference adds both.
		assertTrue(alignment.getAlignments().isEmpty());
		pick(framework.popup(alignment), "Add Reference");
		click(button(dialog("Reference addition"), "Add"));
		List<ReferenceAlignment> references = alignment.getAlignments();
		assertEquals(2, references.size());
		// Record counts per contig equal TestData's single reads: 780 on chr1 and 481 on chr2.
		assertEquals(780, references.get(0).getSequences());
		assertEquals(481, references.get(1).getSequences());
	}

	/** 35: two alignments merged into a new imported read. */
	@Test
	public void merge() throws Exception {
		start(false);
		RawDataAlignment alignment = imported(true);
		// Both reference alignments are selected for the merge, and the new read is named Merged.
		pick(framework.popup(alignment.getAlignments().toArray(new ReferenceAlignment[0])), "Merge");
		answer(0, "Merged");
		// The import made the first recorded job, so the merge job is the second.
		waitFor("merge job", () -> jobs.size() == 2);
		awaitJobs();
		PatientRawData merged = patient.getReads().get(1);
		assertEquals("Merged", merged.getName());
		assertTrue(merged.isImported());
		RawDataAlignment result = merged.getRawDataAlignments().get(0);
		assertEquals(1261, records(new File(result.getAlignmentFile())));
		// TestData wrote every read at its true place, so the merged BAM must match exactly.
		assertEquals(1.0, placedRight(result.getAlignmentFile()), 0);
	}

	/** 36: an alignment exported as BAM, FASTQ and consensus FASTA. */
	@Test
	public void export() throws Exception {
		start(false);
		ReferenceAlignment chr1 = imported(true).getAlignments().get(0);
		String[] outputs = { "out.bam", "out.fastq", "out.fasta" };
		for (int type = 0; type < outputs.length; type++) {
			pick(framework.popup(chr1), "Export");
			Container exporter = (Container) dialog("Alignment exporter");
			int index = type;
			run(() -> {
				// Combo box index type picks the format that matches outputs[type], in the order
				// BAM, FASTQ, FASTA.
				find(exporter, JComboBox.class, c -> true).setSelectedIndex(index);
				find(exporter, JTextField.class, f -> true).setText(new File(framework.dir, outputs[index]).getPath());
			});
			click(button(exporter, "Export"));
			// Each export adds one job after the import's, so the expected counts are 2, 3 and 4.
			waitFor("export job", () -> jobs.size() == index + 2);
			awaitJobs();
			click(button(exporter, "Close"));
		}
		// Only chr1's 780 reads are exported, with four FASTQ lines each.
		assertEquals(780, records(new File(framework.dir, "out.bam")));
		assertEquals(780 * 4, Files.readAllLines(new File(framework.dir, "out.fastq").toPath()).size());
		// The consensus (position 0 first) differs from chr1 at the substitutions and the deletion.
		StringBuilder consensus = new StringBuilder();
		for (String line : Files.readAllLines(new File(framework.dir, "out.fasta").toPath()))
			if (!line.startsWith(">"))
				consensus.append(line);
		List<Integer> differences = new ArrayList<>();
		// consensus.charAt(position) is matched against 1-based reference position position, that
		// is reference.charAt(position - 1); differences are expected at the three chr1
		// substitutions and the five deleted positions.
		for (int position = 1; position <= data.reference[0].length(); position++)
			if (consensus.charAt(position) != data.reference[0].charAt(position - 1))
				differences.add(position);
		List<Integer> expected = new ArrayList<>();
		for (int position : TestData.SUBSTITUTIONS[0])
			expected.add(position);
		for (int i = 0; i < TestData.DELETION_LENGTH; i++)
			expected.add(data.deletionStart + i);
		// Substitution 3300 lies after the deletion, so the expected list is sorted before
		// comparing.
		Collections.sort(expected);
		assertEquals(expected, differences);
		// The first deleted position must show as '-' in the consensus.
		assertEquals('-', consensus.charAt(data.deletionStart));
	}
}
