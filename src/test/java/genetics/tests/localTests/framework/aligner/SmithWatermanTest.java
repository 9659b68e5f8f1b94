/*
 * Tests the static SmithWaterman.align, which takes the same arguments as Gotoh.align but needs no
 * instance. The inputs and expected results match GotohTest except in testBasicAlignment4, where
 * this aligner is expected to skip a reference base with D instead of mismatching it. The boolean
 * is true only in the left half of the split test.
 */
package genetics.tests.localTests.framework.aligner;

import genetics.lib.algos.alignment.SimpleAlignment;
import genetics.lib.algos.alignment.SmithWaterman;
import genetics.lib.tools.Utils;

import org.junit.Assert;
import org.junit.Test;

/**
 * Basic tests for Smith-Waterman aligner
 */
public class SmithWatermanTest {

    @Test
    public void testBasicAlignment(){
        final byte[] reference = Utils.stringToBytesASCII("AGCG");
        final byte[] sequence = Utils.stringToBytesASCII("AGGG");

        // A=A, G=G, C against G gives X, G=G, starting at reference index 0.
        final String cigar = "MMXM";

        final SimpleAlignment alignment = SmithWaterman.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }

    @Test
    public void testBasicAlignment2(){
        final byte[] reference = Utils.stringToBytesASCII("AGCG");
        final byte[] sequence = Utils.stringToBytesASCII("AGG");

        // "AG" matches reference indexes 0 and 1, and the last sequence G is clipped.
        final String cigar = "MMS";

        final SimpleAlignment alignment = SmithWaterman.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }

    @Test
    public void testBasicAlignment3(){
        final byte[] reference = Utils.stringToBytesASCII("AGG");
        final byte[] sequence = Utils.stringToBytesASCII("AGCG");

        // "AG" matches, and the sequence's trailing "CG" is clipped.
        final String cigar = "MMSS";

        final SimpleAlignment alignment = SmithWaterman.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }


    @Test
    public void testBasicAlignment4(){
        final byte[] reference = Utils.stringToBytesASCII("AAGAAGAA");
        final byte[] sequence = Utils.stringToBytesASCII("AACAAAA");

        // The eight columns use the whole reference: "AA", G against C as X, "AA", the reference G
        // at index 5 as D, then the sequence's last "AA" on reference indexes 6 and 7. The 7 non-D
        // columns equal the sequence length.
        final String cigar = "MMXMMDMM";

        final SimpleAlignment alignment = SmithWaterman.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }

    @Test
    public void testBasicAlignment5(){
        final byte[] reference = Utils.stringToBytesASCII("ACACACTA");
        final byte[] sequence = Utils.stringToBytesASCII("CAC");

        // "CAC" could start at reference index 1 or 3; the result must pick 3.
        final String cigar = "MMM";

        final SimpleAlignment alignment = SmithWaterman.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(3, alignment.refStart);
    }

    @Test
    public void testBasicAlignment6(){
        final byte[] reference = Utils.stringToBytesASCII("ACACACTA");
        final byte[] sequence = Utils.stringToBytesASCII("TTTCACTA");

        // "TTT" is clipped, and "CACTA" matches reference indexes 3 to 7.
        final String cigar = "SSSMMMMM";

        final SimpleAlignment alignment = SmithWaterman.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(3, alignment.refStart);
    }

    @Test
    public void testBasicAlignmentWikipediaEnglish(){
        final byte[] reference = Utils.stringToBytesASCII("ACACACTA");
        final byte[] sequence = Utils.stringToBytesASCII("AGCACACA");

        // Sequence "AGC" is clipped, and "ACACA" matches reference indexes 0 to 4.
        final String cigar = "SSSMMMMM";

        final SimpleAlignment alignment = SmithWaterman.align(reference, 0, reference.length, sequence, 0, sequence.length, false, 0);

        Assert.assertEquals(cigar, alignment.cigar);
        Assert.assertEquals(0, alignment.refStart);
    }


    @Test
    public void testSplittedAlignment(){
        final byte[] reference = Utils.stringToBytesASCII("ATACTGATCATTGGCATGGCATTAGCGCATTTTCGA");
        final byte[] sequence = Utils.stringToBytesASCII("CATGGCAT");

        // The window [12,18) "GGCATG" contains "CATG" at offset 2, which gives four matches.
        SimpleAlignment left = SmithWaterman.align(reference, 12, 6, sequence, 0, 4, true, 0);
        Assert.assertEquals("MMMM", left.cigar);


        // The window [18,24) "GCATTA" is matched by the second half "GCAT"; the cigar has only
        // four letters.
        SimpleAlignment right = SmithWaterman.align(reference, 18, 6, sequence, 4, 4, false, 0);
        Assert.assertEquals("MMMM", right.cigar);

    }
}
