package genetics.tests.localTests.framework.aligner;

import genetics.lib.algos.alignment.Gotoh;
import genetics.lib.algos.alignment.SimpleAlignment;
import genetics.lib.tools.Utils;

import org.junit.Assert;
import org.junit.Test;

/**
 * Basic tests for Gotoh aligner
 */

public class GotohTest {

    private final static Gotoh GOTOH = new Gotoh(-2, -9, 3);

    @Test
    public void testBasicAlignment() {
        final byte[] reference = Utils.stringToBytesASCII("AGCG");
        final byte[] sequence = Utils.stringToBytesASCII("AGGG");

        // A and G match, C against G is a mismatch, and the last G matches: four columns from
        // reference index 0.
        final String cigar = "MMXM";

        final SimpleAlignment alignment = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }


    @Test
    public void testBasicAlignment2() {
        final byte[] reference = Utils.stringToBytesASCII("AGCG");
        final byte[] sequence = Utils.stringToBytesASCII("AGG");

        // "AG" is matched to reference indexes 0 and 1, and the trailing sequence G is clipped
        // rather than skipping reference C with a D; NeedlemanWunschTest expects "MMDM" for this
        // pair.
        final String cigar = "MMS";

        final SimpleAlignment alignment = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }

    @Test
    public void testBasicAlignment3() {
        final byte[] reference = Utils.stringToBytesASCII("AGG");
        final byte[] sequence = Utils.stringToBytesASCII("AGCG");

        // "AG" is matched and the sequence's "CG" is clipped; GotohFastTest expects "SSSM" at 2
        // for the same pair.
        final String cigar = "MMSS";

        final SimpleAlignment alignment = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }


    @Test
    public void testBasicAlignment4() {
        final byte[] reference = Utils.stringToBytesASCII("AAGAAGAA");
        final byte[] sequence = Utils.stringToBytesASCII("AACAAAA");

        // Seven columns cover reference indexes 0 to 6 ("AAGAAGA"). G against C at column 2 and G
        // against A at column 5 are mismatches, and the reference's last A is left out.
        // SmithWatermanTest expects "MMXMMDMM".
        final String cigar = "MMXMMXM";

        final SimpleAlignment alignment = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }

    @Test
    public void testBasicAlignment5() {
        final byte[] reference = Utils.stringToBytesASCII("ACACACTA");
        final byte[] sequence = Utils.stringToBytesASCII("CAC");

        // "CAC" occurs at reference indexes 1 and 3; the expected start is 3.
        final String cigar = "MMM";

        final SimpleAlignment alignment = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(3, alignment.refStart);
    }

    @Test
    public void testBasicAlignment6() {
        final byte[] reference = Utils.stringToBytesASCII("ACACACTA");
        final byte[] sequence = Utils.stringToBytesASCII("TTTCACTA");

        // "TTT" is clipped, and "CACTA" equals reference indexes 3 to 7.
        final String cigar = "SSSMMMMM";

        final SimpleAlignment alignment = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(3, alignment.refStart);
    }

    @Test
    public void testBasicAlignmentWikipediaEnglish() {
        final byte[] reference = Utils.stringToBytesASCII("ACACACTA");
        final byte[] sequence = Utils.stringToBytesASCII("AGCACACA");

        // Sequence "AGC" is clipped, then "ACACA" from sequence index 3 matches reference indexes
        // 0 to 4, so refStart is 0 even though the cigar opens with S.
        final String cigar = "SSSMMMMM";

        final SimpleAlignment alignment = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }


    @Test
    public void testSplittedAlignment(){
        final byte[] reference = Utils.stringToBytesASCII("ATACTGATCATTGGCATGGCATTAGCGCATTTTCGA");
        final byte[] sequence = Utils.stringToBytesASCII("CATGGCAT");

        // The window [12,18) "GGCATG" holds "CATG" at offset 2; the boolean is true for this half
        // only.
        SimpleAlignment left = GOTOH.align(reference, 12, 6, sequence, 0, 4, true, 0);
        Assert.assertEquals("MMMM", left.cigar);


        // The window [18,24) "GCATTA" is six bases long, unlike GotohFastTest's four. The cigar
        // covers only the four sequence bases "GCAT", so the unused "TA" adds no letters.
        SimpleAlignment right = GOTOH.align(reference, 18, 6, sequence, 4, 4, false, 0);
        Assert.assertEquals("MMMM", right.cigar);

    }


    @Test
    public void doubleDeletionTest(){
        final byte[] reference = Utils.stringToBytesASCII("CCCCCTAAAGCCCCC");
        final byte[] sequence = Utils.stringToBytesASCII("CCCCCTAGCCCCC");

        // Same expectation as GotohFastTest's double deletion: reference "AA" at indexes 7 and 8
        // becomes DD.
        final SimpleAlignment left = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, true, 0);
        Assert.assertEquals("MMMMMMMDDMMMMMM", left.cigar);
    }


    @Test
    public void trippleDeletionTest(){
        final byte[] reference = Utils.stringToBytesASCII("CCCCCTAGGAGCCCCC");
        final byte[] sequence = Utils.stringToBytesASCII("CCCCCTAGCCCCC");

        // Reference "GAG" at indexes 8 to 10 becomes DDD between 8 and 5 matches.
        final SimpleAlignment left = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, true, 0);
        Assert.assertEquals("MMMMMMMMDDDMMMMM", left.cigar);
    }


    @Test
    public void trippleInsertioBug(){
        final byte[] reference = Utils.stringToBytesASCII("TTATGGGAT");
        final byte[] sequence = Utils.stringToBytesASCII("TTATGGGGAAT");

        final SimpleAlignment left = GOTOH.align(reference, 0, reference.length, sequence, 0, sequence.length, true, 0);
        // Sequence "GA" after "TTATGGG" becomes II, and the last "AT" matches.
        Assert.assertEquals("MMMMMMMIIMM", left.cigar);
    }
}
