/*
 * Tests that start the viewer in two ways: Main.run on the fixture's config, and LauncherGui,
 * which saves a config and launches it. Each test gets a fresh ViewerFixture in a temporary folder
 * and a closed proxy, and close undoes both afterwards. Swing components are changed only through
 * run or onEdt. Results are read back from the viewer window's title and menu item texts. Each
 * start is followed or preceded by dismissBiomartWarning, because the start raises a warning when
 * its BioMart check cannot connect.
 */
package genetics.tests.jobs.viewer;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.onEdt;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.title;
import static genetics.tests.jobs.viewer.ViewerFixture.choose;
import static genetics.tests.jobs.viewer.ViewerFixture.idle;
import static genetics.tests.jobs.viewer.ViewerFixture.itemTexts;
import static genetics.tests.jobs.viewer.ViewerFixture.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genetics.apps.visualization.Main;
import genetics.apps.visualization.launcher.LauncherController;
import genetics.apps.visualization.launcher.LauncherGui;
import genetics.lib.gui.widgets.ChromosomeSelector;
import genetics.lib.tools.ConfigReader;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starting the viewer: Main on a config naming every source, and the Launcher writing a config and
 * starting the viewer on it. Main's BioMart check is kept on loopback (it fails and warns).
 */
public class ViewerStartTest {

	/**
	 * Gives each test an empty root folder for the fixture's data and config and for the saved
	 * launcher.xml, which is removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ViewerFixture viewer;
	/**
	 * The settings returned by closedProxy, kept so that close can put them back.
	 */
	private String[] proxy;
	/**
	 * Set only by openLauncher, so it stays null in mainStartsFromConfig.
	 */
	private LauncherGui launcher;

	@Before
	public void data() throws Exception {
		viewer = new ViewerFixture(folder.getRoot());
		proxy = ViewerFixture.closedProxy();
	}

	@After
	public void close() throws Exception {
		viewer.close();
		// Restoring in @After puts the proxy settings back even when a test fails, so the closed
		// proxy does not carry over into later tests.
		ViewerFixture.restoreProxy(proxy);
	}

	@Test
	public void mainStartsFromConfig() throws Exception {
		ViewerFixture.dismissBiomartWarning();
		new Main().run(viewer.config.getPath(), true, null);
		JFrame frame = (JFrame) window(" Viewer: ");
		// meta (patient), genes (UCSC, the gene of meta), the reports of a project.
		assertTrue(title(frame).contains("Human : 1 / GENEA"));
		assertTrue(title(frame).contains("(P1 : Doe)"));
		// Index 3 counts from zero, so Report must be the fourth menu in the bar.
		assertEquals("Report", frame.getJMenuBar().getMenu(3).getText());
		// annotation and wiggles as tracks.
		assertEquals(List.of("Regions", "GC test", "Var test"), itemTexts(frame, "View", "Annotations"));
	}

	@Test
	public void launcherSavesAndLaunchesConfig() throws Exception {
		openLauncher();
		File wiggle = new File(folder.getRoot(), "tracks.wig");
		String[] files = { viewer.data.fasta.getPath(), viewer.data.bam.getPath(), viewer.data.vcf.getPath(), viewer.data.bed.getPath(), "Regions", wiggle.getPath() };
		// Order matters: each path goes into the first showing empty field, so the array must
		// follow the field order, and the wiggle path lands in the row that appears after the
		// name.
		for (String file : files) {
			// Reference, BAM, VCF, then an annotation row (file, name), a new one showing after each filled row.
			for (JTextField field : all(launcher, JTextField.class)) {
				// Fields that are not showing or already filled are skipped, so one iteration
				// fills exactly one field.
				if (field.isShowing() && field.getText().isEmpty()) {
					run(() -> field.setText(file));
					break;
				}
			}
			// Waiting here lets the next annotation row appear before the next path is placed.
			idle();
		}
		File saved = new File(folder.getRoot(), "launcher.xml");
		// clickLater does not wait for the click, because the button opens a file chooser that
		// choose then answers with launcher.xml.
		clickLater(button(launcher, "Save config"));
		choose(saved);
		// The saved file is read back: the annotation source is the BED path rather than the name
		// "Regions", and the wiggle file is the only wiggle source.
		ConfigReader config = new ConfigReader(saved.getPath());
		assertEquals("localBam", config.getType("sequence"));
		assertEquals(viewer.data.bed.getPath(), config.getValue("annotation", "source"));
		assertEquals("wigfile", config.getType("wiggles"));
		assertArrayEquals(new String[] { wiggle.getPath() }, config.getValues("wiggles", "source"));

		// The second chooser is answered with the same saved file, so the viewer starts on what
		// was just written.
		clickLater(button(launcher, "Launch config"));
		choose(saved);
		ViewerFixture.dismissBiomartWarning();
		Window frame = window(" Viewer: ");
		assertTrue(title(frame).contains("Human : 1"));
		assertTrue(itemTexts(frame, "View", "Annotations").containsAll(List.of("GC test", "Var test")));
	}

	/** Opens the launcher on chromosome 1. */
	private void openLauncher() throws Exception {
		// The launcher is built on the event thread, and onEdt hands the instance back to the test
		// thread.
		launcher = onEdt(() -> new LauncherGui(new LauncherController()));
		// get(0) takes the first ChromosomeSelector found in the launcher.
		ChromosomeSelector chromosome = all(launcher, ChromosomeSelector.class).get(0);
		run(() -> chromosome.setSelectedIndex(1));
	}

	/** Types into the field on the label's line (the logo's label has no text). */
	private void type(String label, String text) throws Exception {
		// String.valueOf turns a null label text into "null" instead of throwing on trim.
		JLabel found = find(launcher, JLabel.class, l -> label.equals(String.valueOf(l.getText()).trim()));
		// Only the label's parent is searched, so the field must sit in the same container as its
		// label, and the first field there is used.
		JTextField field = find(found.getParent(), JTextField.class, f -> true);
		run(() -> field.setText(text));
		// Waiting after each entry lets the panels re-validate and recolour before the next check.
		idle();
	}

	@Test
	public void annotationNameNamesTheTrack() throws Exception {
		openLauncher();
		// The VCF field alone turns its panel valid (green), as the other panels turn on typing.
		type("VCF file", viewer.data.vcf.getPath());
		// The Variants panel is located by the title of its TitledBorder, not by a label.
		JPanel variants = find(launcher, JPanel.class, p -> p.getBorder() instanceof TitledBorder && "Variants".equals(((TitledBorder) p.getBorder()).getTitle()));
		assertEquals(new Color(0, 200, 0), ((TitledBorder) variants.getBorder()).getTitleColor());
		type("Fasta file", viewer.data.fasta.getPath());
		type("Bam source", viewer.data.bam.getPath());
		type("BED/GFF/WIG file", viewer.data.bed.getPath());
		type("Name", "My regions");
		// clickLater returns before the launch finishes, so the warning can be dismissed while the
		// viewer starts.
		clickLater(button(launcher, "launch"));
		ViewerFixture.dismissBiomartWarning();
		// Only the typed name appears as an annotation, so the track is named by the Name field
		// rather than by the file.
		assertEquals(List.of("My regions"), itemTexts(window(" Viewer: "), "View", "Annotations"));
	}
}
