/*
 * Exercises the desktop framework's project, help and job-panel actions from its window: switching
 * to a recent project, exporting and importing analysis settings, project notes, the configuration
 * dialog, exit, about, licence, the log viewer and job controls. Each test opens a fresh Framework
 * in a temporary folder and closes it afterwards. Results are checked by reloading what was
 * written, such as a new XMLProject or FrameWorkConfig from disk, or by reading the controller's
 * state. Modal prompts and file choosers are opened with clickLater and answered with answer or
 * choose, and long-running work, including the controller's fake job, is awaited with waitFor.
 */
package genetics.tests.jobs.framework;

import static genetics.tests.jobs.framework.Framework.after;
import static genetics.tests.jobs.framework.Framework.answer;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.choose;
import static genetics.tests.jobs.framework.Framework.click;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.read;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.gui.StatusPanel;
import genetics.apps.framework.gui.widgets.JobWidget;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.interactome.InteractomeFactory;
import genetics.lib.tools.Utils;

import java.awt.Window;
import java.awt.TextArea;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Project, help and job-panel jobs of the desktop framework, run from its window: recent
 * projects, analysis settings, project notes, configuration, exit, about, licence, log file and
 * the job panel.
 */
public class FrameworkProjectJobsTest {

	/**
	 * Each test gets its own empty root directory for projects, settings and files.
	 */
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
	public void openRecentProject() throws Exception {
		String defaultProject = controller.getProject().getProjectLocation();
		controller.getPatients().addPatient("Ann");
		// Switching to a new, empty project makes the later return to the default project
		// observable through its patient.
		controller.newProject(new File(fw.dir, "study.ngs").getAbsolutePath());
		assertEquals(0, controller.getPatients().getPatients().size());
		fw.window();

		click(menu(fw.window, "Project", "Recent projects", "Default"));
		// Loading a project runs in the background, so both the location and the patient count are
		// awaited.
		waitFor("the default project", () -> controller.getProject().getProjectLocation().equals(defaultProject)
				&& controller.getPatients().getPatients().size() == 1);
		assertEquals("Ann", controller.getPatients().getPatients().get(0).getName());
		assertEquals(defaultProject, controller.getConfig().getLastProject(0));
		waitFor("the window title", () -> fw.window.getTitle().endsWith(" : Default"));
		// Leaving the study project must release its lock file.
		assertFalse(new File(fw.dir, "study.ngs.lock").exists());
	}

	@Test
	public void exportAndImportAnalysisSettings() throws Exception {
		controller.addReference(Species.getSpecies("Human"), "hg19", "chr1", 0, fw.data.fasta.getAbsolutePath());
		controller.getRegionsOfInterest().addBED(fw.data.bed);
		// The exported settings must carry the reference, the region of interest and the
		// scan-after-import flag.
		controller.getProject().setUseScanAfterImport(true);
		fw.window();
		File settings = new File(fw.dir, "settings.xml");

		clickLater(menu(fw.window, "Project", "Analysis settings", "Export analysis settings"));
		choose(settings);
		assertEquals("Exported analysis settings", answer(JOptionPane.OK_OPTION));

		controller.newProject(new File(fw.dir, "study.ngs").getAbsolutePath());
		// A new project starts without references, so each restored value comes from the import.
		assertEquals(0, controller.getReferences().getReferences());
		clickLater(menu(fw.window, "Project", "Analysis settings", "Import analysis settings"));
		choose(settings);
		assertEquals("Imported analysis settings", answer(JOptionPane.OK_OPTION));

		assertEquals(1, controller.getReferences().getReferences());
		assertEquals("chr1", controller.getReferences().getReference(0).getChromosomeName());
		assertEquals(1, controller.getRegionsOfInterest().getRegions());
		assertTrue(controller.getProject().useScanAfterImport());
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
		// The export came from the study project; importing into the default project must copy the
		// region file across.
		controller.loadProject(defaultProject);

		clickLater(menu(fw.window, "Project", "Analysis settings", "Import analysis settings"));
		choose(settings);
		assertEquals("Imported analysis settings", answer(JOptionPane.OK_OPTION));

		File copy = controller.getRegionsOfInterest().getRegionFile(0, 0);
		assertTrue(copy.getPath(), copy.isFile());
		// The copy must exist and match the source BED line for line.
		assertEquals(Files.readAllLines(fw.data.bed.toPath()), Files.readAllLines(copy.toPath()));
	}

