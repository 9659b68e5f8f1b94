/*
 * Checks that reference-sequence readers return the right bases from remote files. ReferenceHttp
 * and FastaRandomAccess are set up from a URL; ReferenceBinary takes the URL in its constructor.
 * Each read is a loadRegion(start, end) call followed by getRegionSequence, which returns the
 * bases of the last loaded region in upper case. One shared helper runs the same position checks
 * on the FASTA and binary copies of one chromosome, so both formats must agree.
 */
package genetics.tests.localAndHttp;

import genetics.apps.visualization.viewer.data.dataSources.http.ReferenceHttp;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.binary.ReferenceBinary;
import genetics.lib.data.reference.fasta.FastaRandomAccess;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReferenceHttpTest {

    public static final String ELEGANS_FASTA = "http://www.data-host.example/sampleuser/genetics/c.elegans_chr2.fasta";

    private static final String ELEGANS_BFA = "http://www.data-host.example/sampleuser/genetics/c.elegans_chr2.bfa";

    @Test
    public void testReferenceHttp() {
        ReferenceHttp ref = new ReferenceHttp(0);
        ref.setup(ELEGANS_FASTA, null, null);
        ref.close();
    }

    @Test
    public void testGetRegionSequenceFasta() {
        ReferenceHttp ref = new ReferenceHttp(0);
        ref.setup(ELEGANS_FASTA, null, null);

        testGetRegionSequence(ref);
        ref.close();
    }

    @Test
    public void testGetRegionSequenceBinary() {
        Reference ref = new ReferenceBinary(ELEGANS_BFA, 0);

        testGetRegionSequence(ref);
    }

    public void testGetRegionSequence(Reference ref) {
        assertTrue(ref.isReady());
        // Regions are 0-based with the end excluded, so the length is end minus start: 0..100
        // gives 100 and 50..250 gives 200.
        ref.loadRegion(0, 100);
        String sequence;
        sequence = ref.getRegionSequence();
        assertEquals(100, sequence.length());
        assertTrue(sequence.startsWith("cctaagcctaagccta".toUpperCase()));

        ref.loadRegion(50, 150);
        sequence = ref.getRegionSequence();
        assertEquals(100, sequence.length());
        assertTrue(sequence.startsWith("taagcctaa".toUpperCase()));

        ref.loadRegion(50, 250);
        sequence = ref.getRegionSequence();
        assertEquals(200, sequence.length());
        assertTrue(sequence.startsWith("taagcctaa".toUpperCase()));

        // The sequence repeats CCTAAG from position 0. Start 49 is 1 into the repeat and reads
        // CTAAG, 50 reads TAAG, and 51 reads AAG, so a shift of one in start shifts the text by
        // one base.
        ref.loadRegion(49, 149);
        sequence = ref.getRegionSequence();
        assertEquals(100, sequence.length());
        assertTrue(sequence.startsWith("ctaagcctaa".toUpperCase()));

        ref.loadRegion(51, 151);
        sequence = ref.getRegionSequence();
        assertEquals(100, sequence.length());
        assertTrue(sequence.startsWith("aagcctaa".toUpperCase()));

        ref.loadRegion(255, 370);
        sequence = ref.getRegionSequence();
        assertTrue(sequence.startsWith("gtgactctgaccgtt".toUpperCase()));

        ref.loadRegion(23255, 23370);
        sequence = ref.getRegionSequence();
        assertFalse(sequence.startsWith("-----------".toUpperCase()));

        ref.loadRegion(223255, 223370);
        sequence = ref.getRegionSequence();
        System.out.println(sequence);
        assertFalse(sequence.startsWith("-----------".toUpperCase()));

        // Far past the chromosome end the reader pads the result with '-' rather than failing.
        ref.loadRegion(100000000, 100000100);
        sequence = ref.getRegionSequence();
        System.out.println(sequence);
        assertTrue(sequence.startsWith("-----------".toUpperCase()));
    }

    @Test
    public void testStrangeBug() {
        ReferenceHttp ref = new ReferenceHttp(0);
        ref.setup("http://www.data-host.example/sampleuser/genetics/EGR2-genomic-reference.fasta", null, null);

        String sequence;

        ref.loadRegion(0, 50);
        sequence = ref.getRegionSequence();
        assertTrue(sequence.startsWith("ATGCAGCGTA".toUpperCase()));
        assertEquals(50, sequence.length());

        // 3020..3050 yields 30 bases, again end minus start.
        ref.loadRegion(3020, 3050);
        sequence = ref.getRegionSequence();
        assertTrue(sequence.startsWith("aagtg".toUpperCase()));
        assertEquals(30, sequence.length());

        // An earlier region is reloaded after a later one, and the full 140 bases must match at
        // both ends.
        ref.loadRegion(0, 140);
        sequence = ref.getRegionSequence();
        assertTrue(sequence.startsWith("ATGCAGCGTAGCTCTT".toUpperCase()));
        assertTrue(sequence.endsWith("GCCTTCTACTGGCA".toUpperCase()));
        assertEquals(140, sequence.length());

        ref.close();
    }

    @Test
    public void zipped() throws IOException {
        // FastaRandomAccess accepts both zip and gzip URLs; bases are read only from the zip one,
        // while the gzip one is only checked for readiness.
        FastaRandomAccess ref = new FastaRandomAccess(0);
        ref.setup("http://www.data-host.example/gensearchngs/data/chrII.fa.zip", null, null);

        assertTrue(ref.isReady());
        ref.loadRegion(0, 10);
        assertEquals("CCTAAGCCTA", ref.getRegionSequence());
        ref.close();

        ref = new FastaRandomAccess(0);
        ref.setup("http://www.data-host.example/gensearchngs/data/chrII.fa.gz", null, null);
        assertTrue(ref.isReady());
        ref.close();
    }

}
