/*
 * Each test opens a fresh viewer on a fixture written into its own subfolder and drives one
 * feature. It works through menu clicks, dialog buttons, table actions or synthetic mouse events,
 * then checks the controller's state, the clipboard or a written file. mouse builds an event with
 * the right button mask and dispatches it; click sends pressed, released and clicked, then idles.
 * column turns a base into an x coordinate at the current zoom, so it is called after the region
 * is set.
 */
package genetics.tests.jobs.viewer;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.cell;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.read;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.title;
import static genetics.tests.jobs.viewer.ViewerFixture.choose;
import static genetics.tests.jobs.viewer.ViewerFixture.clipboard;
import static genetics.tests.jobs.viewer.ViewerFixture.idle;
import static genetics.tests.jobs.viewer.ViewerFixture.item;
import static genetics.tests.jobs.viewer.ViewerFixture.popups;
import static genetics.tests.jobs.viewer.ViewerFixture.press;
import static genetics.tests.jobs.viewer.ViewerFixture.window;
import static genetics.tests.jobs.viewer.ViewerFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import genetics.apps.visualization.viewer.gui.graphs.BedGraph;
import genetics.apps.visualization.viewer.gui.graphs.CoverageGraph;
import genetics.apps.visualization.viewer.gui.graphs.GCContentGraph;
import genetics.apps.visualization.viewer.gui.graphs.GeneViewer;
import genetics.apps.visualization.viewer.gui.graphs.WiggleGraph;
import genetics.apps.visualization.viewer.gui.infopanel.BaseInfo;
import genetics.apps.visualization.viewer.gui.infopanel.ReadBaseInfo;
import genetics.apps.visualization.viewer.gui.infopanel.VariantInfoPanel;
import genetics.apps.visualization.viewer.gui.tools.search.SearchResultModel;
import genetics.apps.visualization.viewer.gui.widgets.AlignedReadsViewer;
import genetics.apps.visualization.viewer.gui.widgets.ReferenceSequenceViewer;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.annotations.AnnotationCollection;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.variants.VisualVariantFilter;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;
import genetics.lib.tools.coverage.TranscriptCoverage;
import genetics.lib.tools.variants.VariantFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's jobs on one window each, driven through its menus, dialogs and mouse events as a
 * user would (needs a display; CI runs under Xvfb). Positions: the substitution at 1-based 500 is
 * base 499 inside the viewer.
 */
public class ViewerJobsTest {

	/**
	 * One folder serves the whole class; each test makes its own subfolder inside it.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File dir;
	private ViewerFixture viewer;

	@BeforeClass
	public static void data() throws Exception {
		dir = folder.newFolder();
	}

	@Before
	public void open() throws Exception {
		// Each test gets its own files, since the viewer writes its settings and known variants.
		File own = new File(dir, "" + System.nanoTime());
		own.mkdirs();
		viewer = new ViewerFixture(own);
		viewer.open();
	}

	@After
	public void close() throws Exception {
		// viewer stays null only if the fixture's constructor threw.
		if (viewer != null)
			viewer.close();
	}

	private static void mouse(Component c, int id, int button, int x, int y, int clicks, int modifiers) throws Exception {
		// BUTTON3 events always carry BUTTON3_DOWN_MASK. Other buttons carry BUTTON1_DOWN_MASK
		// only on pressed and dragged events, since no button is down on release or click. The
		// caller's modifiers are added in every case.
		int mask = modifiers | (button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0);
		// popupTrigger is true for every BUTTON3 event, so a right press, release or click each
		// carries it.
		run(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, clicks, button == MouseEvent.BUTTON3, button)));
	}

	private static void click(Component c, int button, int x, int y, int clicks) throws Exception {
		// The three events go out in the order a real click produces them. idle then lets the
		// component's reaction finish.
		mouse(c, MouseEvent.MOUSE_PRESSED, button, x, y, clicks, 0);
		mouse(c, MouseEvent.MOUSE_RELEASED, button, x, y, clicks, 0);
		mouse(c, MouseEvent.MOUSE_CLICKED, button, x, y, clicks, 0);
		idle();
	}

	private AlignedReadsViewer reads() {
		// Returns the first showing AlignedReadsViewer. With strands separated there are two, and
		// the first one found is used.
		return find(viewer.window, AlignedReadsViewer.class, Component::isShowing);
	}

	/** x of the middle of a base in the detailed view: 2 pixels margin, then one column per base. */
	private int column(Component c, int base) {
		// The character width comes from the font size at the current zoom level. E.g. region
		// start 480, width 8 and base 499 give 2 + 19.5 * 8 = 158. The Graphics is disposed once
		// measured.
		Graphics g = c.getGraphics();
		double width = Config.getCharWidth(g, Config.getFontSize(g, viewer.controller.getZoomLevel()));
		g.dispose();
		return 2 + (int) ((base - viewer.controller.getRegionStart() + 0.5) * width);
	}

