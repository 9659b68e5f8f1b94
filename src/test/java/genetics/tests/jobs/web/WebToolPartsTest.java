package genetics.tests.jobs.web;

import static genetics.tests.jobs.framework.Framework.after;
import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.cell;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.popup;
import static genetics.tests.jobs.framework.Framework.press;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.choose;
import static genetics.tests.jobs.framework.Framework.shownButton;
import static genetics.tests.jobs.framework.Framework.table;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.widgets.compare.DataSelector;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReport;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.AlignmentStored;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.interactome.InteractomeFactory;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.tests.jobs.framework.Framework;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.TextCigarCodec;

/**
 * Parts of the framework's tool dialogs that nothing placed before and that reach the
 * web services, run from the window against the stand-in (framework Internet configuration), on
 * the stand-in's chromosome 17: BRCA1 (4201-7700, minus strand) and the lincRNA NBR2 (7901-8800).
 */
public class WebToolPartsTest {
	/**
	 * Shared by all tests of the class as WebStandIn's cache root, so what it stores there
	 * outlives a single test, while folder is new for each test.
	 */
	@ClassRule
	public static TemporaryFolder cache = new TemporaryFolder();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Each test fails after 120 seconds, so a waitFor whose condition never holds cannot hang the
	 * run past this.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	/**
	 * Set by start and null until then, which stop checks.
	 */
	private Framework fw;
	private WebStandIn standIn;
	/**
	 * The downloaded chromosome 17 as text, indexed 0-based, from which sample cuts its reads.
	 */
	private String chromosome;

	@After
	public void stop() throws Exception {
		if (standIn != null)
			standIn.restore();
		if (fw != null)
			fw.close();
	}

	/** The framework on a new project with chromosome 17 downloaded through File > Manage references. */
	private void start(boolean advanced) throws Exception {
		// Only the expression test passes true here.
		fw = new Framework(folder.newFolder("fw"), advanced);
		// Set up before the reference is added, because addReference downloads chromosome 17
		// through the framework's Internet configuration.
		standIn = new WebStandIn(cache.getRoot()).frameworkProxy();
		fw.controller.addReference(WebProject.HUMAN, WebProject.HG19, WebProject.HUMAN.getChromosomeId("17"), null, null);
		// Reading back the downloaded FASTA makes the reads match the reference exactly, except at
		// the substitutions.
		chromosome = WebProject.readFasta(new File(fw.controller.getReferences().getReference(0).getAbsoluteFile()));
	}

