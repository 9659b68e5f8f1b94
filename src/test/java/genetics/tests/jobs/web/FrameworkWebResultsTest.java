package genetics.tests.jobs.web;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.menu;
import static genetics.tests.jobs.framework.Framework.press;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.table;
import static genetics.tests.jobs.framework.Framework.title;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.widgets.compare.DataSelector;
import genetics.lib.algos.rna.data.ExpressedRegion.ExpressedRegionType;
import genetics.lib.data.sequences.SequencingType;
import genetics.tests.jobs.framework.Framework;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Framework jobs whose result was wrong (issue 13), run from the window on the stand-in's
 * chromosome 13 project (WebProject, whose BRCA2 gene the stand-in annotates) loaded in the
 * framework, with the framework's Internet configuration on the stand-in.
 */
public class FrameworkWebResultsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static WebStandIn standIn;
	private Framework fw;
	private WebProject web;

	@BeforeClass
	public static void setUp() throws Exception {
		standIn = new WebStandIn(folder.newFolder("cache"));
	}

	@AfterClass
	public static void tearDown() {
		standIn.restore();
	}

	@Before
	public void start() throws Exception {
		fw = new Framework(folder.newFolder(), true);
		standIn.frameworkProxy();
		web = new WebProject(folder.newFolder());
		web.project.closeProject();
		fw.controller.loadProject(web.project.getProjectFile());
		fw.window();
	}

	@After
	public void stop() throws Exception {
		fw.close();
	}

	/** The sample BAM imported for a new patient on the project's chromosome 13, as File > Import alignment does. */
	private ReferenceAlignment importSample(Patient patient, SequencingType type) {
		fw.controller.importAlignment(patient, type, "reads", new int[] { 0 }, web.bam.getAbsolutePath(), web.vcf.getAbsolutePath(), 0, null, null).join();
		return patient.getReads().get(patient.getReads().size() - 1).getRawDataAlignments().get(0).getAlignments().get(0);
	}

	@Test
	public void expressionAnalysisComparesTheTickedAlignmentOnly() throws Exception {
		Patient ann = fw.controller.getPatients().addPatient("Ann");
		ReferenceAlignment reference = importSample(ann, SequencingType.RNA);
		// Ann's DNA reads, hidden in the wizard, lie outside BRCA2
		File outside = new File(fw.dir, "outside.bam");
		try (SamReader in = SamReaderFactory.makeDefault().open(web.bam)) {
			SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(in.getFileHeader(), true, outside);
			for (SAMRecord record : in)
				if (record.getAlignmentEnd() < 4000)
					writer.addAlignment(record);
			writer.close();
		}
		fw.controller.importAlignment(ann, SequencingType.DNA, "dna", new int[] { 0 }, outside.getAbsolutePath(), "", 0, null, null).join();
		ReferenceAlignment tested = importSample(fw.controller.getPatients().addPatient("Ben"), SequencingType.RNA);
		fw.expression(reference);
		fw.expression(tested);
		clickLater(menu(fw.window, "Tools", "Expression analysis (Beta)"));
		Window comparison = dialog("Expression analysis");
		List<DataSelector> selectors = all(comparison, DataSelector.class);
		JTree references = find(selectors.get(0), JTree.class, t -> true);
		run(() -> {
			for (int row = 0; row < references.getRowCount(); row++)
				references.expandRow(row);
			Rectangle box = references.getPathBounds(new TreePath(reference.getPath()));
			references.dispatchEvent(new MouseEvent(references, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, box.x + 4, box.y + box.height / 2, 1, false));
			selectors.get(1).setSelected(Collections.singletonList(tested));
		});
		press(comparison, "Analyze");
		waitFor("the comparison", () -> title(comparison).matches("Expression analysis : [1-9].*"));

		JTable table = table(comparison);
		for (int row = 0; row < table.getModel().getRowCount(); row++)
			if (table.getModel().getValueAt(row, 1).equals("BRCA2") && table.getModel().getValueAt(row, 7) == ExpressedRegionType.Gene) {
				assertEquals(0, (Double) table.getModel().getValueAt(row, 2), 1e-9);
				return;
			}
		throw new AssertionError("No BRCA2 gene row");
	}
}
