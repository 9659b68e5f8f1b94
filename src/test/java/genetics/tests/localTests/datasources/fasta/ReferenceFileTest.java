/*
 * Exercises two Reference implementations, FastaRandomAccess and ReferenceBinary, on a C. elegans
 * chromosome stored as FASTA and in binary form, plus a FASTA file that one test generates itself.
 * Tests that need a data file skip through Assume when it is absent. testGetRegionSequence is
 * shared by both implementations: it calls loadRegion with 0-based half-open coordinates, then
 * getRegionSequence, over cases aimed at chunk starts, chunk boundaries, positions past the end
 * and a longer span. The offset test writes its own FASTA into a TemporaryFolder, so it does not
 * depend on the data directory.
 */
package genetics.tests.localTests.datasources.fasta;

import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.binary.ReferenceBinary;
import genetics.lib.data.reference.fasta.FastaRandomAccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Testing the Reference File class
 */
public class ReferenceFileTest {
    private static final String ELEGANS_FASTA = "data/elegans/c.elegans_chr2.fasta";
    private static final String ELEGANS_BINARY = "data/elegans/c.elegans_chr2.bfa";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The one-second timeout bounds how long setup may take on the full chromosome file.
     */
    @Test(timeout = 1000)
    public void testReferenceFile() throws IOException {
        Assume.assumeTrue(new File(ELEGANS_FASTA).exists());
        FastaRandomAccess ref = new FastaRandomAccess(0);
        ref.setup(ELEGANS_FASTA, null, null);
        ref.close();
    }

    @Test(timeout = 500)
    public void testRegionSequenceFasta() throws IOException {
        Assume.assumeTrue(new File(ELEGANS_FASTA).exists());
        FastaRandomAccess ref = new FastaRandomAccess(0);
        ref.setup(ELEGANS_FASTA, null, null);
        testGetRegionSequence(ref);
        ref.close();
    }

    @Test(timeout = 500)
    public void testRegionSequenceBinaryFasta() {
        Assume.assumeTrue(new File(ELEGANS_BINARY).exists());
        ReferenceBinary ref = new ReferenceBinary(ELEGANS_BINARY, 0);
        testGetRegionSequence(ref);
    }

    @Test
    public void comparisonTest() throws IOException {
        Assume.assumeTrue(new File(ELEGANS_BINARY).exists());
        Assume.assumeTrue(new File(ELEGANS_FASTA).exists());
        FastaRandomAccess refFasta = new FastaRandomAccess(0);
        refFasta.setup(ELEGANS_FASTA, null, null);
        ReferenceBinary refBinary = new ReferenceBinary(ELEGANS_BINARY, 0);
        // Both implementations must return identical text for the same half-open ranges, 0 to 20
        // and 10 to 20.
        Assert.assertEquals(refFasta.getRandomSequence(0, 20), refBinary.getRandomSequence(0, 20));
        Assert.assertEquals(refFasta.getRandomSequence(10, 20), refBinary.getRandomSequence(10, 20));
        refFasta.close();
    }

