/*
 * Drives the viewer's GUI against the local web services server, with genes and variant
 * information from BioMart, reached through the JVM's proxy properties. The test writes a viewer
 * config pointing at WebProject's reference FASTA, sorted BAM and VCF, and starts the viewer
 * through Main. It then reads the window's controller by reflection and works menus and dialogs
 * with Framework's helpers, waiting on conditions for results that arrive later. tearDown disposes
 * every window and restores the proxy and cache settings. The restore is skipped when the test
 * failed before WebStandIn was built.
 */
package genetics.tests.jobs.web;

import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.field;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.showing;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genetics.apps.visualization.Main;
import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.gui.ViewerWindow;
import genetics.lib.data.genes.Gene;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer on an alignment with genes=biomart and variantinfo=biomart, reaching the stand-in
 * through the JVM's proxy properties: the gene track's genes, Navigation > Select gene, and the
 * variant list's "Check variants online" (needs a display).
 */
public class ViewerWebTest {
	/**
	 * A per-test folder holds the download cache, the project and the config file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private WebStandIn standIn;

	@After
	public void tearDown() {
		// Every window the JVM still knows is disposed, dialogs included, so none of them stays
		// open after this test.
		for (Window window : Window.getWindows())
			window.dispose();
		if (standIn != null)
			standIn.restore();
	}

	@Test
	public void viewerWithBiomartGenesAndVariantInfo() throws Exception {
		// jvmProxy turns Config's proxy off and sets the http and ftp proxy properties, so the
		// downloads go through the JVM's own proxy handling.
		standIn = new WebStandIn(folder.newFolder("cache")).jvmProxy();
		WebProject project = new WebProject(folder.newFolder("work"));
		File config = folder.newFile("config.xml");
		// Every section reads chromosome 13 at offset 0 on hg19. Genes and variant information use
		// type biomart, so both are fetched through the proxy.
		String text = "<config>\n<meta type=\"config\"><species>0</species><chromosome>13</chromosome><offset>0</offset><version>hg19</version></meta>\n"
				+ "<reference type=\"localFasta\"><source>" + project.reference.getAbsoluteFile() + "</source><contig>13</contig><gene></gene></reference>\n"
				+ "<sequence type=\"localBam\"><bamSource>" + project.bam + "</bamSource><chromosome>13</chromosome><offset>0</offset><gene></gene></sequence>\n"
				+ "<variants type=\"vcf\"><source>" + project.vcf + "</source><chromosome>13</chromosome></variants>\n"
				+ "<genes type=\"biomart\"><chromosome>13</chromosome><species>0</species></genes>\n"
				+ "<variantinfo type=\"biomart\"><chromosome>13</chromosome></variantinfo>\n</config>\n";
		Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
		new Main().run(config.getAbsolutePath(), true, null);
		ViewerWindow window = showing(ViewerWindow.class);
		// The controller is a field of the window read through reflection; it gives the test the
		// loaded genes, the selected gene and the variants.
		ViewerController controller = (ViewerController) field(ViewerWindow.class, "controller").get(window);

		// the gene track's genes, with their transcripts
		assertEquals(1, controller.getGenes().getSize());
		Gene brca2 = controller.getGenes().getGene(0);
		assertEquals("BRCA2", brca2.getName());
		assertEquals(2, brca2.getTranscripts());

		// Navigation > Select gene: BRCA2
		click(menu(window, "Navigation", "Select gene"));
		// The dialog is looked up by its title.
		Window selector = dialog("Gene selector / 1");
		run(() -> {
			// The first and only gene is selected, and Select Gene is clicked within the same run
			// call.
			find(selector, JList.class, list -> true).setSelectedIndex(0);
			button(selector, "Select Gene").doClick();
		});
		JTextArea help = find(selector, JTextArea.class, area -> true);
		// The help text changes after the click, so the test waits for it before asserting the
		// full text.
		waitFor("the selected gene", () -> help.getText().endsWith("BRCA2"));
		assertTrue(help.getText(), help.getText().endsWith("Selected gene: BRCA2"));
		assertEquals(brca2, controller.getSelectedGene());

		// Navigation > Variant list > Check variants online
		click(menu(window, "Navigation", "Variant list"));
		Window list = showing(genetics.apps.visualization.viewer.gui.tools.variants.VariantsListGUI.class);
		click(button(list, "Check variants online"));
		// the check has run once every variant has an ID, empty when unknown
		waitFor("the online check", () -> controller.getVariants().getAll().stream().noneMatch(variant -> variant.getID() == null));
		VariantGensearch missense = null, deletion = null;
		for (VariantGensearch variant : controller.getVariants().getAll()) {
			// Variant positions are 0-based, hence the minus one. If either variant is missing,
			// its variable stays null and the assertion fails.
			if (variant.getPosition() == 4650 - 1)
				missense = variant;
			if (variant.getPosition() == WebProject.DELETION - 1)
				deletion = variant;
		}
		assertEquals("rs144848", missense.getID());
		assertEquals(ClinicalSignificance.BENIGN, missense.getClinicalSignificance());
		assertEquals("rs80359550", deletion.getID());
	}
}
