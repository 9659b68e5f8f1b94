package genetics.tests.jobs.framework;

import static genetics.tests.jobs.framework.Framework.answer;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.choose;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.lib.data.variants.VariantStored;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Framework jobs, run from the window, whose result was wrong or empty (issue 13): the analysis
 * settings import into a new default project and the known variants import of a custom TXT export.
 */
public class FrameworkResultsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Framework fw;
	private FrameWorkController controller;

	@Before
	public void start() throws Exception {
		fw = new Framework(folder.getRoot());
		controller = fw.controller;
	}

	@After
	public void stop() throws Exception {
		fw.close();
	}

	@Test
	public void analysisSettingsImportCopiesTheRegionIntoANewDefaultProject() throws Exception {
		// the settings of another project, with a region of interest
		String defaultProject = controller.getProject().getProjectLocation();
		controller.newProject(new File(fw.dir, "study.ngs").getAbsolutePath());
		controller.getRegionsOfInterest().addBED(fw.data.bed);
		fw.window();
		File settings = new File(fw.dir, "settings.xml");
		clickLater(menu(fw.window, "Project", "Analysis settings", "Export analysis settings"));
		choose(settings);
		assertEquals("Exported analysis settings", answer(JOptionPane.OK_OPTION));
		controller.loadProject(defaultProject);

		clickLater(menu(fw.window, "Project", "Analysis settings", "Import analysis settings"));
		choose(settings);
		assertEquals("Imported analysis settings", answer(JOptionPane.OK_OPTION));

		File copy = controller.getRegionsOfInterest().getRegionFile(0, 0);
		assertTrue(copy.getPath(), copy.isFile());
		assertEquals(Files.readAllLines(fw.data.bed.toPath()), Files.readAllLines(copy.toPath()));
	}

	@Test
	public void knownVariantsImportStoresACustomRowAsItsVcfRow() throws Exception {
		File custom = new File(fw.dir, "export.txt");
		Files.write(custom.toPath(), ("#Custom1\nLDLR:c.100A>G\tNC_000001.10:g.12345A>G\theterozygous\t\t\t\t\t\tpathogenic\n").getBytes(StandardCharsets.UTF_8));
		File vcf = new File(fw.dir, "same.vcf");
		Files.write(vcf.toPath(), "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\nchr1\t12345\t.\tA\tG\t50\tPASS\t.\n".getBytes(StandardCharsets.UTF_8));
		fw.window();
		click(menu(fw.window, "File", "Known variants"));
		Window explorer = dialog("Known variants explorer");
		for (File file : new File[] { custom, vcf }) {
			clickLater(button(explorer, "Import"));
			choose(file);
			assertEquals("The variants have been saved locally", answer(JOptionPane.OK_OPTION));
		}

		// the second import finds the variant stored by the first
		List<VariantStored> stored = controller.getKnownVariants().getGenericVariants();
		assertEquals(1, stored.size());
		assertEquals("1 g.12345A>G", stored.get(0).getChromosomeName() + " " + stored.get(0).getGenomicHGVS());
	}
}