    public void testGetRegionSequence(Reference ref) {
        ref.loadRegion(1, 5);
        String sequence = ref.getRegionSequence();
        // Half-open range 1 to 5 gives 5 - 1 = 4 bases.
        Assert.assertEquals(4, sequence.length());
        /*
         * Coordinates are 0-based half-open intervals,
         * so the region starts at the second letter of the sequence
         */
        Assert.assertTrue(sequence.startsWith("ctaa".toUpperCase()));

        // test with big start number, also for end
        ref.loadRegion(8, 10);
        sequence = ref.getRegionSequence();
        // Half-open range 8 to 10 gives 10 - 8 = 2 bases.
        Assert.assertEquals(2, sequence.length());

        // test whole first chunk
        ref.loadRegion(0, 100);
        sequence = ref.getRegionSequence();
        Assert.assertEquals(100, sequence.length());
        // The expected prefixes fit a six-base repeat "cctaag" from position 0: starting at 1
        // gives "ctaag", at 2 "taag", at 3 "aag".
        Assert.assertTrue(sequence.startsWith("cctaagcctaagccta".toUpperCase()));

        // test near the start of a chunk
        ref.loadRegion(1, 4);
        sequence = ref.getRegionSequence();
        Assert.assertEquals(3, sequence.length());
        Assert.assertTrue(sequence.startsWith("cta".toUpperCase()));

        // test a region shifted by one from the chunk start
        ref.loadRegion(1, 101);
        sequence = ref.getRegionSequence();
        Assert.assertEquals(100, sequence.length());
        Assert.assertTrue(sequence.startsWith("ctaagcctaagccta".toUpperCase()));

        // check regions crossing the end of the first chunk
        ref.loadRegion(2, 102);
        sequence = ref.getRegionSequence();
        Assert.assertEquals(100, sequence.length());
        Assert.assertTrue(sequence.startsWith("taagcctaagccta".toUpperCase()));

        ref.loadRegion(3, 103);
        sequence = ref.getRegionSequence();
        Assert.assertEquals(100, sequence.length());
        Assert.assertTrue(sequence.startsWith("aagcctaagccta".toUpperCase()));


        // check regions starting in the middle of a chunk
        ref.loadRegion(50, 150);
        sequence = ref.getRegionSequence();
        Assert.assertEquals(100, sequence.length());
        // Same six-base repeat: 50 mod 6 = 2 gives "taag", 49 mod 6 = 1 gives "ctaa", and 51 mod 6
        // = 3 gives "aag", matching the three cases here.
        Assert.assertTrue(sequence.startsWith("taagcctaa".toUpperCase()));

        ref.loadRegion(49, 149);
        sequence = ref.getRegionSequence();
        Assert.assertEquals(100, sequence.length());
        Assert.assertTrue(sequence.startsWith("ctaagcctaa".toUpperCase()));

        ref.loadRegion(51, 151);
        sequence = ref.getRegionSequence();
        Assert.assertEquals(100, sequence.length());
        Assert.assertTrue(sequence.startsWith("aagcctaa".toUpperCase()));


        // gtgactctgaccgtt starts at 255
        ref.loadRegion(255, 370);
        sequence = ref.getRegionSequence();
        Assert.assertTrue(sequence.startsWith("gtgactctgaccgtt".toUpperCase()));


        // a region beyond the end of the sequence is filled with gaps
        ref.loadRegion(100000000, 100000100);
        sequence = ref.getRegionSequence();
        Assert.assertTrue(sequence.startsWith("-----------".toUpperCase()));

        // check a longer region
        ref.loadRegion(200, 1000);
        // A span of 1000 - 200 = 800 bases, longer than the 100-base chunks exercised above.
        Assert.assertEquals(800, ref.getRegionSequence().length());
    }

    /**
     * With an offset, positions given to getRandomSequence include it, also inside the cached
     * window.
     */
    @Test
    public void testRandomSequenceWithOffset() throws IOException {
        // Builds 300 bases from "ACGT" indexed by i * 7 % 13 % 4, for example i = 0 gives A, 1
        // gives T, 2 gives C and 3 gives A, so a window shifted by a few positions yields a
        // different string.
        StringBuilder bases = new StringBuilder();
        StringBuilder fasta = new StringBuilder(">chr1\n");
        for (int i = 0; i < 300; i++) {
            bases.append("ACGT".charAt(i * 7 % 13 % 4));
            fasta.append(bases.charAt(i));
            // Adds a newline after every 60th base (i = 59, 119, ...), so the 300 bases fill five
            // full lines.
            if (i % 60 == 59) fasta.append('\n');
        }
        File file = folder.newFile("ref.fasta");
        Files.writeString(file.toPath(), fasta);
        // With offset 100, the call getRandomSequence(150, 170) maps to file bases 150 - 100 = 50
        // through 170 - 100 = 70, which is bases.substring(50, 70). loadRegion(200, 220) runs
        // first so that, as the method comment states, the read is checked inside the cached
        // window.
        FastaRandomAccess ref = new FastaRandomAccess(100);
        ref.setup(file.getPath(), null, null);
        ref.setMargin(50);
        ref.loadRegion(200, 220);
        Assert.assertEquals(bases.substring(50, 70), ref.getRandomSequence(150, 170));
        ref.close();
    }

    @Test
    public void testStrangeBug() throws IOException {
        Assume.assumeTrue(new File("data/egr2/EGR2-genomic-reference.fasta").exists());
        FastaRandomAccess ref = new FastaRandomAccess(0);
        ref.setup("data/egr2/EGR2-genomic-reference.fasta", null, null);
        // Loads a region in the middle of the file and then regions starting at 0, so a later
        // region may lie before an earlier one.
        ref.loadRegion(3020, 3050);
        String sequence = ref.getRegionSequence();
        Assert.assertTrue(sequence.startsWith("aagtg".toUpperCase()));
        Assert.assertEquals(30, sequence.length());
        ref.loadRegion(0, 50);
        sequence = ref.getRegionSequence();
        Assert.assertTrue(sequence.startsWith("ATGCAGCGTA".toUpperCase()));
        Assert.assertEquals(50, sequence.length());

        // A 140-base region must match at both ends as well as in length.
        ref.loadRegion(0, 140);
        sequence = ref.getRegionSequence();
        Assert.assertTrue(sequence.startsWith("ATGCAGCGTAGCTCTT".toUpperCase()));
        Assert.assertTrue(sequence.endsWith("GCCTTCTACTGGCA".toUpperCase()));
        Assert.assertEquals(140, sequence.length());
        ref.close();
    }

}
