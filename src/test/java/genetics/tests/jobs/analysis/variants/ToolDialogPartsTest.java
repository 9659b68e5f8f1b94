/*
 * Drives the framework's tool dialogs the way a user would, using the static helpers that find
 * components, click them and wait on them. Each test builds a fresh Session in a temporary folder
 * and opens its window, then opens a dialog and reads back what it shows. The @After hook closes
 * the session. The helpers tab, rows and shownLabels select tabs and turn table and label contents
 * into strings, so assertions can compare them as lists. Every test must finish within 120
 * seconds.
 */
package genetics.tests.jobs.analysis.variants;

import static genetics.tests.jobs.framework.Framework.after;
import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.answer;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.press;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.shownButton;
import static genetics.tests.jobs.framework.Framework.table;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.importer.raw.ImportStart;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.graphs.stats.Plot2D;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Parts of the framework's tool dialogs that nothing placed before, run from the
 * window on TestData as a user would.
 */
public class ToolDialogPartsTest {
	/**
	 * A new folder for each test, holding the session and the BAM copies made by Session.bam.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Waits on GUI state poll until their condition holds, so a test that never gets there would
	 * otherwise hang.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	/**
	 * Assigned first in each test, so stop can close whatever session was created.
	 */
	private Session s;

	@After
	public void stop() throws Exception {
		// The field stays null when the Session constructor throws, and then there is nothing to
		// close.
		if (s != null)
			s.close();
	}

	/**
	 * Finds the first tabbed pane that has a tab with this title and selects that tab through run.
	 * The pane is returned so callers can read its selected component.
	 */
	private static JTabbedPane tab(Container root, String title) throws Exception {
		JTabbedPane tabs = find(root, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
		run(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
		return tabs;
	}

	/** The explorer's alignment popup > Statistics, tab "Alignment statistics", Analyze. */
	@Test
	public void alignmentStatisticsTab() throws Exception {
		s = new Session(folder.getRoot(), false);
		// The regions must exist before Analyze runs, because the "On RoI" column is counted
		// against them.
		s.controller.getRegionsOfInterest().addBED(s.data.bed);
		// chr1's reads are paired with a mate on chr1, chr2's with a mate on chr1: only chr1's count as paired
		List<ReferenceAlignment> contigs = s.importBam("Ann", SequencingType.DNA, s.bam("paired", r -> {
			// Every read becomes paired with its mate on reference index 0, which is chr1.
			r.setReadPairedFlag(true);
			r.setMateReferenceIndex(0);
			if (r.getAlignmentStart() == 2701)
				r.setAlignmentStart(2700);
			return r;
		}));
		// Index 0 is chr1, so the popup and the dialog title refer to chr1's raw alignment.
		RawDataAlignment raw = contigs.get(0).getRawAlignment();
		s.window();
		clickLater(button(s.popup(raw), "Statistics"));
		Window statistics = dialog("Ann " + raw.getName() + " Alignment statistics");
		Container pane = (Container) tab(statistics, "Alignment statistics").getSelectedComponent();
		JTable table = table(statistics);
		// Analyze is clicked only after the tab is selected, so the button is showing.
		click(shownButton(pane, "Analyze"));
		// reads every 5 bases, 100 long: 780 on chr1 (sample 3995 long), 481 on chr2; on the BED's regions
		// (chr1 400-1300 and 2500-2700, not the gap between them; chr2 600-1600) 200 + 60 and 220: the 60
		// include the read moved from 2701 to 2700, which starts on the second region's last base
		waitFor("the counts", () -> shownLabels(statistics).contains("780, 61.86%"));
		// Columns are contig, reads, reads on RoI and paired reads. For chr1 that is 780 reads,
		// 260 of them on the regions (200 + 60), all paired. For chr2 it is 481 reads and 220 on
		// the region, and none count as paired because their mates are on chr1.
		assertEquals(Arrays.asList("1 780 260 780", "2 481 220 0"), rows(table));
		// The totals work out to 780 + 481 = 1261 reads and 260 + 220 = 480 on RoI, which is
		// 480/1261 = 38.07%. Paired reads are 780/1261 = 61.86%.
		assertEquals(Arrays.asList("Total reads: ", "1261", "On RoI: ", "480, 38.07%", "Paired: ", "780, 61.86%"), shownLabels(statistics));

		// without regions of interest every read is on one
		s.controller.getRegionsOfInterest().deleteRegion(0);
		click(shownButton(pane, "Analyze"));
		// The on-RoI column now equals the read counts: 780 and 481.
		waitFor("the new counts", () -> rows(table).equals(Arrays.asList("1 780 780 780", "2 481 481 0")));
	}

	/** The variant list's Tools > Statistics, tab "B-allele frequency", on a sample heterozygous at chr1 1200. */
	@Test
	public void bAlleleFrequencyTab() throws Exception {
		s = new Session(folder.getRoot(), false);
		// every other read over 1200 carries the reference base there: frequency 0.5, the other calls 1
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.bam("heterozygous", r -> {
			// This is the offset of position 1200 inside the read, since both positions are
			// 1-based. A read starting at 1150 gives 50, and the range check then skips reads that
			// do not cover 1200.
			int at = 1200 - r.getAlignmentStart();
			if (r.getContig().equals("chr1") && at >= 0 && at < r.getReadLength() && r.getReadName().endsWith("0")) {
				char[] bases = r.getReadString().toCharArray();
				// The reference string is 0-based, so charAt(1199) is the base at position 1200.
				bases[at] = s.data.reference[0].charAt(1199);
				r.setReadString(new String(bases));
			}
			return r;
		})).get(0);
		s.window();
		s.scan(chr1);
		press(s.window, "List");
		answer(JOptionPane.OK_OPTION);
		clickLater(menu(dialog("Variants 4"), "Tools", "Statistics"));
		Window statistics = dialog("Variant statistics");
		tab(statistics, "B-allele frequency");
		// The B-allele frequency tab must hold exactly one plot.
		List<Plot2D> plots = all(statistics, Plot2D.class);
		assertEquals(1, plots.size());
		// the dots (blue at full coverage) at two heights: frequency 1, and 0.5 halfway down to the axis
		Plot2D plot = plots.get(0);
		// The plot is sized and painted into an off-screen 300x200 image through run, so pixel
		// colours can be checked.
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		run(() -> {
			plot.setSize(300, 200);
			plot.paint(image.getGraphics());
		});
		// The set collects the y of every row that holds a pure blue pixel, sorted and without
		// repeats.
		TreeSet<Integer> rows = new TreeSet<>();
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 300; x++)
				if ((image.getRGB(x, y) & 0xffffff) == 0x0000ff)
					rows.add(y);
		// each dot's solid middle spans 3 rows
		int top = rows.first() + 1, half = rows.last() - 1, axis = 200 - plot.getVerticalMargin();
		// Two dots of 3 rows each give 6 rows. Any other count means extra or overlapping dots.
		assertEquals(rows.toString(), 6, rows.size());
		// Frequency 1 must sit twice as far above the axis as 0.5, within one pixel. For example,
		// with the axis at 180 and top at 20, half must be near 100.
		assertEquals(axis - top, 2 * (axis - half), 1);
	}

