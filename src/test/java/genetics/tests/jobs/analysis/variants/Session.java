/*
 * Builds a desktop session on generated test data and makes altered copies of its BAM for tests in
 * this package. The constructor registers the FASTA's contigs before anything else runs, so later
 * imports have references to place reads on. importBam adds a patient and imports a BAM for it,
 * and bam writes a filtered or changed copy.
 */
package genetics.tests.jobs.analysis.variants;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.sequences.SequencingType;
import genetics.tests.jobs.framework.Framework;

import java.io.File;
import java.util.List;
import java.util.function.UnaryOperator;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

/**
 * The desktop framework (see Framework) on TestData, whose project gets TestData's contigs as the
 * reference manager's "Add" gives them (empty chromosome: one reference per FASTA sequence).
 */
final class Session extends Framework {
	Session(File dir, boolean advanced) throws Exception {
		super(dir, advanced);
		// The references are added in the constructor, so every importBam call finds both contigs
		// already in the project.
		addReferences(controller, "Human", "hg19", data.fasta.getAbsolutePath());
	}

	/** A new patient with the BAM imported on both contigs, as the alignment importer's Import does. */
	List<ReferenceAlignment> importBam(String patient, SequencingType type, File bam) {
		// Adds the patient to the controller and hands it to the framework's own importBam. The
		// alignments come back one per contig, and callers take index 0 as chr1.
		return importBam(controller.getPatients().addPatient(patient), type, bam).getAlignments();
	}

	/** A copy of TestData's BAM with each record changed, or left out where the change gives null. */
	File bam(String name, UnaryOperator<SAMRecord> change) throws Exception {
		// The copy lands in TestData's directory, so reusing a name overwrites the earlier copy.
		File out = new File(data.dir, name + ".bam");
		try (SamReader in = SamReaderFactory.makeDefault().open(data.bam)) {
			// Passing presorted true makes the writer trust that records arrive in the header's
			// order. A change that moves a read must therefore keep the coordinate order, or the
			// written index will not match.
			SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(in.getFileHeader(), true, out);
			for (SAMRecord record : in)
				if ((record = change.apply(record)) != null)
					writer.addAlignment(record);
			// Closing the writer finishes both the BAM and its index before the file is returned.
			writer.close();
		}
		return out;
	}
}