	@Test
	public void copyRegionReferenceAndRead() throws Exception {
		// The region start and length are read after the jump, so they describe what Copy
		// reference copies.
		run(() -> viewer.controller.gotoBase(499));
		int start = viewer.controller.getRegionStart();
		int length = viewer.controller.getRegionLength();
		viewer.click("File", "Copy reference");
		assertEquals(viewer.reference(start, length), clipboard());
		viewer.click("File", "Copy region");
		String region = clipboard();
		// The reference holds T at 499, while Copy region gives C there. Region copy therefore
		// carries the substitution, and the bases before it equal the reference.
		assertEquals('T', viewer.reference(499, 1).charAt(0));
		assertEquals('C', region.charAt(499 - start));
		assertEquals(viewer.reference(start, 499 - start), region.substring(0, 499 - start));

		AlignedReadsViewer reads = reads();
		// The click at y 30 is expected to land on a read covering base 499, as the assertNotNull
		// below checks.
		click(reads, MouseEvent.BUTTON1, column(reads, 499), 30, 1);
		AlignedRead read = viewer.controller.getSelectedRead();
		assertNotNull(read);
		viewer.click("File", "Copy read");
		// The copied read starts as a FASTQ record: @name, the bases, then the + line.
		assertTrue(clipboard().startsWith("@" + read.getName() + "\n" + read.getRawRead() + "\n+\n"));
	}

	@Test
	public void importAnnotation() throws Exception {
		// exonC lies on chr2, so the GFF collection holds two elements. exonB's start comes back
		// as 1100 unchanged, whereas the VCF's 500 comes back as 499.
		File gff = write(viewer.data.dir, "features.gff", "chr1\ttest\texonA\t150\t300\t.\t+\t.\tx\nchr1\ttest\texonB\t1100\t1400\t.\t+\t.\tx\nchr2\ttest\texonC\t100\t800\t.\t+\t.\tx\n");
		viewer.clickLater("File", "Import annotation");
		// Five files are imported at once. The GFF, VCF and BED become annotation collections 1 to
		// 3; the wiggle and coverage files add menu entries but no collection.
		choose(gff, viewer.data.vcf, viewer.data.bed, new File(viewer.config.getParentFile(), "tracks.wig"), new File(viewer.config.getParentFile(), "chr1.cov"));
		AnnotationCollection annotation = viewer.controller.getAnnotation();
		// Config: Regions; imported: features.gff, variants.vcf and regions.bed, each on chr1 only.
		assertEquals(4, annotation.getCollections());
		assertEquals(2, annotation.getElements(1));
		assertEquals("exonB", annotation.getElement(1, 1).getName());
		assertEquals(1100, annotation.getElement(1, 1).getStart());
		// chr1: 500, 1200, the deletion and 3300.
		assertEquals(4, annotation.getElements(2));
		assertEquals(499, annotation.getElement(2, 0).getStart());
		assertEquals("variants.vcf", annotation.getCollectionName(2));
		assertEquals(2, annotation.getElements(3));
		// Config: Regions, GC test, Var test; imported: the 3 above, GC test, Var test, Coverage.
		assertEquals(9, ((JMenu) menu(viewer.window, "View", "Annotations")).getMenuComponentCount());
		// After the imported coverage track is shown at 1199, the middle value of its region array
		// must be 20.
		run(() -> viewer.controller.gotoBase(1199));
		viewer.click("View", "Annotations", "Coverage");
		int[] coverage = viewer.controller.getBinaryGraphs().get(0).getRegion();
		assertNotNull(coverage);
		assertEquals(20, coverage[coverage.length / 2]);
	}

