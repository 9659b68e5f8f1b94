package genetics.tests.localTests.framework.aligner;

import genetics.lib.algos.alignment.Gotoh;
import genetics.lib.algos.alignment.GotohFast;
import genetics.lib.algos.alignment.SimpleAlignment;
import genetics.lib.tools.Utils;

import org.junit.Assert;
import org.junit.Test;

/**
 * Basic tests for the fast Gotoh aligner
 */

public class GotohFastTest {

    private final static GotohFast GOTOH_FAST = new GotohFast(-2, -9, 3);

    @Test
    public void testBasicAlignment() {
        final byte[] reference = Utils.stringToBytesASCII("AGCG");
        final byte[] sequence = Utils.stringToBytesASCII("AGGG");

        // Column by column: A=A, G=G, C against G gives X, then G=G, so there are four columns
        // starting at reference index 0.
        final String cigar = "MMXM";

        final SimpleAlignment alignment = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 0, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }


    @Test
    public void testBasicAlignment2() {
        final byte[] reference = Utils.stringToBytesASCII("GCGA");
        final byte[] sequence = Utils.stringToBytesASCII("GGA");

        // The leading sequence G is clipped (S), and "GA" lands on reference indexes 2 and 3,
        // hence refStart 2.
        final String cigar = "SMM";

        final SimpleAlignment alignment = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 0, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(2, alignment.refStart);
    }

    @Test
    public void testBasicAlignment3() {
        final byte[] reference = Utils.stringToBytesASCII("AGG");
        final byte[] sequence = Utils.stringToBytesASCII("AGCG");

        // Only the final sequence G is kept, placed on reference index 2, and the first three
        // sequence bases are clipped; GotohTest expects "MMSS" at 0 for the same pair.
        final String cigar = "SSSM";

        final SimpleAlignment alignment = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 0, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(2, alignment.refStart);
    }

    /**
     * This test makes cigar truncation
     */
    @Test
    public void testBasicAlignment4() {
        final byte[] reference = Utils.stringToBytesASCII("AAGAAGAA");
        final byte[] sequence = Utils.stringToBytesASCII("ACAAGAA");

        // The sequence's first two bases "AC" are clipped, and "AAGAA" is matched to reference
        // indexes 3 to 7, which also read "AAGAA".
        final String cigar = "SSMMMMM";


        final SimpleAlignment alignment = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 1, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(3, alignment.refStart);
    }

