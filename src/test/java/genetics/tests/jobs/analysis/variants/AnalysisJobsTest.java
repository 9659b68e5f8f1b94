/*
 * Drives the application's analysis tools through its Swing window, using the Framework helpers
 * and a Session that owns a temporary project, imports TestData's BAM for a patient and opens the
 * window. Each test builds its own Session in the temporary folder, imports or prepares data, and
 * only then opens the window and presses buttons or menus. Dialogs are found by title, and answer,
 * choose and waitFor block the test thread until the event thread has acted. The results are read
 * back from tables, titles, written files or the model objects. Small helpers cover coverage runs,
 * a BAM without the deletion's reads, variant names and reading the Sanger viewer's plot.
 */
package genetics.tests.jobs.analysis.variants;

import static genetics.tests.jobs.framework.Framework.after;
import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.answer;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.cell;
import static genetics.tests.jobs.framework.Framework.choose;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.onEdt;
import static genetics.tests.jobs.framework.Framework.popup;
import static genetics.tests.jobs.framework.Framework.press;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.showing;
import static genetics.tests.jobs.framework.Framework.storedAlignment;
import static genetics.tests.jobs.framework.Framework.table;
import static genetics.tests.jobs.framework.Framework.title;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.patients.ngs.VariantsInfoEntry;
import genetics.apps.framework.gui.display.patient.PatientDisplay;
import genetics.apps.framework.gui.tools.variants.verifier.Verifier;
import genetics.apps.framework.gui.widgets.compare.DataSelector;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReport;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.AlignmentStored;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.Variants;
import genetics.lib.data.variants.vcf.VCFReader;
import genetics.lib.gensearch.sanger.DNAViewer;
import genetics.lib.gensearch.sanger.PlotFromTrace;
import genetics.lib.gensearch.sanger.ReverseSequence;
import genetics.lib.gui.variants.VisualVariantFilter;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantFilter;
import genetics.tests.jobs.TestData;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The framework's analysis jobs (survey numbers 40-46, 15-18, 38) run from its window on
 * TestData: the sample's BAM imported for a patient on both contigs of the reference.
 */
public class AnalysisJobsTest {
	/**
	 * Each test's Session keeps its project and exported files under this folder, which is removed
	 * after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * This caps every test, including its waitFor polls, if a dialog or job never arrives.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	/**
	 * Each test sets this first. It stays null if the Session constructor throws, which is why
	 * stop checks it.
	 */
	private Session s;

	@After
	public void stop() throws Exception {
		if (s != null)
			s.close();
	}

	/**
	 * getMaxCoverage stays -1 until the coverage job stores a result. awaitJobs then lets the rest
	 * of the work finish before the caller goes on, and cnvAnalysis relies on this when it runs
	 * coverage for two alignments in turn.
	 */
	private void coverage(ReferenceAlignment alignment) throws Exception {
		s.select(alignment);
		press(s.window, "Calculate coverage");
		waitFor("the coverage", () -> alignment.getMaxCoverage() != -1);
		s.awaitJobs();
	}

	/** TestData's BAM without the reads that touch chr1 2450-2750: no coverage and no deletion call there. */
	private File holedBam() throws Exception {
		// Returning null drops a read. Any chr1 read overlapping 2450..2750 inclusive goes, for
		// example one spanning 2400..2460, while a read ending at 2449 stays.
		return s.bam("holed", r -> r.getContig().equals("chr1") && r.getAlignmentEnd() >= 2450 && r.getAlignmentStart() <= 2750 ? null : r);
	}

	/**
	 * Builds names in the same "chrom g.…" form that variantScan expects, so the two can be
	 * compared as sets. Duplicate names collapse.
	 */
	private static Set<String> names(ReferenceAlignment alignment) throws Exception {
		Variants variants = Variants.createFromFile(alignment.getVariants(), alignment.getReferenceChromosome(), alignment.getReferenceOffset());
		variants.load();
		Set<String> names = new HashSet<>();
		for (VariantGensearch variant : variants.getAll())
			names.add(alignment.getReferenceChromosomeName() + " " + HGVSDNA.getGenomicName(variant));
		variants.close();
		return names;
	}

