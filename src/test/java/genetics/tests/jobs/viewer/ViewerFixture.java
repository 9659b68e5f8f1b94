/*
 * Writes a full set of viewer input files into one folder and opens a viewer window on them. open
 * must follow the constructor, and close ends the session. The constructor derives a coverage file
 * from TestData's BAM and writes analysis settings holding one position filter. It also writes a
 * config whose sources point at these files. The static helpers wrap Framework's Swing calls, and
 * most end with idle so the next check sees the result; closedProxy and restoreProxy are used as a
 * pair.
 */
package genetics.tests.jobs.viewer;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.closedPort;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.title;
import static genetics.tests.jobs.framework.Framework.waitFor;

import genetics.apps.framework.data.internal.settings.xml.AnalysisSettingsXMLWriter;
import genetics.apps.gnaty.coverage.CoverageCalculator;
import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.gui.ViewerWindow;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.variants.VariantFilter;
import genetics.tests.jobs.TestData;
import genetics.tests.jobs.framework.Framework;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The viewer's job data and Swing helpers: TestData's reference, BAM and VCF with a UCSC gene table
 * (GENEA with two transcripts, reverse GENEB), two wiggle tracks, a binary coverage file, analysis
 * settings and a config naming all of them with a project in meta. Not a test itself.
 */
final class ViewerFixture {

	final TestData data;
	final File config, settings, knownVariants, project;
	/**
	 * Both stay null until open; close checks controller for null.
	 */
	ViewerController controller;
	ViewerWindow window;