    @Test
    public void testIndelAlignment(){
        final byte[] reference = Utils.stringToBytesASCII("GTGGATTCACTGACAGATATAAATTGT");
        final byte[] sequence = Utils.stringToBytesASCII("GTGGATTCACTAGATATAATTCACAGATATAAATTGT");

        // 11 matches ("GTGGATTCACT"), ten inserted sequence bases, one mismatch, then 15 matches;
        // the columns that use the reference are 11+1+15=27, the reference length, and all 37 use
        // the sequence.
        final String cigar = "MMMMMMMMMMMIIIIIIIIIIXMMMMMMMMMMMMMMM";

        // The eighth argument 12 exceeds the 10-base length difference between the inputs.
        final SimpleAlignment alignment = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 12, 0);
        Gotoh gototh = new Gotoh(-2, -9, 3);
        // Gotoh's cigar is only printed beside GotohFast's; only GotohFast's result is asserted.
        SimpleAlignment alignment2 = gototh.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        System.out.println(alignment.cigar);
        System.out.println(alignment2.cigar);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }


    @Test
    public void testBasicAlignment5() {
        final byte[] reference = Utils.stringToBytesASCII("ACACACTA");
        final byte[] sequence = Utils.stringToBytesASCII("CTA");

        // "CTA" occurs in the reference only at index 5, so refStart must be 5.
        final String cigar = "MMM";

        final SimpleAlignment alignment = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 0, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(5, alignment.refStart);
    }

    @Test
    public void testBasicAlignment6() {
        final byte[] reference = Utils.stringToBytesASCII("ACACACTA");
        final byte[] sequence = Utils.stringToBytesASCII("TTTCACTA");

        // "TTT" is clipped, and "CACTA" equals reference indexes 3 to 7, giving refStart 3.
        final String cigar = "SSSMMMMM";

        final SimpleAlignment alignment = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 0, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(3, alignment.refStart);
    }

    @Test
    public void testSplittedAlignment(){
        final byte[] reference = Utils.stringToBytesASCII("ATACTGATCATTGGCATGGCATTAGCGCATTTTCGA");
        final byte[] sequence = Utils.stringToBytesASCII("CATGGCAT");

        // The reference window starts at 12 and spans 6 bases ("GGCATG"); the sequence's first
        // four bases "CATG" fit inside it as four matches.
        SimpleAlignment left = GOTOH_FAST.align(reference, 12, 6, sequence, 0, 4, 0, 0, 0);
        Assert.assertEquals("MMMM", left.cigar);


        // The window [18,22) reads "GCAT", which equals sequence indexes 4 to 7, so the two halves
        // together cover "CATGGCAT".
        SimpleAlignment right = GOTOH_FAST.align(reference, 18, 4, sequence, 4, 4, 0, 0, 0);
        Assert.assertEquals("MMMM", right.cigar);

    }


    @Test
    public void doubleDeletionTest(){
        final byte[] reference = Utils.stringToBytesASCII("CCCCCTAAAGCCCCC");
        final byte[] sequence = Utils.stringToBytesASCII("CCCCCTAGCCCCC");

        // "CCCCCTA" matches, the reference's "AA" at indexes 7 and 8 is deleted, then "GCCCCC"
        // matches: 15 columns, the reference length, with the eighth argument equal to the two D
        // letters.
        final SimpleAlignment left = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 2, 0);
        Assert.assertEquals("MMMMMMMDDMMMMMM", left.cigar);
    }


    @Test
    public void trippleDeletionTest(){
        final byte[] reference = Utils.stringToBytesASCII("CCCCCTAGGAGCCCCC");
        final byte[] sequence = Utils.stringToBytesASCII("CCCCCTAGCCCCC");

        // "CCCCCTAG" matches, reference "GAG" at indexes 8 to 10 is deleted, then "CCCCC" matches;
        // the eighth argument 3 equals the D count.
        final SimpleAlignment left = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 3, 0);
        Assert.assertEquals("MMMMMMMMDDDMMMMM", left.cigar);
    }


    @Test
    public void trippleInsertioBug(){
        final byte[] reference = Utils.stringToBytesASCII("TTATGGGAT");
        final byte[] sequence = Utils.stringToBytesASCII("TTATGGGGAAT");

        // "TTATGGG" matches, sequence "GA" is inserted, and "AT" matches the reference's last two
        // bases; the 11 columns equal the sequence length.
        final SimpleAlignment left = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0, sequence.length, 0, 2, 0);
        Assert.assertEquals("MMMMMMMIIMM", left.cigar);
    }

    @Test
    public void bigDuplication(){
        final byte[] reference = Utils.stringToBytesASCII("ATGTGACTTTATGCGCGATGCTATCGTACGGCATGCATATGCCGGATTTACGATCGTACGATGCGTGACTGATCGATCGGGCATATCTACGTAGCTATATTAGCGCCTATAGCTAGGGCTATCG");
        final byte[] sequence = Utils.stringToBytesASCII("ATGTGACTTTATGCGCGATGCTATCGTACGGCATGCATATGCCGGATTTACGATCGTACGATGCGTGACTGATCGATCGGGCATATCTACATATGCCGGATTTACGATCGTACGATGCGTGACTGATCGATCGGGCATATCTACGTAGCTATATTAGCGCCTATAGCTAGGGCTATCG");

        // The sequence repeats a stretch of the reference. The seventh argument is 5 and the
        // eighth is twice the length difference; the cigar is printed and not asserted.
        final SimpleAlignment left = GOTOH_FAST.align(reference, 0, reference.length, sequence, 0,
                sequence.length, 5, (Math.abs(reference.length - sequence.length) * 2), 0);

        System.out.println(left.cigar);
    }


}