	@Test
	public void projectNotes() throws Exception {
		fw.window();
		click(menu(fw.window, "Project", "Project notes"));
		Window notes = dialog("Project notes");
		JTextArea note = find(notes, JTextArea.class, area -> true);
		run(() -> note.setText("Library prepared twice"));
		click(button(notes, "Save"));

		// A fresh XMLProject loaded from disk proves the note was saved to the project file.
		assertEquals("Library prepared twice", new XMLProject(controller.getProject().getProjectLocation(), true).getProjectNote());
	}

	@Test
	public void configuration() throws Exception {
		File biogrid = new File(fw.dir, "biogrid.tab2.txt");
		// A BioGRID tab2 file with a header line and two interactions of BRCA1, with NBR2 and with
		// BRCA2.
		Files.write(biogrid.toPath(), ("#BioGRID Interaction ID\tEntrez Gene Interactor A\tEntrez Gene Interactor B\tBioGRID ID A\tBioGRID ID B\t"
				+ "Systematic Name A\tSystematic Name B\tOfficial Symbol A\tOfficial Symbol B\n1\t672\t10230\t1\t2\t-\t-\tBRCA1\tNBR2\n"
				+ "2\t672\t675\t1\t3\t-\t-\tBRCA1\tBRCA2\n").getBytes(StandardCharsets.UTF_8));
		fw.window();
		click(menu(fw.window, "File", "Configuration"));
		Window configuration = dialog("Configuration");
		JSpinner threads = (JSpinner) after(configuration, "CPU cores available:");
		JTextField email = (JTextField) after(configuration, "Email");
		run(() -> {
			threads.setValue(3);
			email.setText("jo@lab.example");
			((JTextField) after(configuration, "TopHat2 executable")).setText("/opt/tophat2/tophat2");
			((JTextField) after(configuration, "Amazon user")).setText("jo");
			((JTextField) after(configuration, "Amazon secret")).setText("s3cret");
			((JTextField) after(configuration, "Amazon group")).setText("lab");
			JComboBox<?> type = (JComboBox<?>) after(configuration, "Interactome");
			type.setSelectedItem(InteractomeFactory.InteractomeType.BioGrid);
			((JTextField) type.getParent().getComponent(2)).setText(biogrid.getAbsolutePath());
		});
		click(button(configuration, "Save"));

		// The saved configuration is reloaded from its file under the framework's base folder; the
		// file name is used as it stands.
		FrameWorkConfig saved = new FrameWorkConfig(new File(fw.base, "framwork_config.xml").getAbsolutePath());
		assertEquals(3, saved.getThreads());
		assertEquals("jo@lab.example", saved.getEmail());
		assertEquals("/opt/tophat2/tophat2", saved.getTophat2Path());
		assertEquals("jo s3cret lab", saved.getAwsUser() + " " + saved.getAwsSecret() + " " + saved.getAwsGroup());
		// With the cloud user, secret and group all saved, the cloud manager reports itself
		// configured.
		assertTrue(controller.getCloudManager().isCloudConfigured());
		// the variant list takes the project's interactome so
		XMLProject project = new XMLProject(controller.getProject().getProjectLocation(), true);
		List<String> partners = new ArrayList<>();
		InteractomeFactory.createInteractome(project.getInteractomeType(), project.getInteractome()).getGeneInteractions("BRCA1", 1)
				.forEach(gene -> partners.add(gene.getGeneName() + " " + gene.getEntrezID()));
		Collections.sort(partners);
		// Partners come back with lower-case gene names and Entrez IDs; sorting makes the order
		// fixed.
		assertEquals("[brca2 675, nbr2 10230]", partners.toString());
	}

	/** An interaction counts for both its genes: the gene of the second column finds that of the first. */
	@Test
	public void interactomePartnersOfSecondGene() throws Exception {
		File biogrid = new File(fw.dir, "biogrid.tab2.txt");
		// A single interaction line with no header, to show that the second column's gene finds
		// the first.
		Files.write(biogrid.toPath(), "1\t672\t10230\t1\t2\t-\t-\tBRCA1\tNBR2\n".getBytes(StandardCharsets.UTF_8));
		List<String> partners = new ArrayList<>();
		InteractomeFactory.createInteractome(InteractomeFactory.InteractomeType.BioGrid, biogrid.getAbsolutePath()).getGeneInteractions("NBR2", 1)
				.forEach(gene -> partners.add(gene.getGeneName() + " " + gene.getEntrezID()));
		assertEquals("[brca1 672]", partners.toString());
	}

