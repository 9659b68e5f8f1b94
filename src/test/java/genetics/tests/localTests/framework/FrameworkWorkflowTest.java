/*
 * End-to-end workflow test that builds reads from a FASTA reference, converts them and aligns them
 * back against that reference. The FNA and FASTQ files are created once as temporary files in
 * setup, shared by all tests as static fields, and deleted in tearDown. createFNAFile regenerates
 * the FNA file from the reference, and each test that needs it calls it first, so the tests do not
 * depend on JUnit's run order. testAlignment calls fastaConversion to rebuild both files. It then
 * feeds the FASTQ file to the aligner and checks the alignment attached to the patient data.
 */
package genetics.tests.localTests.framework;

import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.data.external.quality.RawDataConverter;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.raw454.Raw454Reader;
import genetics.lib.data.sequences.raw454.Raw454Record;
import genetics.lib.tools.generator.FNAGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FrameworkWorkflowTest
{
    /**
     * Relative path, so the tests must run from a working directory that contains this data
     * folder.
     */
    private static final String ELEGANS_FASTA = "data/elegans/c.elegans_chr2.fasta";
    private static File fnaFile;
    private static File fastqFile;
    /**
     * Passed to the aligner's "-n" option in testAlignment, and also used there as the base for
     * the 80% success threshold.
     */
    private static final int SEQUENCES_TO_ALIGN = 1000;

    @BeforeClass
    public static void setup()
    {
        try {
            // Empty temporary files that later steps overwrite; they are removed in tearDown.
            fnaFile = File.createTempFile("baseFile", ".fna");
            fastqFile = File.createTempFile("baseFile", ".fastq");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the shared FNA file with sequences that the generator cuts from the chromosome 2
     * reference and prints how many were written.
     */
    private void createFNAFile() throws IOException
    {
        FastaSequential ref = new FastaSequential(ELEGANS_FASTA, null, null);
        FNAGenerator generator = new FNAGenerator(ref);
        System.out.println("Generated " + generator.generateSequences(fnaFile) + " FNA sequence");
    }

    @Test
    public void fnaCreation() throws IOException
    {
        createFNAFile();
        FastaRandomAccess refBase = new FastaRandomAccess(0);
        refBase.setup(ELEGANS_FASTA, null, null);

        Raw454Reader reader = new Raw454Reader(fnaFile, null);
        Assert.assertTrue(reader.hasNext());
        // The first three records must equal consecutive, non-overlapping reference slices of the
        // current read's length. For example, with reads of 100 bases, record 1 is compared with
        // the reference range 100 to 200.
        for (int i=0; i<3; i++) {
            Raw454Record record = reader.next();
            Assert.assertTrue(record.isValid());
            int start = i * record.getRead().length();
            int stop = (i +1) * record.getRead().length();
            String refSequence = refBase.getRandomSequence(start, stop);
            Assert.assertEquals(refSequence, record.getRead());
        }
        // The reference is no longer needed once the slice checks are done; the remaining records
        // are only checked for a non-empty read.
        refBase.close();
        int count = 0;
        while (reader.hasNext()) {
            Raw454Record record = reader.next();
            count++;
            Assert.assertTrue(record.getRead().length() > 0);
        }
        // The three records checked above are not part of this count, so the file must hold more
        // than 103 records in total.
        Assert.assertTrue(count > 100);
        System.out.println("There are " + count + " sequences");
    }

    @Test
    public void fastaConversion() throws IOException
    {
        createFNAFile();
        System.out.println(fnaFile.getAbsolutePath());
        // Converts the FNA file into the shared FASTQ file. The loop below then requires the same
        // number of records in the same order with identical reads.
        RawDataConverter converter = new RawDataConverter(fnaFile, null, fastqFile);
        converter.runJob();
        FastqReader fastqReader = new FastqReader(fastqFile);
        Raw454Reader fnaReader = new Raw454Reader(fnaFile, null);

        Assert.assertTrue(fnaReader.hasNext());
        Assert.assertTrue(fastqReader.hasNext());
        while (fastqReader.hasNext()) {
            Assert.assertTrue(fnaReader.hasNext());
            FastqRecord fastqRecord = fastqReader.next();
            Raw454Record fnaRecord = fnaReader.next();
            Assert.assertEquals(fastqRecord.getRead(), fnaRecord.getRead());
        }
        // After the FASTQ reader is used up, no FNA record may be left over, so the two files have
        // exactly the same record count.
        Assert.assertFalse(fnaReader.hasNext());
    }

    @Test
    public void testAlignment() throws IOException
    {
        // Fails early with a clear assertion if the reference data file is missing or empty,
        // instead of failing inside the aligner.
        Assert.assertTrue(new File(ELEGANS_FASTA).exists());
        Assert.assertTrue(new File(ELEGANS_FASTA).length() > 0);
        // Reuses the conversion test to regenerate both the FNA and FASTQ files, so this test also
        // covers that test's checks.
        fastaConversion();
        PatientRawData read = new PatientRawData("test");
        read.setRawSourceFile(fastqFile.getAbsolutePath());
        read.setReads(-1);

        // Describes the same chromosome 2 file that the reads were generated from, so most reads
        // should align.
        FrameWorkReference reference = new FrameWorkReference("");
        reference.setFile(ELEGANS_FASTA);
        reference.setChromosome("chr2");
        reference.setGene("");
        reference.setLength(-1);
        reference.setVersion("normal");
        reference.setSpecies("elegans");
        reference.setOffset(0);

        Gensearch2Aligner aligner = new Gensearch2Aligner(null, null, fastqFile, null, read, 1);
        List<FrameWorkReference> references = new ArrayList<>();
        references.add(reference);
        aligner.setReferences(references);
        List<ConfigOption> options = aligner.getOptions(true, -1, -1, -1, SequencingType.DNA, true);
        // Only the option whose flag is "-n" is changed; all other defaults returned by getOptions
        // are passed back unchanged.
        for (ConfigOption option : options) {
            if (option.getOption().equals("-n")) {
                System.out.println("Change option");
                option.setValue(SEQUENCES_TO_ALIGN);
            }
        }
        aligner.setOptions(options);

        aligner.runJob();
        Assert.assertNotNull(aligner.getAlignmentFile());
        // The alignment output file is only checked for a path and then deleted; the results are
        // read from the patient data object instead.
        new File(aligner.getAlignmentFile()).delete();
        Assert.assertEquals(1, read.getChildCount());
        ReferenceAlignment alignment = read.getAlignments().get(0);
        System.out.println(alignment.getSequences());
        // At least 80% of the requested 1000 sequences, that is more than 800, must be reported in
        // the single alignment.
        Assert.assertTrue(alignment.getSequences() > (double)SEQUENCES_TO_ALIGN * 0.8);
    }

    @AfterClass
    public static void tearDown()
    {
        fnaFile.delete();
        fastqFile.delete();
    }

}