	@Test
	public void loadVariants() throws Exception {
		// The REF column is taken from the reference so it matches. The chr2 line is not counted,
		// as the assertion on 2 shows.
		File vcf = write(viewer.data.dir, "other.vcf", "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n" + "chr1\t300\t.\t" + viewer.reference(299, 1)
				+ "\tN\t50\tPASS\t.\nchr1\t800\t.\t" + viewer.reference(799, 1) + "\tN\t50\tPASS\t.\nchr2\t700\t.\tA\tC\t50\tPASS\t.\n");
		viewer.clickLater("File", "Load variants");
		choose(vcf);
		assertEquals(2, viewer.controller.getVariants().getCount());
		// The controller keeps 0-based positions (299), while the selector table shows them
		// 1-based (300).
		assertEquals(299, viewer.controller.getVariants().getRegion(299, 299).get(0).getPosition());
		viewer.click("Navigation", "Variant list");
		JTable table = all(window("Variant selector"), JTable.class).get(0);
		assertEquals(2, table.getRowCount());
		assertEquals(300, table.getValueAt(0, 0));
		assertEquals(800, table.getValueAt(1, 0));
		// Their genes and types, as the variants loaded at start get them.
		assertEquals("GENEA GENEB", cell(table, 0, "Genes"));
		assertEquals("Non coding", cell(table, 0, "Type"));
	}

	@Test
	public void importAnalysisSettings() throws Exception {
		viewer.clickLater("File", "Import analysis settings");
		choose(viewer.settings);
		// The import asks for confirmation first. After OK, the config holds exactly the one
		// Position filter the fixture wrote.
		press("Settings import", "OK");
		assertEquals(1, viewer.controller.getConfig().getFilters());
		assertEquals(VariantFilter.FilterType.Position, viewer.controller.getConfig().getFilter(0).getType());
	}

	@Test
	public void configuration() throws Exception {
		viewer.click("File", "Configuration");
		Window dialog = window("Configuration");
		List<JTextField> fields = all(dialog, JTextField.class);
		// Filters page: maximum quality, then minimum quality.
		run(() -> fields.get(1).setText("35"));
		// Save applies the dialog to the controller's filters. The minimum quality filter is then
		// found by name rather than by index.
		run(() -> button(dialog, "Save").doClick());
		String option = null;
		for (int i = 0; i < viewer.controller.getFilters().getFiltersCount(); i++)
			if (viewer.controller.getFilters().getFilter(i).getName().equals("Minimum quality filter"))
				option = viewer.controller.getFilters().getFilter(i).getConfigOption();
		assertEquals("35", option);
	}

	@Test
	public void variantList() throws Exception {
		viewer.click("Navigation", "Variant list");
		Window list = window("Variant selector");
		JTable table = all(list, JTable.class).get(0);
		// GENEA's variants: 500 and 1200.
		assertEquals(2, table.getRowCount());
		assertEquals(1200, table.getValueAt(1, 0));

		// Goto (Enter) and mark (key 4, likely pathogenic) on the second row.
		run(() -> table.setRowSelectionInterval(1, 1));
		// Both actions come from the table's action map and run directly with a null event, not
		// through key presses.
		run(() -> table.getActionMap().get("select").actionPerformed(null));
		assertEquals(1199, viewer.controller.getSelectedBase());
		run(() -> table.getActionMap().get("mark_Likely pathogenic").actionPerformed(null));
		assertEquals(1, viewer.controller.getVariantCache().getAll().size());
		assertEquals(1199, viewer.controller.getVariantCache().getAll().get(0).getPosition());

		// Copy from the row popup.
		click(table, MouseEvent.BUTTON3, 10, table.getRowHeight() + 2, 1);
		JPopupMenu popup = popups().get(0);
		run(() -> item(popup, "Copy").doClick());
		// The copied row is tab-separated: position, change, then the other columns.
		assertTrue(clipboard().startsWith("1200\tG>A\t"));

		// Filter: position bigger than 1000.
		VisualVariantFilter filter = all(list, VisualVariantFilter.class).get(0);
		// select sets the text in every combo box of the filter panel that offers it, so the right
		// box need not be known.
		select(filter, "Position");
		select(filter, "bigger than");
		// Only showing fields get the value, so hidden fields of other filter types stay
		// untouched.
		for (JTextField field : all(filter, JTextField.class))
			if (field.isShowing())
				run(() -> field.setText("1000"));
		// The filter applies typed text after 300 ms.
		Thread.sleep(500);
		// Runs idle after a 500 ms sleep, longer than the 300 ms delay, so the table has been
		// refreshed before the count is checked.
		idle();
		assertEquals(1, table.getRowCount());
		assertEquals(1200, table.getValueAt(0, 0));
	}