	@Test
	public void exit() throws Exception {
		fw.window();
		File lock = new File(controller.getProject().getProjectLocation() + ".lock");
		// A fake job keeps a job widget busy, to check that answering No leaves running work
		// alone.
		controller.runFakeJob();
		JobWidget widget = Framework.showing(JobWidget.class);

		clickLater(menu(fw.window, "File", "Exit"));
		// Answering No keeps the lock file and the job.
		assertEquals("Do you really want to close the framework?", answer(JOptionPane.NO_OPTION));
		assertTrue(lock.exists());
		assertTrue(widget.getJob() != null);

		// what Yes does before the JVM exits
		find(fw.window, StatusPanel.class, panel -> true).closeAll();
		controller.closeProject();
		controller.closeFramework();
		waitFor("the job to stop", () -> widget.getJob() == null);
		// Once the job has stopped, the project's lock file must be gone.
		assertFalse(lock.exists());
	}

	@Test
	public void about() throws Exception {
		fw.window();
		click(menu(fw.window, "Help", "About"));
		String text = find(dialog("About"), JTextArea.class, area -> true).getText();
		// The about text must show the version and the running Java version from Utils.
		assertTrue(text, text.contains("Version: 1.5.71") && text.contains("Java: " + Utils.getJavaVersion()));
	}

	@Test
	public void licence() throws Exception {
		fw.window();
		click(menu(fw.window, "Help", "Licence"));
		String text = find(dialog("Licence"), TextArea.class, area -> true).getText();
		try (InputStream licence = getClass().getResourceAsStream("/Licence.txt")) {
			String expected = new String(licence.readAllBytes(), StandardCharsets.UTF_8);
			// Trimming and dropping carriage returns makes the comparison ignore line-ending
			// differences between the resource and the dialog.
			assertEquals(expected.trim().replace("\r", ""), text.trim().replace("\r", ""));
		}
	}

	@Test
	public void logFile() throws Exception {
		// CREATE and APPEND add a marker line without losing earlier log content, creating the
		// file if needed.
		Files.write(new File(Utils.getLogFile()).toPath(), "alignment of run 7 started\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		fw.window();
		click(menu(fw.window, "Help", "Logfile"));
		Window viewer = dialog("Log viewer");
		assertTrue(find(viewer, TextArea.class, area -> true).getText().contains("alignment of run 7 started"));

		File copy = new File(fw.dir, "log copy.txt");
		clickLater(button(viewer, "Save as"));
		choose(copy);
		// Save as writes the copy after the chooser closes, so the test waits until the file has
		// content.
		waitFor("the copy", () -> copy.length() > 0);
		assertTrue(read(copy).contains("alignment of run 7 started"));
	}

	@Test
	public void jobPanel() throws Exception {
		fw.window();
		controller.runFakeJob();
		JobWidget widget = Framework.showing(JobWidget.class);
		FrameWorkJob job = widget.getJob();
		AbstractButton pause = find(widget, AbstractButton.class, b -> "Pause the job".equals(b.getToolTipText()));
		Icon icon = pause.getIcon();
		// The pause icon is painted into an ARGB image so its pixels can be read.
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(pause, image.getGraphics(), 0, 0);
		// Shifting right by 24 without sign extension gives the alpha of the top-left pixel; zero
		// would mean it paints nothing there.
		assertTrue("the pause icon is fully transparent", image.getRGB(0, 0) >>> 24 != 0);

		// The same button toggles between paused and running.
		click(pause);
		assertEquals(FrameWorkJob.PAUSED, job.getStatus());
		click(pause);
		assertEquals(FrameWorkJob.RUNNING, job.getStatus());
		click(find(widget, AbstractButton.class, b -> "Stop/Cancel the job".equals(b.getToolTipText())));
		waitFor("the job to end", () -> widget.getJob() == null);
		// Once the job has stopped, the widget drops it and its label shows a finished status;
		// only then does removal take the widget off the panel.
		waitFor("the finished status", () -> find(widget, JLabel.class, l -> true).getText().contains("Finished"));

		click(find(widget, AbstractButton.class, b -> "Remove the job from this list".equals(b.getToolTipText())));
		waitFor("the widget to leave the panel", () -> Framework.all(fw.window, JobWidget.class).isEmpty());
	}

	@Test
	public void pausedJobStops() throws Exception {
		fw.window();
		controller.runFakeJob();
		JobWidget widget = Framework.showing(JobWidget.class);
		click(find(widget, AbstractButton.class, b -> "Pause the job".equals(b.getToolTipText())));
		assertEquals(FrameWorkJob.PAUSED, widget.getJob().getStatus());
		// A paused job must still end on Stop.
		click(find(widget, AbstractButton.class, b -> "Stop/Cancel the job".equals(b.getToolTipText())));
		waitFor("the paused job to end", () -> widget.getJob() == null);
	}
}
