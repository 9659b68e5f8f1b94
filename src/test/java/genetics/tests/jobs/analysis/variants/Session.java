package genetics.tests.jobs.analysis.variants;

import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.sequences.SequencingType;
import genetics.tests.jobs.framework.Framework;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

/**
 * The desktop framework (see Framework) on TestData, whose project gets TestData's contigs as the
 * reference manager's "Add" gives them (empty chromosome: one reference per FASTA sequence), and
 * keeps the jobs the controller starts.
 */
final class Session extends Framework {
	final List<FrameWorkJob> jobs;

	Session(File dir, boolean advanced) throws Exception {
		super(dir, advanced);
		jobs = jobs(controller);
		addReferences(controller, "Human", "hg19", data.fasta.getAbsolutePath());
	}

	/** A new patient with the BAM imported on both contigs, as the alignment importer's Import does. */
	List<ReferenceAlignment> importBam(String patient, SequencingType type, File bam) {
		Patient owner = controller.getPatients().addPatient(patient);
		controller.importAlignment(owner, type, "reads", new int[] { 0, 1 }, bam.getAbsolutePath(), "", 0, null, null).join();
		return owner.getReads().get(0).getRawDataAlignments().get(0).getAlignments();
	}

	/** A copy of TestData's BAM with each record changed, or left out where the change gives null. */
	File bam(String name, UnaryOperator<SAMRecord> change) throws Exception {
		File out = new File(data.dir, name + ".bam");
		try (SamReader in = SamReaderFactory.makeDefault().open(data.bam)) {
			SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(in.getFileHeader(), true, out);
			for (SAMRecord record : in)
				if ((record = change.apply(record)) != null)
					writer.addAlignment(record);
			writer.close();
		}
		return out;
	}

	/** Selects the entries in the patient explorer, as clicking them does. */
	void select(Object... entries) throws Exception {
		JTree tree = find(window, JTree.class, t -> true);
		run(() -> {
			TreePath[] paths = new TreePath[entries.length];
			for (int i = 0; i < entries.length; i++)
				paths[i] = new TreePath(((javax.swing.tree.DefaultMutableTreeNode) entries[i]).getPath());
			tree.setSelectionPaths(paths);
		});
	}

	/** Waits for every job started so far. */
	void awaitJobs() {
		for (FrameWorkJob job : new ArrayList<>(jobs))
			job.join();
	}
}
