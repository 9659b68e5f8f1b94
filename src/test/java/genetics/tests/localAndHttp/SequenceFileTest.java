/*
 * Tests SequenceBAM on bad paths and on local BAM files. The constructor takes a file path and an
 * index path (null in most tests) and throws IOException when it cannot open the file. Reads are
 * queried per region: loadRegion(start, end) sets the window, and the region bounds and the read,
 * quality and sequence getters then describe it. Tests needing a file under data/ are skipped
 * through Assume when that file is absent.
 */
package genetics.tests.localAndHttp;

import genetics.lib.data.alignments.bam.SequenceBAM;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Ignore;
import org.junit.Test;

public class SequenceFileTest {

    /**
     * Reassigned in each test; JUnit 4 creates a new test instance per method, so nothing carries
     * over between tests.
     */
    SequenceBAM testSequence;

    /**
     * The IOException comes from the constructor, so the isReady assertion after it is never
     * reached.
     */
    @Test(expected = IOException.class)
    public void testNull() throws IOException {
        testSequence = new SequenceBAM(null, null);
        assertFalse(testSequence.isReady());
    }

    @Test(expected = IOException.class)
    public void testEmtpy() throws IOException {
        testSequence = new SequenceBAM("", "");
        assertFalse(testSequence.isReady());
    }

    @Test(expected = IOException.class)
    public void testFake() throws IOException {
        testSequence = new SequenceBAM("asdf", "asdf");
        assertFalse(testSequence.isReady());
    }

    @Test
    public void testEcoli() throws IOException {
        // A missing file marks the test as skipped, not failed.
        Assume.assumeTrue(new File("data/ecoli/test.bam").exists());

        testSequence = new SequenceBAM("data/ecoli/test.bam", null);
        assertTrue(testSequence.isReady());
        // Opening the same file a second time must also yield a ready reader.
        testSequence = new SequenceBAM("data/ecoli/test.bam", null);
        assertTrue(testSequence.isReady());
    }

    @Test
    public void testGetSize() throws IOException {
        Assume.assumeTrue(new File("data/ecoli/test.bam").exists());

        testSequence = new SequenceBAM("data/ecoli/test.bam", null);
        assertEquals(4938920, testSequence.getLength());
    }

    @Test
    public void testIntervalAndUnmapped() throws IOException {
        Assume.assumeTrue(new File("data/ecoli/test.bam").exists());

        testSequence = new SequenceBAM("data/ecoli/test.bam", null);
        // Loading the whole length as one region counts 677 reads.
        testSequence.loadRegion(0, testSequence.getLength());
        assertEquals(677, testSequence.getRegionReads());
    }

    @Test
    public void testVarious() throws IOException {
        Assume.assumeTrue(new File("data/ecoli/test.bam").exists());

        testSequence = new SequenceBAM("data/ecoli/test.bam", null);
        testSequence.loadRegion(1000, 2000);
        // The quality list has one entry per position, 2000 minus 1000. Repeating the call, or
        // reloading the same region, gives the same size.
        assertEquals(1000, testSequence.getRegionQuality().size());
        assertEquals(1000, testSequence.getRegionQuality().size());

        testSequence.loadRegion(1000, 2000);
        assertEquals(1000, testSequence.getRegionQuality().size());
    }

    @Ignore
    @Test
    public void testHTTP() throws IOException {
        // Ignored; it pairs a remote BAM with a local index path.
        testSequence = new SequenceBAM("http://www.data-host.example/sampleuser/genetics/c_elegans_test.bam", "data/elegans/c_elegans_test.bam.bai");
        testSequence.loadRegion(0, 20000);
        assertEquals(true, testSequence.getRegionReads() > 0);
        assertEquals(testSequence.getRegionStart(), 0);
        assertEquals(testSequence.getRegionEnd(), 20000);
    }

    @Test
    public void notLoadingBugTest() throws IOException {
        Assume.assumeTrue(new File("data/elegans/c_elegans_test.bam").exists());

        testSequence = new SequenceBAM("data/elegans/c_elegans_test.bam", null);
        // This 91-position window must contain exactly one read.
        testSequence.loadRegion(12445586, 12445677);
        assertEquals(1, testSequence.getRegionReads());
    }

    @Test
    public void unloadRegionBugTest() throws IOException {
        Assume.assumeTrue(new File("data/elegans/c_elegans_test.bam").exists());

        testSequence = new SequenceBAM("data/elegans/c_elegans_test.bam", null);
        testSequence.loadRegion(500, 700);
        assertEquals(500, testSequence.getRegionStart());
        assertEquals(700, testSequence.getRegionEnd());
        // Unloading keeps the start at 500 and collapses the end to it, leaving an empty region.
        testSequence.unloadRegion();
        assertEquals(500, testSequence.getRegionStart());
        assertEquals(500, testSequence.getRegionEnd());
    }

    @Test
    public void testQualityLoadingBasics() throws IOException {
        Assume.assumeTrue(new File("data/elegans/c_elegans_test.bam").exists());

        testSequence = new SequenceBAM("data/elegans/c_elegans_test.bam", null);
        testSequence.loadRegion(79441, 79527);
        // Index 0 is the first read of the loaded region.
        String read = testSequence.getRegionReadSequence(0);
        System.out.println(read);
        assertTrue(read.startsWith("GCAA"));
    }


}