	/** Selects the item with the text in every combo box that has it. */
	private static void select(Container root, String text) throws Exception {
		// Items are compared by toString. Every combo that offers the text gets it selected, and
		// the index is copied to a final variable for the lambda.
		for (JComboBox<?> combo : all(root, JComboBox.class))
			for (int i = 0; i < combo.getItemCount(); i++) {
				final int index = i;
				if (text.equals(combo.getItemAt(i).toString()))
					run(() -> combo.setSelectedIndex(index));
			}
	}

	@Test
	public void selectGene() throws Exception {
		viewer.click("Navigation", "Select gene");
		@SuppressWarnings("unchecked")
		JList<Gene> list = all(window("Gene selector"), JList.class).get(0);
		assertEquals("GENEB", list.getModel().getElementAt(1).getName());
		run(() -> list.setSelectedIndex(1));
		java.awt.Rectangle cell = list.getCellBounds(1, 1);
		// The double click lands 5 and 3 pixels inside row 1's bounds. The selection is set first,
		// so the click acts on that row.
		click(list, MouseEvent.BUTTON1, cell.x + 5, cell.y + 3, 2);
		idle();
		assertEquals("GENEB", viewer.controller.getSelectedGene().getName());
		assertTrue(viewer.controller.getRegionStart() >= 2000);
		// The reverse gene is shown reversed, and the list writes the shown gene in bold.
		assertTrue(viewer.controller.isReverse());
		// The renderer is asked directly for each row's component, unselected and unfocused, so
		// only the shown-gene state can set the font.
		Font geneB = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(1), 1, false, false).getFont();
		assertTrue(geneB.isBold());
		Font geneA = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(0), 0, false, false).getFont();
		assertFalse(geneA.isBold());
	}

	@Test
	public void visibleTranscripts() throws Exception {
		Gene gene = viewer.controller.getSelectedGene();
		// The config's gene starts selected with two visible transcripts. Unticking the second box
		// and pressing Ok hides transcript 1.
		assertEquals(2, gene.getVisibleTranscripts());
		viewer.click("Navigation", "Select visible transcripts");
		Window dialog = window("Transcript selector");
		JCheckBox second = all(dialog, JCheckBox.class).get(1);
		run(second::doClick);
		run(() -> button(dialog, "Ok").doClick());
		assertFalse(gene.getTranscript(1).isVisible());
		assertEquals(1, gene.getVisibleTranscripts());
	}

	@Test
	public void transcriptCoverageReport() throws Exception {
		viewer.click("Navigation", "Transcript coverage");
		Window dialog = window("Transcript coverage");
		boolean average = false;
		List<JLabel> labels = all(dialog, JLabel.class);
		// Scans label pairs: a label starting with "Average coverage" must be directly followed by
		// one reading 20. The bound i + 1 < size keeps each pair inside the list.
		for (int i = 0; i + 1 < labels.size(); i++)
			average |= labels.get(i).getText().startsWith("Average coverage") && labels.get(i + 1).getText().equals("20");
		assertTrue(average);

		File report = new File(viewer.config.getParentFile(), "coverage.html");
		clickLater(button(dialog, "Report"));
		choose(report);
		// The report goes through the file chooser, and No answers the visualization question
		// before the HTML is read.
		press("Report visualization", "No");
		String html = read(report);
		assertTrue(html.contains("<b>Gene : </b>GENEA"));
		assertTrue(html.contains("<b>Average coverage : </b>20"));
	}

	@Test
	public void transcriptCoverageWithoutExons() throws Exception {
		// A Transcript built from the gene alone. calculate must give 0 medium coverage and leave
		// the sequence's loaded region where it was.
		TranscriptCoverage coverage = new TranscriptCoverage(viewer.controller.getSequence(), new Transcript(viewer.controller.getSelectedGene()));
		int start = viewer.controller.getSequence().getRegionStart();
		run(() -> coverage.calculate(0));
		assertEquals(0, coverage.getMediumCoverage());
		assertEquals(start, viewer.controller.getSequence().getRegionStart());
	}

	@Test
	public void jumpToLocation() throws Exception {
		viewer.click("Navigation", "Jump to location");
		Window dialog = window("Jump dialog");
		JTextField position = all(dialog, JTextField.class).get(0);
		// g. positions are 1-based, so g.1200 selects base 1199.
		run(() -> position.setText("g.1200"));
		run(() -> button(dialog, "Jump").doClick());
		assertEquals(1199, viewer.controller.getSelectedBase());
		// A c. position needs a coding transcript; the UCSC table gives none, so Jump stays off.
		run(() -> position.setText("c.10"));
		assertFalse(button(dialog, "Jump").isEnabled());
	}

	@Test
	public void searchDNA() throws Exception {
		viewer.click("Navigation", "Search DNA");
		Window dialog = window("DNA Search tool");
		// Takes 12 reference bases from 0-based 1203; the search must find exactly that one place.
		String code = viewer.reference(1203, 12);
		run(() -> all(dialog, JTextField.class).get(0).setText(code));
		run(() -> button(dialog, "Search").doClick());
		idle();
		JTable table = all(dialog, JTable.class).get(0);
		assertEquals(1, table.getRowCount());
		// Shown 1-based; a double click jumps to it.
		assertEquals(1204, table.getValueAt(0, 0));
		assertEquals("+", table.getValueAt(0, 2));
		// The model keeps 0-based 1203. The double click at (5, 3) lands in row 0 and selects that
		// base.
		assertEquals(1203, ((SearchResultModel) table.getModel()).getPosition(0));
		click(table, MouseEvent.BUTTON1, 5, 3, 2);
		assertEquals(1203, viewer.controller.getSelectedBase());
	}

	@Test
	public void graphAndAnnotationToggles() throws Exception {
		CoverageGraph coverage = all(viewer.window, CoverageGraph.class).get(0);
		assertFalse(coverage.isVisible());
		// Hidden, it leaves the precalculated coverage it shares with the shown bases graph on: a
		// new region loads anew.
		int[] before = viewer.controller.getCoverage().getRegion();
		run(() -> viewer.controller.gotoBase(1499));
		// assertNotSame compares identity: after the jump to 1499 the coverage region must be a
		// different array object.
		assertNotSame(before, viewer.controller.getCoverage().getRegion());
		// The Graphs menu's last "Coverage" is this graph (the first is the bases graph).
		viewer.click("View", "Graphs", "Coverage");
		assertTrue(coverage.isVisible());
		// Showing the graph also records it in the config under "Coverage".
		assertTrue(viewer.controller.getConfig().isGraphVisible("Coverage", false));

		// The config's wiggle tracks start hidden; the Annotations menu shows one.
		assertEquals(0, visible(all(viewer.window, WiggleGraph.class)));
		viewer.click("View", "Annotations", "GC test");
		assertEquals(1, visible(all(viewer.window, WiggleGraph.class)));
	}

	private static int visible(List<? extends Component> components) {
		// Counts isVisible rather than isShowing, so a component inside a hidden parent still
		// counts.
		int count = 0;
		for (Component c : components)
			count += c.isVisible() ? 1 : 0;
		return count;
	}

	@Test
	public void sequenceViewerModes() throws Exception {
		// Separation is off at start. Turning it on shows two AlignedReadsViewer panels, and
		// Compact mode turns it off again.
		assertFalse(viewer.controller.getConfig().isForwardBackwardSeparated());
		viewer.click("View", "Sequence Viewer", "Forward/Backward separation");
		assertEquals(2, visible(all(viewer.window, AlignedReadsViewer.class)));
		assertTrue(viewer.controller.getConfig().isForwardBackwardSeparated());
		viewer.click("View", "Sequence Viewer", "Compact mode");
		assertFalse(viewer.controller.getConfig().isForwardBackwardSeparated());
	}

	@Test
	public void readFilters() throws Exception {
		// TestData's reads all lie forward: every third one is turned to the reverse strand.
		viewer.close();
		// The viewer is closed first so its BAM can be rewritten. Every record is read into memory
		// before the writer opens the same file.
		List<SAMRecord> reads = new ArrayList<>();
		try (SamReader reader = SamReaderFactory.makeDefault().open(viewer.data.bam)) {
			for (SAMRecord read : reader) {
				// Indices 0, 3, 6 and so on become reverse, one read in three.
				read.setReadNegativeStrandFlag(reads.size() % 3 == 0);
				reads.add(read);
			}
			// Presorted is true because the records keep their order, and setCreateIndex writes a
			// fresh index with the BAM.
			SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(reader.getFileHeader(), true, viewer.data.bam);
			reads.forEach(writer::addAlignment);
			writer.close();
		}
		// Reopening loads the rewritten BAM; 20 reads cover the checked base.
		viewer.open();
		run(() -> viewer.controller.gotoBase(499));
		assertEquals(20, viewer.controller.getSequence().getRegionQuality().get(10).getCoverage(0));
		// Of the 20 reads over the base, 14 forward and 6 reverse.
		viewer.click("View", "Sequence filter", "Remove reverse sequences");
		assertEquals(14, viewer.controller.getSequence().getRegionQuality().get(10).getCoverage(0));
		// The second click turns the reverse filter off before the forward one is tried, so each
		// count reflects one filter.
		viewer.click("View", "Sequence filter", "Remove reverse sequences");
		viewer.click("View", "Sequence filter", "Remove forward sequences");
		assertEquals(6, viewer.controller.getSequence().getRegionQuality().get(10).getCoverage(0));
		// All of TestData's reads are single ones.
		viewer.click("View", "Sequence filter", "Filter unpaired reads");
		// With unpaired reads removed, every position's coverage is 0.
		for (Quality quality : viewer.controller.getSequence().getRegionQuality())
			assertEquals(0, quality.getCoverage(0));
		// The filters the config knows keep their places: quality, quality, unpaired, paired.
		assertEquals("Filter unpaired reads", viewer.controller.getFilters().getFilter(2).getName());
	}

	@Test
	public void reverseView() throws Exception {
		run(() -> viewer.controller.gotoBase(499));
		viewer.click("View", "Reverse view");
		assertTrue(viewer.controller.isReverse());
		assertTrue(viewer.window.getTitle().contains("-"));
		viewer.click("File", "Copy reference");
		// In reverse view the copy is the reverse complement of the region's reference.
		assertEquals(Utils.reverseComplement(viewer.reference(viewer.controller.getRegionStart(), viewer.controller.getRegionLength())), clipboard());
	}

	@Test
	public void about() throws Exception {
		viewer.click("Help", "About");
		// The About window's title must contain the running version string.
		assertTrue(title(window("About")).contains(Config.getVersionString()));
	}

	@Test
	public void readsPanel() throws Exception {
		run(() -> viewer.controller.gotoBase(499));
		AlignedReadsViewer reads = reads();
		// Select: a click on a read selects it and the base under the mouse.
		click(reads, MouseEvent.BUTTON1, column(reads, 520), 30, 1);
		assertNotNull(viewer.controller.getSelectedRead());
		assertEquals(520, viewer.controller.getSelectedBase());
		// Drag: 10 columns to the left moves the region 10 bases to the right.
		int start = viewer.controller.getRegionStart();
		int x = column(reads, 520);
		// width is ten base columns in pixels, so dragging left by it moves the region start by
		// 10.
		int width = column(reads, 530) - x;
		// Pressed, dragged and released are sent one by one instead of through click. The drag
		// carries zero clicks, and mouse gives it BUTTON1_DOWN_MASK.
		mouse(reads, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, x, 30, 1, 0);
		mouse(reads, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, x - width, 30, 0, 0);
		mouse(reads, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, x - width, 30, 1, 0);
		idle();
		assertEquals(start + 10, viewer.controller.getRegionStart());
		// Zoom: Ctrl and the wheel.
		int zoom = viewer.controller.getZoomLevel();
		// Ctrl is held, with wheel rotation 1 and a unit scroll amount of 3 at (50, 30); the zoom
		// level must rise.
		run(() -> reads.dispatchEvent(new MouseWheelEvent(reads, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, 50, 30, 0,
				false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 3)));
		idle();
		assertTrue(viewer.controller.getZoomLevel() > zoom);
	}

	@Test
	public void variantPopup() throws Exception {
		run(() -> viewer.controller.gotoBase(499));
		AlignedReadsViewer reads = reads();
		// A right click over the substituted base opens a popup that lists the variant as
		// chr1:g.500T>C. Marking from its submenu stores position 499.
		click(reads, MouseEvent.BUTTON3, column(reads, 499), 30, 1);
		JPopupMenu popup = popups().get(0);
		assertNotNull(item(popup, "chr1:g.500T>C"));
		JMenu mark = (JMenu) item(popup, "Mark variant");
		run(item(mark.getPopupMenu(), "Likely pathogenic")::doClick);
		assertEquals(1, viewer.controller.getVariantCache().getAll().size());
		assertEquals(499, viewer.controller.getVariantCache().getAll().get(0).getPosition());
	}

	@Test
	public void geneTrack() throws Exception {
		GeneViewer genes = all(viewer.window, GeneViewer.class).get(0);
		// A mouse move precedes the right click on the gene track at (50, 5).
		mouse(genes, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 50, 5, 0, 0);
		click(genes, MouseEvent.BUTTON3, 50, 5, 1);
		// The track listens to its mouse once, so one click builds one menu.
		assertEquals(1, Arrays.stream(genes.getMouseListeners()).filter(listener -> listener == genes).count());
		List<JPopupMenu> menus = popups();
		assertEquals(1, menus.size());
		run(() -> item(menus.get(0), "Jump to exon").doClick());
		Window dialog = window("Jump to exon");
		// Exon 3 of GENEA starts at 1100 in the gene table, the base the jump must select.
		run(() -> all(dialog, JSpinner.class).get(0).setValue(3));
		run(() -> button(dialog, "Jump").doClick());
		assertEquals(1100, viewer.controller.getSelectedBase());
	}

	@Test
	public void graphPopups() throws Exception {
		// The BED track's element popup: name and length of the clicked region.
		viewer.click("View", "Annotations", "Regions");
		run(() -> viewer.controller.gotoBase(499));
		BedGraph bed = all(viewer.window, BedGraph.class).get(0);
		// Right-clicks the middle of the BED track at y 8. Any showing label on any window that
		// reads exactly "Length: 900" passes.
		click(bed, MouseEvent.BUTTON3, bed.getWidth() / 2, 8, 1);
		boolean shown = false;
		for (Window w : Window.getWindows())
			for (JLabel label : all(w, JLabel.class))
				shown |= label.isShowing() && label.getText().equals("Length: 900");
		assertTrue(shown);

		// The GC graph's window size, through its popup and number dialog; the dialog opens on
		// the graph's current size.
		viewer.click("View", "Graphs", "Ref GC content");
		GCContentGraph gc = all(viewer.window, GCContentGraph.class).get(0);
		click(gc, MouseEvent.BUTTON3, 20, 20, 1);
		run(() -> item(popups().get(0), "Set window").doClick());
		Window dialog = window("Set window");
		run(() -> all(dialog, JSpinner.class).get(0).setValue(21));
		run(() -> button(dialog, "Ok").doClick());
		// The popup is opened again after Ok, so the second dialog's spinner must show the stored
		// 21.
		click(gc, MouseEvent.BUTTON3, 20, 20, 1);
		run(() -> item(popups().get(0), "Set window").doClick());
		assertEquals(21, ((Number) all(window("Set window"), JSpinner.class).get(0).getValue()).intValue());
	}

	@Test
	public void infoPanels() throws Exception {
		run(() -> viewer.controller.gotoBase(490));
		// A click on the reference line selects the base; the read panels stay hidden.
		ReferenceSequenceViewer reference = all(viewer.window, ReferenceSequenceViewer.class).get(0);
		// The click on the reference line selects 499, and BaseInfo shows it 1-based as |500|
		// among its texts.
		click(reference, MouseEvent.BUTTON1, column(reference, 499), 5, 1);
		assertEquals(499, viewer.controller.getSelectedBase());
		assertTrue(texts(all(viewer.window, BaseInfo.class).get(0)).contains("|500|"));
		assertTrue(texts(all(viewer.window, VariantInfoPanel.class).get(0)).contains("T>C"));
		// A click on a read shows that read's base.
		AlignedReadsViewer reads = reads();
		// A read click at the same column puts that read's base, C, into ReadBaseInfo.
		click(reads, MouseEvent.BUTTON1, column(reads, 499), 30, 1);
		assertNotNull(viewer.controller.getSelectedRead());
		assertTrue(texts(all(viewer.window, ReadBaseInfo.class).get(0)).contains("|C|"));
	}

	private static String texts(JComponent panel) {
		// Labels come first, then text components, each followed by '|'. A check like "|500|"
		// therefore matches a whole text that is not the first one.
		StringBuilder text = new StringBuilder();
		for (JLabel label : all(panel, JLabel.class))
			text.append(label.getText()).append('|');
		for (JTextComponent label : all(panel, JTextComponent.class))
			text.append(label.getText()).append('|');
		return text.toString();
	}
}