	ViewerFixture(File dir) throws Exception {
		data = new TestData(dir);
		// Each gene row is tab-separated: name, chromosome, strand, transcript start and end,
		// coding start and end, exon count, then comma-ended exon starts and ends. GENEA's four
		// exons start at 100, 400, 1100 and 1700. GENEC lies on chr2, while the config reads genes
		// for chr1 only.
		File genes = write(dir, "knownGene.txt", "GENEA\tchr1\t+\t100\t1900\t150\t1850\t4\t100,400,1100,1700,\t300,700,1400,1900,\n"
				+ "GENEA2\tchr1\t+\t100\t1900\t150\t1850\t3\t100,1100,1700,\t300,1400,1900,\n"
				+ "GENEB\tchr1\t-\t2000\t3900\t2050\t3850\t4\t2000,2500,3200,3700,\t2300,2800,3500,3900,\n"
				+ "GENEC\tchr2\t+\t100\t2000\t150\t1950\t2\t100,1400,\t800,2000,\n");
		// The first track uses fixed 50-base steps starting at base 1.
		StringBuilder wig = new StringBuilder("track type=wiggle_0 name=\"GC test\" viewLimits=0:100\nfixedStep chrom=chr1 start=1 step=50 span=50\n");
		// 80 steps of 50 bases cover bases 1 to 4000. The values are i * 37 mod 100, e.g. 0, 37,
		// 74, 11, so they stay inside viewLimits 0 to 100.
		for (int i = 0; i < 80; i++)
			wig.append(i * 37 % 100).append('\n');
		// The second track holds two 10-base values, at 500 and 1200, the places of the two
		// substitutions the tests look at.
		wig.append("track type=wiggle_0 name=\"Var test\"\nvariableStep chrom=chr1 span=10\n500\t5\n1200\t12\n");
		File wiggle = write(dir, "tracks.wig", wig.toString());
		File coverage = new File(dir, "chr1.cov");
		// Coverage of chr1 from 0 to 4000, computed from TestData's BAM into chr1.cov, which the
		// config names as its custom coverage source.
		new CoverageCalculator(data.bam.getPath(), "chr1", coverage.getPath(), new Human().getChromosome("chr1", 1), 0, 4000, "").runJob();

		// A single position filter. settings.xml is not named in the config; it is only imported
		// by a test.
		VariantFilter filter = new VariantFilter(null, null);
		filter.setType(VariantFilter.FilterType.Position);
		filter.setComparison(VariantFilter.Equality.getNumerical(1));
		filter.setValue("1000");
		settings = new File(dir, "settings.xml");
		AnalysisSettingsXMLWriter writer = new AnalysisSettingsXMLWriter(settings);
		writer.setFilters(Arrays.asList(filter));
		writer.close();

		project = new File(dir, "project/project.ngs");
		// The project and known-variants folders are made here because the viewer writes into
		// them; the files themselves are left for the viewer to create.
		project.getParentFile().mkdirs();
		knownVariants = new File(dir, "known/knownVariants.xml");
		knownVariants.getParentFile().mkdirs();
		// Every source element points at a file written above, most of them limited to chr1. The
		// meta block carries the patient, project and alignment fields that the report dialogs
		// read back. viewerConfig.xml is named but not written here.
		config = write(dir, "config.xml", "<config>\n"
				+ "<meta type=\"config\"><species>0</species><chromosome>1</chromosome><offset>0</offset><version>hg19</version>"
				+ "<gene>GENEA</gene><patientId>P1</patientId><patientName>Doe</patientName><patientName2>Jane</patientName2>"
				+ "<gender>Female</gender><internalId>I1</internalId><name>Tester</name><email>t@example.org</email>"
				+ "<institute>Lab</institute><alignmentId>A1</alignmentId><project>" + project + "</project>"
				+ "<projectName>Proj</projectName><datatype>0</datatype></meta>\n"
				+ "<viewerConfig type=\"XML\"><source>" + new File(dir, "viewerConfig.xml") + "</source></viewerConfig>\n"
				+ "<reference type=\"localFasta\"><source>" + data.fasta + "</source><contig>chr1</contig></reference>\n"
				+ "<sequence type=\"localBam\"><bamSource>" + data.bam + "</bamSource><chromosome>chr1</chromosome></sequence>\n"
				+ "<variants type=\"vcf\"><source>" + data.vcf + "</source><chromosome>chr1</chromosome></variants>\n"
				+ "<genes type=\"ucsc\"><chromosome>chr1</chromosome><source>" + genes + "</source></genes>\n"
				+ "<annotation type=\"collection\"><source>" + data.bed + "</source><chromosome>chr1</chromosome><name>Regions</name></annotation>\n"
				+ "<wiggles type=\"wigfile\"><chromosome>chr1</chromosome><source>" + wiggle + "</source></wiggles>\n"
				+ "<coverage type=\"custom\"><source>" + coverage + "</source></coverage>\n"
				+ "<localVars type=\"custom\"><source>" + knownVariants + "</source></localVars>\n"
				+ "</config>\n");
	}

	static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		// Overwrites any existing file of that name, writing the text as UTF-8.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Loads the config and opens the viewer window on it, as Main does once its sources are read. */
	void open() throws Exception {
		// The controller reads the config and all its sources before any window exists; only the
		// window is built through run.
		controller = new ViewerController(new ConfigReader(config.getPath()));
		run(() -> window = new ViewerWindow(controller, true));
		idle();
	}

	/** Closes every window this test opened and the controller's sources. */
	void close() throws Exception {
		run(() -> {
			// Every window of this JVM is disposed, including dialogs a failed test left open, so
			// the next test starts with none.
			for (Window w : Window.getWindows())
				w.dispose();
		});
		// Guarded because open may have failed before the controller was made.
		if (controller != null)
			controller.closeApplication();
	}

	/** The reference of chr1 from 0-based start, for the given length. */
	String reference(int start, int length) {
		// Positions are 0-based, so reference(499, 1) is the base shown as 500. data.reference[0]
		// holds chr1.
		return data.reference[0].substring(start, start + length);
	}

	// Swing helpers beside Framework's, called from the test thread.

	/** Lets queued events and short background steps finish. */
	static void idle() throws Exception {
		// An empty task goes through run before and after a 150 ms pause. The pause gives short
		// background steps time to finish, and the second run lets the events they queued be
		// handled.
		run(() -> {
		});
		Thread.sleep(150);
		run(() -> {
		});
	}