	@Test
	public void variantScan() throws Exception {
		s = new Session(folder.getRoot(), false);
		List<ReferenceAlignment> contigs = s.importBam("Ann", SequencingType.DNA, s.data.bam);
		s.window();
		s.scan(contigs.get(0), contigs.get(1));

		// Each substitution is named from the reference base at that position. For example,
		// position 1200 with reference G gives "chr1 g.1200G>A".
		Set<String> expected = new HashSet<>();
		for (int c = 0; c < 2; c++)
			for (int pos : TestData.SUBSTITUTIONS[c]) {
				char ref = s.data.reference[c].charAt(pos - 1);
				expected.add(TestData.CONTIGS[c] + " g." + pos + ref + ">" + TestData.alternative(ref));
			}
		// stop is inclusive. With start 10 and length 3, stop is 12 and substring(9, 12) yields
		// bases 10 to 12.
		int start = s.data.deletionStart, stop = start + TestData.DELETION_LENGTH - 1;
		expected.add("chr1 g." + start + "_" + stop + "del" + s.data.reference[0].substring(start - 1, stop));
		// Both contigs' calls are merged so that a single set comparison checks every contig.
		Set<String> found = names(contigs.get(0));
		found.addAll(names(contigs.get(1)));
		assertEquals(expected, found);
	}

	@Test
	public void variantList() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		s.window();
		s.scan(chr1);
		// Without gene information the list first shows a message. answer dismisses it with OK and
		// returns its text.
		press(s.window, "List");
		// Without a gene download the list says so, and goes on.
		assertEquals("Could not load genes information, please check your logfile", answer(JOptionPane.OK_OPTION));
		// The title counts the four chr1 calls: three substitutions and the deletion.
		Window list = dialog("Variants 4");
		JTable table = table(list);

		// filter: position bigger than 1000 leaves 1200, the deletion and 3300
		VisualVariantFilter filter = find(list, VisualVariantFilter.class, f -> true);
		// The first combo picks the filter type. Several combos exist, so the comparison combo is
		// found by being visible and offering "bigger than".
		run(() -> all(filter, JComboBox.class).get(0).setSelectedItem("Position"));
		run(() -> {
			find(filter, JComboBox.class, c -> c.isVisible() && ((javax.swing.DefaultComboBoxModel<?>) c.getModel()).getIndexOf("bigger than") >= 0).setSelectedItem("bigger than");
			find(filter, JTextField.class, f -> true).setText("1000");
		});
		waitFor("the filter", () -> table.getRowCount() == 3);

		// mark 1200 with its key binding
		run(() -> {
			// The action is fired directly with a null event. The next assertions show row 0 is
			// 1200 and that marking it enables Report.
			table.setRowSelectionInterval(0, 0);
			table.getActionMap().get("mark_Pathogenic").actionPerformed(null);
		});
		assertEquals("1200", cell(table, 0, "Pos"));
		assertTrue(button(list, "Report").isEnabled());

		clickLater(menu(list, "Tools", "Statistics"));
		Window statistics = dialog("Variant statistics");
		Set<String> labels = new HashSet<>();
		for (JLabel label : all(statistics, JLabel.class))
			labels.add(label.getText());
		// The statistics count only the three filtered rows. Both SNPs are G>A transitions with no
		// transversion, so the ratio is infinite.
		assertTrue(labels.toString(), labels.containsAll(Arrays.asList("SNPs: 2", "Del: 1", "Ins: 0", "Ti/Tv ratio: \u221e")));
		run(statistics::dispose);

