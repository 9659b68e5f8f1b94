/*
 * Drives ProjectTools.main through its subcommands on a project that createProject builds, then
 * reopens the project from disk to check what the commands stored. createProject sets up the
 * project's files and registers one reference per FASTA sequence. It closes the project and
 * returns the path that each command takes. The second test moves the whole folder, holding both
 * the data and the project, and checks that the stored reference is still found.
 */
package genetics.tests.jobs.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import genetics.apps.framework.ProjectTools;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.data.reference.fasta.FastaIndexReader;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.FileTools;
import genetics.tests.jobs.TestData;

/**
 * ProjectTools on a project made the way the framework makes one: a patient is added, then an
 * alignment, its coverage is calculated and the project is listed.
 */
public class ProjectToolsJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void addsAPatientAndAnAlignmentAndCalculatesItsCoverage() throws Exception {
		TestData data = new TestData(folder.getRoot());
		// The project file sits in the temporary folder root, next to the test data made there.
		String projectFile = createProject(new File(folder.getRoot(), "study.ngs"), data.fasta);

		// An analyse that fails (no such patient yet) leaves the project unlocked for the next command.
		ProjectTools.main(new String[] { "analyse", projectFile, "--patientID", "P1", "--coverage" });
		ProjectTools.main(new String[] { "addPatient", projectFile, "--id", "P1", "--firstName", "Ann", "--lastName", "Lee" });
		ProjectTools.main(new String[] { "addAlignment", projectFile, "--id", "P1", "--aln", data.bam.getPath(), "--var", data.vcf.getPath() });
		ProjectTools.main(new String[] { "analyse", projectFile, "--patientID", "P1", "--coverage" });
		// The info report is captured from standard output. References: 2 follows from
		// createProject adding one reference per FASTA sequence, and ReadCount 1261 comes from the
		// BAM.
		String info = GnatyJobsTest.stdout(() -> ProjectTools.main(new String[] { "info", projectFile, "--alignments" }));
		assertTrue(info, info.contains("Patients : 1\nReferences : 2\n"));
		assertTrue(info, info.contains("Name: Ann Lee ID: P1\n|--Name: single.bam ReadCount: 1261\n   |--Name: Alignment References: 2\n"));

		// Reopening the project and loading its patients from the saved files checks what the
		// commands wrote, not what ProjectTools held in memory.
		XMLProject project = new XMLProject(projectFile, true);
		PatientsXML patients = new PatientsXML(false);
		patients.loadConfig(project.getPatientsLocation(), new ReferenceManagerXML(project.getReferenceLocation()));
		Patient patient = patients.getPatientById("P1");
		int alignments = 0;
		for (PatientRawData raw : patient.getReads())
			for (ReferenceAlignment alignment : raw.getAlignments()) {
				// Every alignment must have a maximum coverage of 20 and an existing coverage
				// file. The chromosome name or the coverage path serves as the failure message.
				assertEquals(alignment.getReferenceChromosomeName(), 20, alignment.getMaxCoverage());
				assertTrue(alignment.getCoverage(), new File(alignment.getCoverage()).isFile());
				alignments++;
			}
		// Two alignments in total, one for each of the two references listed by info.
		assertEquals(2, alignments);
	}

	@Test
	public void findsTheReferenceOfAProjectMovedWithIt() throws Exception {
		// old holds both the data folder and the work folder, so renaming it moves the FASTA
		// together with the project.
		File old = folder.newFolder("old"), moved = new File(folder.getRoot(), "moved");
		TestData data = new TestData(folder.newFolder("old", "data"));
		createProject(new File(folder.newFolder("old", "work"), "study.ngs"), data.fasta);
		assertTrue(old.renameTo(moved));
		XMLProject project = new XMLProject(new File(moved, "work/study.ngs").getPath(), true);
		// Reference 0 must still be usable after the rename, so its FASTA is located in the moved
		// folder.
		assertTrue(new ReferenceManagerXML(project.getReferenceLocation()).getReference(0).isUsable());
	}

	/**
	 * The steps of FrameWorkController's new project, and of the reference manager's Add for every
	 * sequence of a FASTA file.
	 */
	private static String createProject(File file, File fasta) throws Exception {
		// The patients, references and roi files are placed under a subfolder named after the
		// project file, while variants.xml goes directly into the project folder. Each file is
		// created empty before the project is used.
		XMLProject project = new XMLProject(file.getPath());
		String name = project.getFileName();
		String patients = name + File.separatorChar + "patients.xml", references = name + File.separatorChar + "references.xml", roi = name + File.separatorChar + "roi.xml";
		project.setPatientFile(patients);
		project.setReferenceFile(references);
		project.setRoiFile(roi);
		project.setVariantsFile("variants.xml");
		for (String part : new String[] { patients, references, roi, "variants.xml" })
			FileTools.createFile(project.getFolder() + part);
		project.setCreationDate(System.currentTimeMillis());
		ReferenceManagerXML manager = new ReferenceManagerXML(project.getReferenceLocation());
		// The index file's path comes back from generateIndexIfNeeded. Every indexed sequence then
		// becomes one human hg19 reference, with 0 as its fourth argument.
		FastaIndexReader index = new FastaIndexReader(new File(FastaIndexGenerator.generateIndexIfNeeded(fasta.getPath())));
		for (int i = 0; i < index.getSize(); i++)
			manager.addReference(Species.getSpecies("Human"), "hg19", index.getName(i), 0, fasta.getPath());
		// The references are saved before the project closes, so the commands run later see them
		// on disk.
		manager.saveChanges();
		project.closeProject();
		return file.getPath();
	}
}
