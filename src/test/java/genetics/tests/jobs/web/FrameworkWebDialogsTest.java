/*
 * Drives framework dialogs that call web services as a user would: importing a gene as a region of
 * interest, the service status table, and the phenotype browser. A single WebStandIn set up
 * through frameworkProxy is shared by all tests. tearDown disposes every window left open before
 * restoring the settings. Components are changed only inside run or onEdt tasks, and helpers such
 * as showing and dialog locate the windows that the clicks open.
 */
package genetics.tests.jobs.web;

import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.onEdt;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.showing;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.gui.tools.phenotypes.PhenotypeBrowser;
import genetics.apps.framework.gui.tools.roi.GeneImporter;
import genetics.apps.framework.gui.tools.roi.RegionsOfInterestManager;
import genetics.apps.framework.gui.tools.status.ServiceStatusDialog;
import genetics.apps.framework.gui.tools.status.Webservice;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.gui.widgets.ChromosomeSelector;
import genetics.lib.gui.widgets.GeneSelectionList;
import genetics.lib.resources.phenotypes.Phenotype;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The framework's dialogs that reach the web services, driven as a user does (needs a display),
 * against the stand-in through the framework's Internet configuration.
 */
public class FrameworkWebDialogsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static WebStandIn standIn;

	@BeforeClass
	public static void setUp() throws Exception {
		standIn = new WebStandIn(folder.newFolder("cache")).frameworkProxy();
	}

	@AfterClass
	public static void tearDown() {
		// The tests leave their dialogs open, so every remaining window is disposed here.
		for (Window window : Window.getWindows())
			window.dispose();
		standIn.restore();
	}

	/** Job 11: File > Manage RoIs > Import gene: chromosome 13, gene BRCA2, its first transcript. */
	@Test
	public void importGeneAsRegionOfInterest() throws Exception {
		// The second argument is the root folder's absolute path with a trailing "/".
		RegionsOfInterest regions = new RegionsOfInterest(new File(folder.getRoot(), "roi.xml"), folder.getRoot().getAbsolutePath() + "/");
		RegionsOfInterestManager manager = new RegionsOfInterestManager(null, regions, folder.getRoot(), false);
		// Showing the manager and clicking Import gene happen in one event-thread task.
		run(() -> {
			manager.showDialog();
			button(manager, "Import gene").doClick();
		});
		GeneImporter importer = showing(GeneImporter.class);
		// The chromosome is set before the gene list is looked up, and onEdt returns the list to
		// the test thread.
		GeneSelectionList list = onEdt(() -> {
			find(importer, ChromosomeSelector.class, c -> true).setSelectedItem("13");
			return find(importer, GeneSelectionList.class, l -> true);
		});
		// The loop never breaks, so if several genes were named BRCA2, the last one would stay
		// selected.
		run(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (((Gene) list.getModel().getElementAt(i)).getName().equals("BRCA2"))
					list.setSelectedIndex(i);
		});
		run(() -> {
			// The transcript box is the one whose first item starts with "BRCA2-001"; the "" +
			// form turns a null item into "null" instead of throwing.
			JComboBox<?> transcripts = find(importer, JComboBox.class, c -> c.getItemCount() > 0 && ("" + c.getItemAt(0)).startsWith("BRCA2-001"));
			transcripts.setSelectedIndex(0);
			button(importer, "Import").doClick();
		});
		assertEquals(1, regions.getRegions());
		assertEquals("BRCA2", regions.getSourceGeneName(0, 0));
		assertEquals("ENST00000380152", regions.getSourceTranscriptId(0, 0));
		// the five exons of BRCA2-001 with UTRs and 20 bases of margin
		RegionOfInterest<? extends Region> gene = regions.getFileContent(0, 0).get(0);
		assertEquals(5, gene.getSubregionCount());
		// The start is the first subregion's position minus the 20-base margin: 4000 - 20 = 3980.
		assertEquals(4000 - 20, gene.getSubregion(0).getStart());
		// the list's search waits for its loading of the other chromosomes in the background
		assertEquals("BRCA2", list.searchGene("BRCA2").getName());
	}

	/** Job 21: Help > Service status: the stand-in answers every web service but the vendor's. */
	@Test
	public void serviceStatus() throws Exception {
		ServiceStatusDialog dialog = new ServiceStatusDialog(null);
		run(dialog::showDialog);
		JTable table = onEdt(() -> find(dialog, JTable.class, t -> true));
		List<String> down = new ArrayList<>();
		// Each evaluation rebuilds the down list, which clear keeps free of duplicates, and
		// reports done only once no row in column 2 is UNKNOWN; column 1 supplies the names.
		waitFor("the service checks", () -> {
			down.clear();
			boolean checked = true;
			for (int row = 0; row < table.getModel().getRowCount(); row++) {
				Object status = table.getModel().getValueAt(row, 2);
				checked &= status != Webservice.ServiceStatus.UNKNOWN;
				if (status != Webservice.ServiceStatus.UP)
					down.add("" + table.getModel().getValueAt(row, 1));
			}
			return checked;
		});
		// The comparison is exact, so the rows must be down in this order and no others.
		assertEquals("[update.vendor.example, www.vendor.example]", down.toString());
		assertTrue(table.getModel().getRowCount() > 10);
	}

	/** Job 38: the patient's "+" phenotype: the HPO browser, searched, one term added. */
	@Test
	public void phenotypeBrowser() throws Exception {
		// The AtomicReference lets the listener lambda store the selection for the test thread to
		// read after the click.
		AtomicReference<List<Phenotype>> added = new AtomicReference<>();
		PhenotypeBrowser browser = new PhenotypeBrowser(new JFrame(), source -> added.set(source.getSelected()));
		run(browser::showDialog);
		Window shown = dialog("Phenotype browser");
		// Typing, selecting and clicking Add run in one event-thread task, so the filtered table
		// is checked within that same task.
		run(() -> {
			find(shown, JTextField.class, f -> true).setText("carcinoma");
			JTable table = find(shown, JTable.class, t -> true);
			// The search text must narrow the table to exactly one row before it is selected.
			assertEquals(1, table.getRowCount());
			table.setRowSelectionInterval(0, 0);
			button(shown, "Add").doClick();
		});
		assertEquals(1, added.get().size());
		assertEquals("HP:0003002", added.get().get(0).getID());
		assertEquals("Breast carcinoma", added.get().get(0).getName());
	}
}