	/**
	 * A patient with a sorted BAM of reads (100 long, every step bases from 4001 up to the end, on
	 * alternating strands) of a sample that carries the substitutions (1-based position, then the
	 * new base, as "5300T"), imported as File > Import alignment does, without a VCF.
	 */
	private ReferenceAlignment sample(String name, SequencingType type, int step, int end, String... substitutions) throws Exception {
		// A copy of the reference with the substitutions applied; the index is 0-based, so "5300T"
		// sets index 5299 to T.
		char[] sample = chromosome.toCharArray();
		// Positions must be exactly four digits: substring(0, 4) is the position and charAt(4) the
		// base.
		for (String substitution : substitutions)
			sample[Integer.parseInt(substitution.substring(0, 4)) - 1] = substitution.charAt(4);
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr17", chromosome.length()));
		// Coordinate order is needed for the index, and the writer is told the reads are
		// presorted, so the loop must add them by rising start, which it does.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		File bam = new File(fw.dir, name + ".bam");
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam);
		// With step 4 and end 9000 the starts run 4001, 4005, up to 8901, giving 1226 reads, and
		// each base from 4100 to 8901 lies under 25 of them. With end 8400 the last start is 8301,
		// giving 1076 reads.
		for (int start = 4001; start + 99 <= end; start += step) {
			SAMRecord record = new SAMRecord(header);
			record.setReadName("read_" + start);
			record.setReferenceIndex(0);
			record.setAlignmentStart(start);
			record.setCigar(TextCigarCodec.decode("100M"));
			// start / step rises by one per read (4001 / 4 = 1000, then 4005 / 4 = 1001), so the
			// strands alternate, the first read on the minus strand.
			record.setReadNegativeStrandFlag(start / step % 2 == 0);
			// Offset start - 1 turns the 1-based alignment start into the array index; an end past
			// the chromosome's length would throw here.
			record.setReadString(new String(sample, start - 1, 100));
			record.setBaseQualityString("I".repeat(100));
			record.setMappingQuality(60);
			writer.addAlignment(record);
		}
		// Closing finishes the BAM and its index before the import reads them.
		writer.close();
		Patient patient = fw.controller.getPatients().addPatient(name);
		// join waits for the import, so the chain on the next line finds the new alignment.
		fw.controller.importAlignment(patient, type, "reads", new int[] { 0 }, bam.getAbsolutePath(), "", 0, null, null).join();
		// The first read set's first raw data's first alignment, which is the one just imported.
		return patient.getReads().get(0).getRawDataAlignments().get(0).getAlignments().get(0);
	}

	/** Ann, with breast carcinoma, whose DNA sample carries the substitutions, scanned from the window. */
	private ReferenceAlignment scanned(String... substitutions) throws Exception {
		start(false);
		ReferenceAlignment alignment = sample("Ann", SequencingType.DNA, 4, 9000, substitutions);
		// Set before the scan and before the tools that match genes to the patient's phenotype.
		alignment.getRawAlignment().getRawData().getPatient().setPhenotype("HP:0003002");
		fw.window();
		fw.scan(alignment);
		return alignment;
	}

	/** The variant list of Ann's sample with rs1799966 and rs28897696 in BRCA1 and a change in NBR2. */
	private Window variantList() throws Exception {
		// 5300 and 7450 lie in BRCA1 (4201-7700) and 8500 in NBR2 (7901-8800).
		ReferenceAlignment alignment = scanned("5300T", "7450T", "8500G");
		press(fw.window, "List");
		// The title counts the variants found, so three substitutions give "Variants 3".
		Window list = dialog("Variants 3");
		JTable table = table(list);
		// The types arrive after the rows and show "-" until then.
		waitFor("the variant types", () -> table.getRowCount() == 3 && !"-".equals(cell(table, 2, "Type")));
		return list;
	}

	/** The value of the column in each row, keyed by the first column given. */
	private static Map<String, String> column(JTable table, String key, String column) {
		// A key that appears in several rows keeps only the last row's value.
		Map<String, String> values = new HashMap<>();
		for (int row = 0; row < table.getRowCount(); row++)
			values.put(cell(table, row, key), cell(table, row, column));
		return values;
	}

	/** The file's text, empty while it can't be read. */
	private static String text(File file) {
		// Returning empty text lets waitFor keep polling while the export has not yet created the
		// file.
		try {
			return Framework.read(file);
		} catch (IOException e) {
			return "";
		}
	}

	/** The nodes of a GML file as label and fill colour. */
	private static Map<String, String> nodes(File gml) throws Exception {
		Map<String, String> nodes = new HashMap<>();
		// Only labels without whitespace whose graphics block opens with fill are caught; any
		// other node is missing from the map, so the exact-map asserts would fail.
		Matcher node = Pattern.compile("label \"(\\S+)\"\\s+graphics \\[\\s+fill \"(\\w+)\"").matcher(Framework.read(gml));
		while (node.find())
			nodes.put(node.group(1), node.group(2));
		return nodes;
	}

	/** The variant list's Tools > Prioritize adds the pertinence scores, highest for the pathogenic missense change. */
	@Test
	public void prioritize() throws Exception {
		Window list = variantList();
		JTable table = table(list);
		// No score exists before Prioritize runs, so the later values come from it.
		assertNull(cell(table, 0, "Pertinence"));
		clickLater(menu(list, "Tools", "Prioritize"));
		// A score of 0.0 counts as not yet computed, so the column is read only when every row has
		// a real score.
		waitFor("the scores", () -> cell(table, 0, "Pertinence") != null && !column(table, "Pos", "Pertinence").containsValue("0.0"));
		Map<String, String> scores = column(table, "Pos", "Pertinence");
		assertEquals("Missense", column(table, "Pos", "Type").get("7450"));
		// all match the patient's breast carcinoma through BRCA1; then the consequence and ClinVar's pathogenic count
		assertTrue(scores.toString(), Float.parseFloat(scores.get("7450")) > Float.parseFloat(scores.get("5300")));
		assertTrue(scores.toString(), Float.parseFloat(scores.get("5300")) > Float.parseFloat(scores.get("8500")));
		assertTrue(scores.toString(), Float.parseFloat(scores.get("8500")) > 0);
	}

	/** The variant list's Tools > Affected genes, Export as a gene list (.tsv) and as a graph (.gml). */
	@Test
	public void affectedGenesExport() throws Exception {
		Window list = variantList();
		clickLater(menu(list, "Tools", "Affected genes"));
		Window genes = dialog("Affected genes: 2");
		File tsv = new File(fw.dir, "genes.tsv"), gml = new File(fw.dir, "genes.gml");
		// The same Export button writes both files, told apart only by the chosen name; each file
		// is awaited before the next export starts.
		for (File file : new File[] { tsv, gml }) {
			press(genes, "Export");
			choose(file);
			waitFor(file.getName(), () -> file.length() > 0);
		}
		// each gene with its OMIM id and the consequences of the patient's variants near it
		List<String> lines = Files.readAllLines(tsv.toPath());
		// Two header lines come first, then one row per gene.
		assertEquals(Arrays.asList("#version=2", "#patient=Ann"), lines.subList(0, 2));
		Map<String, Set<String>> rows = new HashMap<>();
		for (String line : lines.subList(2, lines.size())) {
			String[] columns = line.split("\t");
			// The key is gene plus OMIM id; NBR2 has an empty id column, hence "NBR2 " with a
			// trailing space. Consequences split on ";" into a set, so their order doesn't matter.
			rows.put(columns[0] + " " + columns[1], new HashSet<>(Arrays.asList(columns[2].split(";"))));
		}
		Set<String> consequences = new HashSet<>(Arrays.asList("8,Missense", "17,Non coding"));
		Map<String, Set<String>> expectedRows = new HashMap<>();
		expectedRows.put("BRCA1 113705", consequences);
		expectedRows.put("NBR2 ", consequences);
		assertEquals(expectedRows, rows);
		// red: a gene of the patient's phenotype, orange: one without it
		waitFor("the graph", () -> text(gml).endsWith("]\n"));
		Map<String, String> expected = new HashMap<>();
		expected.put("BRCA1", "ff0000");
		expected.put("NBR2", "ffc800");
		assertEquals(expected, nodes(gml));
		// the list over Ann's and Ben's alignments: each patient's column counts that patient's variants
		ReferenceAlignment ann = (ReferenceAlignment) fw.tree().getLastSelectedPathComponent();
		// The windows are disposed on the event thread through run.
		run(() -> Arrays.asList(genes, list).forEach(Window::dispose));
		ReferenceAlignment ben = sample("Ben", SequencingType.DNA, 4, 9000, "6000G");
		fw.scan(ben);
		fw.select(ann, ben);
		File biogrid = new File(fw.dir, "biogrid.tab2.txt");
		// A one-line BioGRID tab2 interactome linking BRCA1 and NBR2, set on the project before
		// the list opens.
		Files.write(biogrid.toPath(), "1\t672\t10230\t1\t2\t-\t-\tBRCA1\tNBR2\n".getBytes());
		fw.controller.getProject().setInteractome(InteractomeFactory.InteractomeType.BioGrid, biogrid.getAbsolutePath());
		press(fw.window, "List");
		// Four variants now: Ann's three and Ben's 6000G.
		clickLater(menu(dialog("Variants 4"), "Tools", "Affected genes"));
		JTable table = table(dialog("Affected genes: 2"));
		// Ann's three variants and Ben's one lie near both genes
		for (int row = 0; row < 2; row++)
			assertEquals("3 1", cell(table, row, "Ann") + " " + cell(table, row, "Ben"));
		// the interactome's partner shows on the gene's name, not on a patient's count
		Rectangle gene = table.getCellRect(0, 1, false), count = table.getCellRect(0, 3, false);
		// Row order isn't fixed, so the expected partner depends on which gene is in row 0; each
		// partner in the tooltip is followed by "; ".
		assertEquals("BRCA1".equals(cell(table, 0, "Gene")) ? "NBR2; " : "BRCA1; ", Framework.onEdt(() -> table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, gene.x + 2, gene.y + 2, 0, false))));
		assertNull(Framework.onEdt(() -> table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, count.x + 2, count.y + 2, 0, false))));
	}

	/** Both affected genes selected, their popup's Export ontology graph (.gml). */
	@Test
	public void ontologyGraphExport() throws Exception {
		Window list = variantList();
		clickLater(menu(list, "Tools", "Affected genes"));
		// The predicate accepts any table, so the dialog's first table is taken.
		JTable table = find(dialog("Affected genes: 2"), JTable.class, t -> true);
		// Both rows are selected on the event thread before the popup opens on row 0.
		run(() -> table.setRowSelectionInterval(0, 1));
		File gml = new File(fw.dir, "ontologies.gml");
		clickLater(button(popup(table, 0), "Export ontology graph"));
		choose(gml);
		waitFor("the graph", () -> text(gml).endsWith("]\n"));
		// BRCA1's terms (NBR2, a lincRNA, has none), on 1 of the 2 genes: halfway from grey to blue
		Map<String, String> expected = new HashMap<>();
		for (String term : new String[] { "GO:0000724", "GO:0006281", "GO:0003677", "GO:0005634" })
			expected.put(term, "4040bf");
		// An exact map, so any term of NBR2 or any extra node fails the test.
		assertEquals(expected, nodes(gml));
	}

	/** Tools > Compare variants on the one alignment, with the online check or without, its result shown. */
	private Window compare(ReferenceAlignment alignment, boolean online) throws Exception {
		clickLater(menu(fw.window, "Tools", "Compare variants"));
		Window wizard = dialog("Variants comparator");
		click(all(find(wizard, JLabel.class, l -> l.getText().startsWith("Groups")).getParent(), AbstractButton.class).get(0));
		press(wizard, "Edit");
		Window edit = dialog("Edit alignment group");
		run(() -> find(edit, DataSelector.class, d -> true).setSelected(Collections.singletonList(alignment)));
		click(shownButton(edit, "Ok"));
		// The box is set in both cases, so the result never depends on the dialog's default.
		run(() -> ((JCheckBox) after(wizard, "Check known status online:")).setSelected(online));
		click(shownButton(wizard, "Compare"));
		// The title shows the result count; waiting for "3 variants" fits only alignments with
		// three substitutions, which is what both callers give.
		waitFor("the comparison", () -> Framework.title(wizard).startsWith("3 variants"));
		return wizard;
	}

	/** Tools > Compare variants with "Check known status online". */
	@Test
	public void compareWithKnownStatus() throws Exception {
		ReferenceAlignment alignment = scanned("4300C", "6000G", "8500G");
		JTable table = table(compare(alignment, true));
		// none of them is in ClinVar, which the scan reads; the stand-in's Ensembl knows two
		Map<String, String> expected = new HashMap<>();
		expected.put("4300", "rs8176318");
		expected.put("6000", "COSM9990002");
		expected.put("8500", "No");
		assertEquals(expected, column(table, "Position", "Known"));
	}

	/** The compared variants' On RoI and Affected genes (no patient there), Export as a gene list. */
	@Test
	public void affectedGenesExportFromComparison() throws Exception {
		ReferenceAlignment alignment = scanned("5300T", "7450T", "8500G");
		// one RoI of two regions, around the first and the last variant
		File bed = new File(fw.dir, "regions.bed");
		// BED starts are 0-based and ends exclusive, so the regions cover 5251-5350 and 8451-8550,
		// holding 5300 and 8500 but not 7450.
		Files.write(bed.toPath(), "chr17\t5250\t5350\nchr17\t8450\t8550\n".getBytes());
		fw.controller.getRegionsOfInterest().addBED(bed);
		Window result = compare(alignment, false);
		// A TreeMap sorts the positions, so the string is stable.
		assertEquals("{5300=Yes, 7450=No, 8500=Yes}", new TreeMap<>(column(table(result), "Position", "On RoI")).toString());
		press(result, "Affected genes");
		Window genes = dialog("Affected genes: 2");
		// each variant counted, the first of a gene too
		assertEquals("{BRCA1=3, NBR2=3}", new TreeMap<>(column(table(genes), "Gene", "Variants")).toString());
		File tsv = new File(fw.dir, "compared.tsv");
		press(genes, "Export");
		choose(tsv);
		// Four lines means the two headers and one per gene; waiting on that count avoids reading
		// a half-written file.
		waitFor(tsv.getName(), () -> text(tsv).split("\n").length == 4);
		List<String> lines = Files.readAllLines(tsv.toPath());
		// A comparison has no patient, so the patient header is empty.
		assertEquals(Arrays.asList("#version=2", "#patient="), lines.subList(0, 2));
		// Gene order isn't fixed, so the first columns are compared as a set.
		assertEquals(new HashSet<>(Arrays.asList("BRCA1", "NBR2")), new HashSet<>(Arrays.asList(lines.get(2).split("\t")[0], lines.get(3).split("\t")[0])));
	}

	/** File > Known variants, "Update types" on variants saved for a patient without a type. */
	@Test
	public void updateTypes() throws Exception {
		start(false);
		Patient ann = fw.controller.getPatients().addPatient("Ann");
		AlignmentStored alignment = Framework.storedAlignment("alignment", "17");
		List<VariantStored> stored = new ArrayList<>();
		for (String[] saved : new String[][] { { "5300", "T", "BRCA1" }, { "8500", "G", "NBR2" } }) {
			// The variant takes a 0-based position: 5300 becomes 5299, and the reference base is
			// read at that same index.
			int position = Integer.parseInt(saved[0]) - 1;
			VariantGensearch variant = new VariantGensearch(position);
			variant.setChromosome("17");
			variant.setReference("" + chromosome.charAt(position));
			variant.setReality(saved[1]);
			VariantStored variantStored = VariantReport.convertToStored(variant);
			variantStored.setGene(saved[2]);
			// An empty transcript and no type: this is what Update types must fill in.
			variantStored.setTranscript("");
			stored.add(variantStored);
		}
		KnownVariants known = fw.controller.getKnownVariants();
		// Saved straight into the known-variants store under Ann's internal id, before the window
		// opens.
		assertTrue(known.addVariants(fw.controller.getProject().getProjectLocation(), ann.getPatientIdInternal(), Collections.singletonMap(alignment, stored)));
		fw.window();
		click(menu(fw.window, "File", "Known variants"));
		Window explorer = dialog("Known variants explorer");
		click(shownButton(explorer, "Update types"));
		// the types are saved when all are done; the explorer shows them when opened again
		File file = new File(known.getFile());
		// Two "consequence=" entries split the file into three parts, which happens only after
		// both types are saved.
		waitFor("the saved types", () -> text(file).split("consequence=").length == 3);
		run(explorer::dispose);
		click(menu(fw.window, "File", "Known variants"));
		Map<String, String> expected = new HashMap<>();
		expected.put("BRCA1", "Missense");
		expected.put("NBR2", "Non coding");
		JTable table = table(dialog("Known variants explorer"));
		// The reopened explorer may fill its table after it shows, so the rows are awaited.
		waitFor("the two variants", () -> table.getRowCount() == 2);
		assertEquals(expected, column(table, "Gene", "Type"));
	}

	/** Tools > Expression analysis (Beta) on a reference and a test case. */
	@Test
	public void expressionComparisonOfTickedAlignmentOnly() throws Exception {
		start(true);
		// the test case lacks the reads of NBR2's second exon
		ReferenceAlignment reference = sample("Ref", SequencingType.RNA, 4, 9000), other = sample("Test", SequencingType.RNA, 4, 8400);
		// Ref's DNA reads (the test case's), hidden in the wizard
		fw.controller.importAlignment(reference.getRawAlignment().getRawData().getPatient(), SequencingType.DNA, "dna", new int[] { 0 },
				new File(fw.dir, "Test.bam").getAbsolutePath(), "", 0, null, null).join();
		fw.window();
		for (ReferenceAlignment alignment : new ReferenceAlignment[] { reference, other })
			fw.expression(alignment);
		clickLater(menu(fw.window, "Tools", "Expression analysis (Beta)"));
		Window comparison = dialog("Expression analysis");
		// The first selector picks the reference and the second the test case.
		List<DataSelector> selectors = all(comparison, DataSelector.class);
		// Ref's RNA alignment ticked in the tree: it alone is the reference
		JTree references = find(selectors.get(0), JTree.class, t -> true);
		run(() -> {
			// Every row is expanded first, since getPathBounds gives null for a path under a
			// collapsed node.
			for (int row = 0; row < references.getRowCount(); row++)
				references.expandRow(row);
			Rectangle box = references.getPathBounds(new TreePath(reference.getPath()));
			// A real click at the node's left edge ticks it in the tree, while the test case is
			// set through setSelected.
			references.dispatchEvent(new MouseEvent(references, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, box.x + 4, box.y + box.height / 2, 1, false));
			selectors.get(1).setSelected(Collections.singletonList(other));
		});
		click(shownButton(comparison, "Analyze"));
		waitFor("the result title", () -> Framework.title(comparison).equals("Expression analysis : 2 / 2 regions"));
		// counts per million reads: NBR2 74 of 1076 against 198 of 1226, BRCA1 513 of each
		Map<String, String> logFC = column(table(comparison), "Name", "logFC");
		// logFC is log2 of the test's share over the reference's. Test has 1076 reads and Ref
		// 1226, so for NBR2 log2((74 / 1076) / (198 / 1226)) ≈ -1.231.
		assertEquals(-1.231, Double.parseDouble(logFC.get("NBR2")), 0.001);
		// BRCA1 has 513 reads in each, so only the totals differ: log2(1226 / 1076) ≈ 0.188.
		assertEquals(0.188, Double.parseDouble(logFC.get("BRCA1")), 0.001);
	}
}