		File vcf = new File(s.dir, "list.vcf"), csv = new File(s.dir, "list.csv");
		// The same menu item writes both files; only the chosen file name differs.
		for (File export : new File[] { vcf, csv }) {
			clickLater(menu(list, "File", "Export list"));
			choose(export);
			assertEquals("Saved variants file", answer(JOptionPane.OK_OPTION));
		}
		List<String> records = new ArrayList<>();
		for (String line : Files.readAllLines(vcf.toPath()))
			if (!line.startsWith("#"))
				records.add(String.join(" ", Arrays.asList(line.split("\t")).subList(0, 5)));
		// VCF anchors a deletion on the base before it. With deletionStart 11 and length 3, anchor
		// is 10, REF is bases 10 to 13 and ALT is base 10 alone.
		int anchor = s.data.deletionStart - 1;
		assertEquals(Arrays.asList("1 1200 . G A", "1 " + anchor + " . " + s.data.reference[0].substring(anchor - 1, anchor + TestData.DELETION_LENGTH) + " "
				+ s.data.reference[0].charAt(anchor - 1), "1 3300 . G A"), records);
		List<String> rows = Files.readAllLines(csv.toPath());
		// Four lines: a header and the three filtered variants.
		assertEquals(4, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("1,1200,g.1200G>A,"));