	/** File > Import raw data with "Advanced quality control" off: read counts and lengths, no report. */
	@Test
	public void importWithoutAdvancedQC() throws Exception {
		s = new Session(folder.getRoot(), false);
		s.window();
		click(menu(s.window, "File", "Import raw data"));
		Window wizard = dialog("Raw data import");
		// The wizard's first page is the one ImportStart component it contains.
		ImportStart start = find(wizard, ImportStart.class, x -> true);
		run(() -> {
			// The first text field takes the path of TestData's single-end reads file. The
			// checkbox is the component that follows the "Advanced quality control" label.
			all(start, JTextField.class).get(0).setText(s.data.single.getPath());
			((JCheckBox) after(start, "Advanced quality control")).setSelected(false);
		});
		click(button(wizard, "Next"));
		// Next is disabled while quality control runs, so its becoming enabled again marks the
		// end.
		waitFor("quality control", () -> button(wizard, "Next").isEnabled());
		List<String> labels = shownLabels(wizard);
		// The count is formatted with the default locale's NumberFormat to match the label, for
		// example "1,261" in an English locale.
		assertTrue(labels.toString(), labels.containsAll(Arrays.asList("Total sequences: " + NumberFormat.getInstance().format(1261), "Max length: 100")));
		assertFalse(button(wizard, "Report").isShowing());
		// The only showing tabbed pane holds the graphs, and without advanced QC it has just the
		// Lengths tab.
		JTabbedPane graphs = find(wizard, JTabbedPane.class, t -> t.isShowing());
		assertEquals(1, graphs.getTabCount());
		assertEquals("Lengths", graphs.getTitleAt(0));
	}

	/** The rows in chromosome order (the dialog keeps the explorer's selection order). */
	private static List<String> rows(JTable table) {
		// The TreeSet sorts the joined strings, so "1 ..." comes before "2 ..." whatever the
		// dialog's order is. Identical rows would collapse into one.
		TreeSet<String> rows = new TreeSet<>();
		for (int row = 0; row < table.getRowCount(); row++)
			rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1) + " " + table.getValueAt(row, 2) + " " + table.getValueAt(row, 3));
		return new ArrayList<>(rows);
	}

	/**
	 * Only labels that are showing are kept, so text on unselected tabs or hidden panels does not
	 * count. The order is the one in which all returns them.
	 */
	private static List<String> shownLabels(Container root) {
		List<String> labels = new ArrayList<>();
		for (JLabel label : all(root, JLabel.class))
			if (label.isShowing())
				labels.add(label.getText());
		return labels;
	}
}