	/** Clicks the menu item at the path (e.g. "View", "Graphs", "Strands") whose action returns, e.g. opens a modeless dialog. */
	void click(String... path) throws Exception {
		// For menu items whose action returns. idle lets the opened window appear before the
		// caller looks for it.
		Framework.click(menu(window, path));
		idle();
	}

	/** Clicks a menu item whose action waits for a modal dialog (file chooser, message). */
	void clickLater(String... path) {
		// Returns without idle: the action stays busy with its modal dialog until choose or press
		// answers it.
		Framework.clickLater(menu(window, path));
	}

	/** Waits for a showing window whose title contains the text (Framework.dialog: starts with it). */
	static Window window(String title) throws Exception {
		AtomicReference<Window> found = new AtomicReference<>();
		// Each poll scans all windows. If several showing windows match, the one found last is
		// kept. The idle after the wait lets the window finish appearing.
		waitFor("window " + title, () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && title(w).contains(title))
					found.set(w);
			return found.get() != null;
		});
		idle();
		return found.get();
	}

	/** Clicks the button of a dialog that may be modal, without waiting for what it starts. */
	static void press(String windowTitle, String buttonText) throws Exception {
		// Waits for the window first, then clicks without waiting, since the button may open a
		// further modal dialog.
		Framework.clickLater(button(window(windowTitle), buttonText));
		idle();
	}

	/** Picks the files in the next file chooser, approves and lets the viewer take them. */
	static void choose(File... files) throws Exception {
		Framework.choose(files);
		idle();
	}

	/** The showing popup menus of all windows. */
	static List<JPopupMenu> popups() {
		List<JPopupMenu> found = new ArrayList<>();
		// Popups are searched in every window, since a popup may live in a window of its own. Only
		// showing ones count, so a hidden menu left by an earlier click is skipped.
		for (Window w : Window.getWindows())
			for (JPopupMenu menu : all(w, JPopupMenu.class))
				if (menu.isShowing())
					found.add(menu);
		return found;
	}

	static JMenuItem item(JPopupMenu menu, String text) {
		// Returns the first item whose text contains the given text, so "Copy" also matches a
		// longer label.
		return find(menu, JMenuItem.class, item -> item.getText().contains(text));
	}

	/** The texts of the items of the menu at the path in the window's menu bar. */
	static List<String> itemTexts(Window window, String... path) {
		List<String> texts = new ArrayList<>();
		// Every menu component is cast to JMenuItem, so the menu is expected to hold items only.
		for (Component item : ((JMenu) menu(window, path)).getMenuComponents())
			texts.add(((JMenuItem) item).getText());
		return texts;
	}

	static String clipboard() throws Exception {
		// Runs idle first, so a copy action clicked just before has put its text on the clipboard.
		idle();
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	/**
	 * Main checks BioMart at start: with the JVM proxy on a closed loopback port nothing leaves
	 * the machine and the check fails at once. Returns the previous settings for restoreProxy.
	 */
	static String[] closedProxy() throws IOException {
		// Both old values are kept, null where a property was unset, for restoreProxy.
		String[] previous = { System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort") };
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + closedPort());
		return previous;
	}

	static void restoreProxy(String[] previous) {
		String[] keys = { "http.proxyHost", "http.proxyPort" };
		for (int i = 0; i < keys.length; i++) {
			// System.setProperty throws NullPointerException on a null value, so a property that
			// was unset before is cleared instead.
			if (previous[i] == null)
				System.clearProperty(keys[i]);
			else
				System.setProperty(keys[i], previous[i]);
		}
	}

	/** Main's warning that BioMart can't be reached; it waits for OK. */
	static void dismissBiomartWarning() {
		// The warning is modal, so it is answered from a separate thread. If no such window
		// appears, press throws and the thread just ends. As a daemon it cannot keep the JVM
		// running.
		Thread thread = new Thread(() -> {
			try {
				press("Biomart error", "OK");
			} catch (Exception e) {
				// no warning: BioMart answered
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