		File png = new File(s.dir, "art.png");
		clickLater(menu(list, "Tools", "Art export"));
		Window art = dialog("Art export");
		// The first spinner sets the width and the second the height, as the image size checks
		// below confirm.
		List<JSpinner> size = all(art, JSpinner.class);
		run(() -> {
			size.get(0).setValue(400);
			size.get(1).setValue(300);
		});
		clickLater(button(art, "Save"));
		choose(png);
		assertEquals("Export finished", answer(JOptionPane.OK_OPTION));
		BufferedImage image = ImageIO.read(png);
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());

		// the report of the marked variant, turned into PDF by cutycapt
		File pdf = new File(s.dir, "report.pdf");
		press(list, "Report");
		Window report = dialog("Report for Ann");
		assertEquals("g.1200G>A", cell(table(report), 0, "Genomic"));
		press(report, "Export report");
		choose(pdf);
		assertEquals("Open report?", answer("No"));
		// A PDF file starts with these four ASCII bytes.
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "US-ASCII"));
	}

	@Test
	public void variantListFilters() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		// the project holds a filter of no type, then position bigger than 1000
		VariantFilter position = new VariantFilter(null, null);
		position.setType(VariantFilter.FilterType.Position);
		position.setComparison(VariantFilter.Equality.BIGGER);
		position.setValue("1000");
		s.window();
		s.scan(chr1);
		s.controller.getProject().addFilter(new VariantFilter(null, null));
		s.controller.getProject().addFilter(position);
		press(s.window, "List");
		answer(JOptionPane.OK_OPTION);
		// the stored filter applies: 1200, the deletion and 3300
		Window list = dialog("Variants 3");

		// the edit goes to the position filter, the only one left
		VisualVariantFilter shown = find(list, VisualVariantFilter.class, f -> f.getType() == VariantFilter.FilterType.Position);
		run(() -> find(shown, JTextField.class, f -> true).setText("2000"));
		waitFor("the edit", () -> position.getValue().equals("2000"));
		// the event thread stores it right after
		run(() -> {
		});
		// Only the position filter, now holding "2000", is stored; the typeless one is not kept.
		assertEquals(Collections.singletonList(position), s.controller.getProject().getRawFilters());

		// a new filter turned from "does not contain" to a numerical type shows the comparison it keeps
		VisualVariantFilter added = find(list, VisualVariantFilter.class, f -> !f.isValidType());
		run(() -> all(added, JComboBox.class).get(0).setSelectedItem("Gene names"));
		run(() -> comparison(added).setSelectedItem("does not contain"));
		run(() -> all(added, JComboBox.class).get(0).setSelectedItem("Position"));
		// After the switch to Position, the combo must show the numerical name of the comparison
		// the filter kept.
		assertEquals(added.getFilter().getComparison().getNumericalName(), comparison(added).getSelectedItem());
	}

	@Test
	public void variantListFileFilter() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		// a file of known variants that holds only 1200
		File known = new File(s.dir, "known.vcf");
		List<String> lines = new ArrayList<>();
		// Header lines and the chr1 1200 record are kept, so the file filter should leave one row.
		for (String line : Files.readAllLines(s.data.vcf.toPath()))
			if (line.startsWith("#") || line.startsWith("chr1\t1200\t"))
				lines.add(line);
		Files.write(known.toPath(), lines);
		s.window();
		s.scan(chr1);
		press(s.window, "List");
		answer(JOptionPane.OK_OPTION);
		Window list = dialog("Variants 4");
		JTable table = table(list);

		// filter: contained in the file
		VisualVariantFilter filter = find(list, VisualVariantFilter.class, f -> true);
		run(() -> all(filter, JComboBox.class).get(0).setSelectedItem("File"));
		clickLater(button(filter, "Select file"));
		choose(known);
		waitFor("the filter", () -> table.getRowCount() == 1);
		assertEquals("1200", cell(table, 0, "Pos"));
	}

	/** The comparison combo that the filter shows. */
	private static JComboBox<?> comparison(VisualVariantFilter filter) {
		// The type combo also exists, so the comparison combo is told apart by being visible,
		// having several items and starting with "equals" or "contains".
		return find(filter, JComboBox.class, c -> c.isVisible() && c.getItemCount() > 1 && c.getItemAt(0).toString().matches("equals|contains"));
	}

	@Test
	public void checkVariants() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		// TestData's VCF with the sample's allele frequency (homozygous at every site)
		File genotyped = new File(s.dir, "frequencies.vcf");
		List<String> lines = new ArrayList<>();
		// The INFO header is put in the same list element as #CHROM, joined by a newline. Each
		// record loses its last character and gets AF=1.0 in its place.
		for (String line : Files.readAllLines(s.data.vcf.toPath()))
			lines.add(line.startsWith("#CHROM") ? "##INFO=<ID=AF,Number=A,Type=Float,Description=\"Allele Frequency\">\n" + line
					: line.startsWith("#") ? line : line.substring(0, line.length() - 1) + "AF=1.0");
		Files.write(genotyped.toPath(), lines);
		s.window();
		s.select(chr1);
		press(s.window, "Check variants");
		Window verifier = dialog("Variants verifier");
		run(() -> find(verifier, JTextField.class, f -> true).setText(genotyped.getAbsolutePath()));
		press(verifier, "Verify");
		waitFor("the check", () -> title(verifier).contains("correct"));

		// the substitutions of chr1 are checked in the reads; the deletion and chr2 are not
		assertEquals("Variants verifier 3 variants, correct 3(100%), wrong 0(0%)", title(verifier));
		JTable table = table(verifier);
		for (int row = 0; row < 3; row++) {
			assertEquals(String.valueOf(TestData.SUBSTITUTIONS[0][row]), cell(table, row, "Position"));
			assertEquals("Found", cell(table, row, "Status"));
			assertEquals("20", cell(table, row, "Coverage"));
		}
		// the percentages are texts in number columns, drawn as texts
		for (String column : new String[] { "Orig. %", "Found %" }) {
			int c = table.getColumnModel().getColumnIndex(column);
			// The renderer component is taken on the event thread. Its text must be "100%" even
			// though the column holds numbers.
			assertEquals("100%", onEdt(() -> ((JLabel) table.prepareRenderer(table.getCellRenderer(0, c), 0, c)).getText()));
		}
	}

	/** Check variants on a file of no variant type: no variant to check, and the check ends. */
	@Test
	public void checkVariantsOfUnknownType() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		// The same records, in a file named .tsv.
		File calls = new File(s.dir, "calls.tsv");
		Files.copy(s.data.vcf.toPath(), calls.toPath());
		// The listener records the error text or "finished". "[finished]" therefore means exactly
		// one finish and no failure, and it must have happened by the time analyze() returns.
		List<String> ends = new ArrayList<>();
		Verifier verifier = new Verifier(Collections.singletonList(chr1), calls, new ProgressListener<Verifier>() {
			@Override
			public void progressChanged(Verifier source, int progress) {
			}

			@Override
			public void jobFinished(Verifier source) {
				ends.add("finished");
			}

			@Override
			public void jobFailed(Verifier source, String error) {
				ends.add(error);
			}
		});
		verifier.analyze();
		assertEquals("[finished]", ends.toString());
		assertEquals(0, verifier.getVariants().size());
	}

	@Test
	public void rawVariantFileCard() throws Exception {
		s = new Session(folder.getRoot(), false);
		Patient ann = s.controller.getPatients().addPatient("Ann");
		VariantsInfoEntry entry = new VariantsInfoEntry("calls");
		entry.setVariantsFile(s.data.vcf.getAbsolutePath(), 6);
		ann.addVariants(entry);
		s.window();
		s.select(entry);
		// The first showing text field on the entry's card holds the file path.
		JTextField path = find(s.window, JTextField.class, f -> f.isShowing());
		assertEquals(s.data.vcf.getAbsolutePath(), path.getText());

		File moved = new File(s.dir, "moved.vcf");
		press(s.window, "Edit the file locations");
		// The path only becomes editable after the edit button; it is polled because the state
		// changes on the event thread.
		waitFor("the editable path", path::isEnabled);
		run(() -> path.setText(moved.getAbsolutePath()));
		press(s.window, "Save");
		waitFor("the saved path", () -> entry.getVariantsFile().equals(moved.getAbsolutePath()));
		// A fresh PatientsXML read from the project's patients file proves that Save wrote the new
		// path to disk, not only to the entry.
		PatientsXML stored = new PatientsXML(true);
		stored.loadConfig(s.controller.getProject().getPatientsLocation(), null);
		assertEquals(moved.getAbsolutePath(), stored.getPatients().get(0).getVariants().get(0).getVariantsFile());
	}

	@Test
	public void coverage() throws Exception {
		s = new Session(folder.getRoot(), false);
		// The BED is added before the import so that the regions exist for the statistics.
		s.controller.getRegionsOfInterest().addBED(s.data.bed);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		s.window();
		coverage(chr1);
		// TestData's reads give a depth of 20 throughout.
		assertEquals(20, chr1.getMaxCoverage());

		press(s.window, "Display coverage");
		Window statistics = dialog("Coverage statistics");
		find(statistics, JLabel.class, l -> l.getText().equals("Max coverage: 20"));
		// The region chooser is the combo with three items.
		JComboBox<?> regions = find(statistics, JComboBox.class, c -> c.getItemCount() == 3);
		run(() -> regions.setSelectedItem("All regions"));
		JTable table = table(statistics);
		waitFor("the region table", () -> table.getRowCount() == 2);
		for (int row = 0; row < 2; row++)
			assertEquals("20", cell(table, row, "Minimum"));
		// The first region of the BED is named "first" and runs from 400 to 1300.
		assertEquals(Arrays.asList("first", "400", "1300"), Arrays.asList(cell(table, 0, "Name"), cell(table, 0, "Start"), cell(table, 0, "Stop")));

		// The second tab holds the peak calculation. Its table is the showing one that gains a
		// row.
		run(() -> find(statistics, JTabbedPane.class, t -> true).setSelectedIndex(1));
		press(statistics, "Calculate peaks");
		waitFor("the peaks", () -> all(statistics, JTable.class).stream().anyMatch(t -> t.isShowing() && t.getRowCount() == 1));
		assertEquals("20", cell(table(statistics), 0, "Height"));
	}

	@Test
	public void methylation() throws Exception {
		s = new Session(folder.getRoot(), false);
		String reference = s.data.reference[0];
		// bisulfite reads (Bismark's XG tag) of a sample methylated at every CpG: each other C reads as T
		File bisulfite = s.bam("bisulfite", r -> {
			// Only chr1 reads without a deletion are kept, since the loop pairs read base i with
			// reference position start - 1 + i.
			if (!r.getContig().equals("chr1") || r.getCigarString().contains("D"))
				return null;
			char[] bases = r.getReadString().toCharArray();
			for (int i = 0, pos = r.getAlignmentStart() - 1; i < bases.length; i++, pos++)
				if (bases[i] == 'C' && !(reference.charAt(pos) == 'C' && pos + 1 < reference.length() && reference.charAt(pos + 1) == 'G'))
					bases[i] = 'T';
			r.setReadString(new String(bases));
			r.setAttribute("XG", "CT");
			return r;
		});
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA_Meth, bisulfite).get(0);
		s.window();
		s.select(chr1);
		press(s.window, "Calculate methylation");
		waitFor("the methylation", () -> chr1.getCpgRef() > 0);
		s.awaitJobs();

		assertTrue(chr1.getMethCpG() > 0);
		// Every reference CpG is methylated, none is unmethylated and no C outside a CpG counts as
		// methylated, giving a fraction of 1.0 below.
		assertEquals(chr1.getCpgRef(), chr1.getMethCpG());
		assertEquals(0, chr1.getNormCpG());
		assertEquals(0, chr1.getMethOther());
		press(s.window, "Display methylation");
		JTable table = table(dialog("Methylation overview"));
		assertEquals("chr1", cell(table, 0, "Region"));
		assertEquals("1.0", cell(table, 0, "Ann"));
	}

	@Test
	public void expression() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.RNA, s.data.bam).get(0);
		s.window();
		s.expression(chr1);
		// The gene annotation comes from a download; without it no read falls in a gene.
		assertTrue(new File(chr1.getExpressionAnalysis()).isFile());
		// Every read is missed, so the statistics list no region.
		assertEquals(chr1.getSequences(), chr1.getMissedExpressionReads());
		press(s.window, "Show expression");
		assertEquals(0, table(dialog("Expression statistics 0 regions")).getRowCount());
	}

	@Test
	public void compareVariants() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment ann = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		ReferenceAlignment ben = s.importBam("Ben", SequencingType.DNA, holedBam()).get(0);
		s.window();
		s.scan(ann);
		s.scan(ben);
		clickLater(menu(s.window, "Tools", "Compare variants"));
		Window wizard = dialog("Variants comparator");
		// The groups panel is the label's parent, and its first button adds a group. Two clicks
		// give two groups, edited below in order.
		Container groups = find(wizard, JLabel.class, l -> l.getText().startsWith("Groups")).getParent();
		AbstractButton add = all(groups, AbstractButton.class).get(0);
		click(add);
		click(add);
		// Ann's variants that Ben lacks: Ben's group is a negative one
		ReferenceAlignment[] members = { ann, ben };
		for (int group = 0; group < 2; group++) {
			ReferenceAlignment member = members[group];
			// Each group has an Edit button in the same order as the groups, so the group-th one
			// opens that group.
			clickLater(all(wizard, AbstractButton.class).stream().filter(b -> "Edit".equals(b.getText())).toArray(AbstractButton[]::new)[group]);
			Window edit = dialog("Edit alignment group");
			// Ben's group removes any variant present in it, which leaves the calls that Ann has
			// and Ben lacks.
			boolean negative = group == 1;
			run(() -> {
				find(edit, DataSelector.class, d -> true).setSelected(Collections.singletonList(member));
				Container line = find(edit, JLabel.class, l -> l.getText().startsWith("Remove variant if present")).getParent();
				find(line, JCheckBox.class, c -> true).setSelected(negative);
			});
			press(edit, "Ok");
			// This waits until the group dialog is gone, so the next dialog("Edit alignment
			// group") cannot find the old one.
			waitFor("the group dialog to close", () -> !edit.isShowing());
		}
		press(wizard, "Compare");
		// Ben lacks the reads around the deletion, so only the deletion is left in the result.
		waitFor("the comparison", () -> title(wizard).equals("1 variants on +(Ann) -(Ben)"));
		JTable table = table(wizard);
		assertEquals(String.valueOf(s.data.deletionStart), cell(table, 0, "Position"));
		assertEquals("del" + s.data.reference[0].substring(s.data.deletionStart - 1, s.data.deletionStart - 1 + TestData.DELETION_LENGTH), cell(table, 0, "Variant"));
	}

	@Test
	public void cnvAnalysis() throws Exception {
		s = new Session(folder.getRoot(), false);
		s.controller.getRegionsOfInterest().addBED(s.data.bed);
		ReferenceAlignment ann = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		ReferenceAlignment ben = s.importBam("Ben", SequencingType.DNA, holedBam()).get(0);
		s.window();
		coverage(ann);
		coverage(ben);
		clickLater(menu(s.window, "Tools", "CNV analysis"));
		Window wizard = dialog("Copy number variation analysis");
		List<DataSelector> selectors = all(wizard, DataSelector.class);
		run(() -> {
			selectors.get(0).setSelected(Collections.singletonList(ann));
			selectors.get(1).setSelected(Collections.singletonList(ben));
		});
		press(wizard, "Compare");
		// The comparison finds one event, in the region that holedBam emptied for Ben.
		waitFor("the comparison", () -> title(wizard).equals("Copy number variation analysis - 1"));
		JTable table = table(wizard);
		assertEquals(Arrays.asList("2500", "200", "-1.0", "deletion"),
				Arrays.asList(cell(table, 0, "Pos"), cell(table, 0, "Length"), cell(table, 0, "FoldChange"), cell(table, 0, "Roi name")));
		assertTrue(cell(table, 0, "Type").startsWith("Deletion"));
	}

	@Test
	public void patientSearch() throws Exception {
		s = new Session(folder.getRoot(), false);
		// a second project beside the first one, with its own patient
		String first = s.controller.getProject().getProjectLocation();
		// The second project sits in the same folder as the first, so the search can reach it.
		File other = new File(new File(first).getParentFile(), "other.ngs");
		// newProject makes the new project current, so Needle and Ben are stored there.
		// loadProject(first) then returns, and Ann goes into the first project.
		s.controller.newProject(other.getAbsolutePath());
		s.controller.getPatients().addPatient("Needle");
		// Ben's phenotype matches, Ann's does not
		s.controller.getPatients().addPatient("Ben").setPhenotype("HP:0003002 Breast carcinoma");
		s.controller.loadProject(first);
		s.controller.getPatients().addPatient("Ann").setPhenotype("HP:0001250 Seizures");
		s.window();
		clickLater(menu(s.window, "Tools", "Search patient"));
		Window search = dialog("Patient search");
		run(() -> {
			// The lower-case "need" and upper-case "CARCINOMA" still match, so both matches ignore
			// case. Needle matches only by name and Ben only by phenotype, yet both are hits.
			all(search, JTextField.class).get(0).setText("need");
			((JTextField) after(search, "Phenotype:")).setText("CARCINOMA");
		});
		press(search, "Search");
		JTable table = table(search);
		waitFor("the hits", () -> table.getRowCount() == 2);
		assertEquals(Arrays.asList("Needle", "other", "Ben"), Arrays.asList(cell(table, 0, "Name"), cell(table, 0, "Project"), cell(table, 1, "Name")));

		// a double click opens the hit's project
		Rectangle cell = table.getCellRect(0, 1, true);
		// The double click (click count 2) is queued on the event thread, so the test thread is
		// free to answer the confirmation it raises.
		javax.swing.SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2,
				cell.y + 2, 2, false, MouseEvent.BUTTON1)));
		assertTrue(answer(JOptionPane.YES_OPTION).contains("Opening a different project will close the current one"));
		// Both waits are needed because the project switch and the patient load finish after the
		// dialog closes.
		waitFor("the other project", () -> s.controller.getProject().getProjectLocation().equals(other.getAbsolutePath()));
		waitFor("its patients", () -> s.controller.getPatients().getPatients().size() == 2);
		assertEquals("Needle", s.controller.getPatients().getPatients().get(0).getName());
	}

	@Test
	public void sangerTrace() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		Patient ann = chr1.getRawAlignment().getRawData().getPatient();
		// the 1200 G>A call stored for Ann, as the variant report's "Save locally" does
		VCFReader reader = new VCFReader(s.data.vcf);
		// The first record is skipped; the second is the 1200 G>A call that the table is expected
		// to show.
		reader.next();
		VariantStored call = VariantReport.convertToStored(reader.next());
		reader.close();
		AlignmentStored stored = storedAlignment(chr1.getId(), "1");
		assertTrue(s.controller.getKnownVariants().addVariants(s.controller.getProject().getProjectLocation(), ann.getPatientIdInternal(),
				Collections.singletonMap(stored, Collections.singletonList(call))));
		// a Sanger trace of the sample around it: 60 bases either side, the A of the call in the middle
		char[] bases = s.data.reference[0].substring(1140 - 1, 1260).toCharArray();
		bases[60] = TestData.alternative(bases[60]);
		File trace = new File(s.dir, "ann1200.ab1");
		AbiTrace.write(trace, new String(bases));

		s.window();
		s.select(ann);
		JTable table = table(find(s.window, PatientDisplay.class, d -> true));
		waitFor("the stored call", () -> table.getRowCount() == 1);
		assertEquals("g.1200G>A", cell(table, 0, "Genomic"));
		clickLater(menu(popup(table, 0), "Sanger", "Add Sanger sequence"));
		choose(trace);
		// Adding the trace copies it into the patient's data folder under the same name.
		File copy = new File(ann.getDataFolder(), trace.getName());
		waitFor("the copied trace", copy::isFile);

		clickLater(menu(popup(table, 0), "Sanger", "Open " + trace.getName()));
		DNAViewer viewer = showing(DNAViewer.class);
		assertTrue(title(viewer).endsWith(copy.getAbsolutePath()));
		assertNotNull(viewer.getImage());
		assertTrue(viewer.getImage().getWidth() > 0);
		// the chromatogram is the window's height less 150 px for the controls, and follows a resize
		IntSupplier plot = () -> plot(viewer).getHeight();
		// The viewer opens at height 330, leaving 180 for the plot. After the resize to 700 the
		// plot becomes 550.
		assertEquals(330 - 150, plot.getAsInt());
		run(() -> viewer.setSize(850, 700));
		waitFor("the plot to follow the window", () -> plot.getAsInt() != 330 - 150);
		assertEquals(700 - 150, plot.getAsInt());
		// the yellow marker is centred on the call's base, the 61st of the trace (AbiTrace: base i at i * 12 + 6, 1 px each)
		assertEquals(60 * 12 + 6, marker(viewer));

		// a trace of the reverse strand, where the call's base (complemented) is again the 61st
		File reverse = new File(s.dir, "ann1200r.ab1");
		// Reversing 121 bases sends index 60 to 120 - 60 = 60, so the call's base stays the 61st.
		AbiTrace.write(reverse, ReverseSequence.reverseBase(new String(bases)));
		run(viewer::dispose);
		clickLater(menu(popup(table, 0), "Sanger", "Add Sanger sequence"));
		choose(reverse);
		waitFor("the copied reverse trace", new File(ann.getDataFolder(), reverse.getName())::isFile);
		clickLater(menu(popup(table, 0), "Sanger", "Open " + reverse.getName()));
		assertEquals(60 * 12 + 6, marker(showing(DNAViewer.class)));
	}

	@Test
	public void shortSangerTrace() throws Exception {
		// 20 bases, 240 px: narrower than the viewer's 500 px window around the marked base
		File trace = folder.newFile("short.ab1");
		AbiTrace.write(trace, "ACGTACGTACGTACGTACGT");
		// The trace holds 20 bases with peaks at 6, 18, …, 234, 240 samples in all.
		PlotFromTrace plot = new PlotFromTrace(trace.getPath(), 180, 300, 1, null, true, false, 1, false);
		plot.setReferencePosition(plot.getTrace().getSequencePosition());
		plot.createImage();
		plot.setImageSize(500, 195);
		// Base 10 sits at 126, so the plot is asked to centre near 118.
		plot.resize(plot.getTrace().getSequencePosition()[10] - 8);
		// The image is 239 px wide, one less than the trace's samples, and is not widened to the
		// 500 px window.
		assertEquals(20 * 12 - 1, plot.getBufferedImage().getWidth());
	}

	/** The viewer's plot, the image of its only label with an icon. */
	private static BufferedImage plot(DNAViewer viewer) {
		return (BufferedImage) ((ImageIcon) find(viewer, JLabel.class, l -> l.getIcon() != null).getIcon()).getImage();
	}

	/** The middle column of the yellow markers along the bottom row of the viewer's plot. */
	private static int marker(DNAViewer viewer) {
		BufferedImage plot = plot(viewer);
		int[] yellow = IntStream.range(0, plot.getWidth()).filter(x -> plot.getRGB(x, plot.getHeight() - 1) == Color.YELLOW.getRGB()).toArray();
		// This returns the midpoint of the first and last yellow columns, for example (10 + 13 +
		// 1) / 2 = 12. With no yellow pixel, yellow[0] throws ArrayIndexOutOfBoundsException.
		return (yellow[0] + yellow[yellow.length - 1] + 1) / 2;
	}
}
