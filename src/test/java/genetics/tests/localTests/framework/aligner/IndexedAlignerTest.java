/*
 * Runs JUnit checks on the gensearch2 alignment helpers, using small hand-written reads,
 * references and per-base cigar strings in which M, X, I, D and S mark one event each.
 * AlignerTools is checked for run-length compression, for indel improvement (the expected results
 * put a match where a mismatch sat next to an indel) and for normalization that slides indels
 * across repeated bases to the left or right. One static AlignmentWorker is checked for cigar
 * scoring, for cutting poorly aligned ends into skipped bases while returning a reference offset,
 * and for side-skip correction. Seeded alignment through getBestAlignmentAtPos, the complexity
 * formula of Gensearch2Aligner and the mixSortPos sort get spot checks against known answers.
 */
package genetics.tests.localTests.framework.aligner;

import genetics.apps.framework.data.external.align.gensearch2.AlignerTools;
import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.data.external.align.gensearch2.data.AlignmentBean;
import genetics.apps.framework.data.external.align.gensearch2.workers.AlignmentWorker;
import genetics.apps.framework.data.external.align.gensearch2.workers.Candidate;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test class for the different aligners.
 */
public class IndexedAlignerTest {
    
    /**
     * Shared alignment worker used by the tests.
     */
    private static final AlignmentWorker WORKER = new AlignmentWorker();

    /**
     * Test that a series of events can be represented in a compressed format.
     */
    @Test
    public void testCigarCompression() {
        // Compression writes each run as a count followed by its symbol, so four M become "4M".
        String cigar = AlignerTools.compressCigar("MMMM");
        Assert.assertEquals("4M", cigar);

        // A run of length one still gets an explicit count, which is why the single A at each end
        // becomes "1A" and not just "A".
        cigar = AlignerTools.compressCigar("AMMMMA");
        Assert.assertEquals("1A4M1A", cigar);

        // Runs are split wherever the symbol changes, and lower-case symbols are counted like any
        // other, giving 1A, 2M, 1e, 2M, 1A.
        cigar = AlignerTools.compressCigar("AMMeMMA");
        Assert.assertEquals("1A2M1e2M1A", cigar);
    }
    
    /**
     * Test for a helper tool to improve scoring of indels.
     */
    @Test
    public void testImproveIndelSpliced() {
        // Both cases here keep the input unchanged, so the expected string equals the cigar even
        // though it holds a long N run and an I.
        byte[] ref = "ACGGGGGGGGGGGGTGG".getBytes();
        byte[] read = "ACATGG".getBytes();
        String cigar =       "MMNNNNNNNNNNNNIMMM";
        String expected =    "MMNNNNNNNNNNNNIMMM";

        String result = AlignerTools.improveIndel(cigar, read, ref, 1);
        Assert.assertEquals(expected, result);

        // Same shape as the previous case with an extra M before the insertion; again the expected
        // cigar is identical to the input.
        ref = "ACGGGGGGGGGGGGCTGG".getBytes();
        read = "ACCATGG".getBytes();
        cigar =       "MMNNNNNNNNNNNNMIMMM";
        expected =    "MMNNNNNNNNNNNNMIMMM";

        result = AlignerTools.improveIndel(cigar, read, ref, 1);
        Assert.assertEquals(expected, result);
    }

    /**
     * Test for a helper tool to improve scoring of indels.
     */
    @Test
    public void testImproveIndel() {
        // A cigar with only matches has no indel to change, so the result must equal the input.
        byte[] ref = "ACTGG".getBytes();
        byte[] read = "ACTGG".getBytes();
        String cigar =       "MMMMM";
        String expected =    "MMMMM";

        String result = AlignerTools.improveIndel(cigar, read, ref, 1);
        Assert.assertEquals(expected, result);

        // In this case and the next one the mismatches next to the insertion disappear, and the
        // last argument is 1 where the cigar starts with S.
        ref =    "ATGG".getBytes();
        read =   "TCTGG".getBytes();
        cigar =       "SXIMM";
        expected =    "SIMMM";

        result = AlignerTools.improveIndel(cigar, read, ref, 1);
        Assert.assertEquals(expected, result);

        ref =       "ACTGG".getBytes();
        read =   "TACTGG".getBytes();
        cigar =      "SXXIMM";
        expected =    "SIMMMM";

        result = AlignerTools.improveIndel(cigar, read, ref, 1);
        Assert.assertEquals(expected, result);

        ref =       "ACTGG".getBytes();
        read =   "TACTGG".getBytes();
        cigar =      "XXIMMM";
        expected =    "IMMMMM";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        ref =       "ACTGG".getBytes();
        read =   "ACGTGG".getBytes();
        cigar =      "IXXMMM";
        expected =    "MMIMMM";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);

        // Read ACTGT over reference ACTG: the trailing X X sit after the insertion, and the
        // expected cigar puts the two matches first and the single inserted base last.
        ref =          "ACTG".getBytes();
        read =         "ACTGT".getBytes();
        cigar =        "MMIXX";
        expected =     "MMMMI";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        ref =         "ACTG".getBytes();
        read =          "ATG".getBytes();
        cigar =         "MXDM";
        expected =      "MDMM";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);

        ref =          "AGTC".getBytes();
        read =           "GTC".getBytes();
        cigar =        "XXDM";
        expected =     "DMMM";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);

        ref =           "ACTGA".getBytes();
        read =          "ACTG".getBytes();
        cigar =         "MMDXX";
        expected =      "MMMMD";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);

        ref =         "ATGATG".getBytes();
        read =        "AGAG".getBytes();
        cigar =       "MXDMXD";
        expected =    "MDMMDM";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);

        ref =         "ATGATG".getBytes();
        read =        "ATAT".getBytes();
        cigar =       "MDXMDX";
        expected =    "MMDMMD";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);

        ref =         "AGAG".getBytes();
        read =        "ATGATG".getBytes();
        cigar =       "MXIMXI";
        expected =    "MIMMIM";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);

        ref =         "ATAT".getBytes();
        read =        "ATGATG".getBytes();
        cigar =         "MIXMIX";
        expected =      "MMIMMI";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        ref =           "ACT".getBytes();
        read =        "GAGCTG".getBytes();
        cigar =         "IMIMIX";
        expected =      "IMIMMI";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // Mirror of the previous case with deletions at the front; only the trailing I X pair is
        // swapped into M I.
        ref =           "GAGCT".getBytes();
        read =          "ACTG".getBytes();
        cigar =         "DMDMIX";
        expected =      "DMDMMI";

        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
    }

    /**
     * Special test cases where the normalization will overflow.
     */
    @Test
    public void testOverflows() {
        // The deletion run fills the whole cigar; the expected output is the input unchanged.
        byte[] ref = "CATTT".getBytes();
        byte[] read = "CATT".getBytes();
        String cigar =     "DDD";
        String expected =  "DDD";
        String result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // The deletion is the last event in the cigar, and normalization must return the cigar as
        // it was.
        ref = "CGA".getBytes();
        read = "C".getBytes();
        cigar =       "MD";
        expected =    "MD";
        result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
    }


    /**
     * Test for the helper tools used in the aligner algorithms. This tests
     * one specific case.
     */
    @Test
    public void testIndelCorrection() {
        // Trace of the expected result: the input pairs A A with A A, then C against G as a
        // mismatch, then inserts A T G. The expected cigar instead inserts C A T, then matches G
        // with G and T T T with T T T, removing the mismatch.
        byte[] ref = "AAGTTTTGAA".getBytes();
        byte[] read = "AACATGTTT".getBytes();
        String cigar =     "MMXIIIMMM";
        String expected =  "MMIIIMMMM";
        String result = AlignerTools.improveIndel("MMXIIIMMM", read, ref, 0);
        Assert.assertEquals("MMIIIMMMM", result);
    }

    /**
     * Test for a helper tool to improve scoring of indels.
     */
    @Test
    public void testImproveComplicatedIndel() {
        // Trace: in MXIM the read's A faces reference G as a mismatch and the read's G is
        // inserted; in MIMM the A is inserted and G meets G, so the mismatch is gone.
        byte[] ref = "CGT".getBytes();
        byte[] read = "CAGT".getBytes();
        String cigar = "MXIM";
        String expected = "MIMM";
        String result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        ref = "CGT".getBytes();
        read = "CAAGT".getBytes();
        cigar =    "MXIIM";
        expected = "MIIMM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        ref = "CTTG".getBytes();
        read = "CAATTG".getBytes();
        cigar =    "MXXIIM";
        expected = "MIIMMM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        ref = "CGT".getBytes();
        read = "CGAT".getBytes();
        cigar =   "MIXM";
        expected =   "MMIM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        ref = "CGTA".getBytes();
        read = "CGTGA".getBytes();
        cigar =    "MIXXM";
        expected = "MMMIM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        ref = "CGT".getBytes();
        read = "CGAAT".getBytes();
        cigar =    "MIIXM";
        expected = "MMIIM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // Deletion cases: the X after the D is expected to become a match and the D to move one
        // step right, so C A T T aligns base for base against reference C A T T T.
        ref = "CATTT".getBytes();
        read = "CATT".getBytes();
        cigar =   "MDXM";
        expected =   "MMDM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        ref = "CATTTG".getBytes();
        read = "CAT".getBytes();
        cigar =   "MDDXM";
        expected =   "MMDDM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // Both leading events change: the D and the X turn into two matches, and the deletion sits
        // third, after C A.
        ref = "CATTT".getBytes();
        read = "CATT".getBytes();
        cigar =      "DXXMM";
        expected =   "MMDMM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        ref = "CTATT".getBytes();
        read = "CATT".getBytes();
        cigar =      "MXDMM";
        expected =   "MDMMM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        ref = "CTAGTG".getBytes();
        read = "CGT".getBytes();
        cigar =      "MXDDM";
        expected =   "MDDMM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // The two leading mismatches are replaced by a single deletion of the reference C, after
        // which A T A T matches the rest exactly.
        ref = "CATAT".getBytes();
        read = "ATAT".getBytes();
        cigar =     "XXDMM";
        expected =   "DMMMM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);


        // Reference TAAAATTAA against read TATCAAATT; the expected cigar removes the X and keeps
        // two inserted bases, leaving one match more at the right.
        ref =       "TAAAATTAA".getBytes();
        read =      "TATCAAATT".getBytes();
        cigar =     "MMXIIMMMM";
        expected =  "MMIIMMMMM";
        result = AlignerTools.improveIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
    }

    /**
     * Test for a helper tool for indel alignment.
     */
    @Test
    public void testIndelLength() {
        char[] cigar = "MIIIMM".toCharArray();
        Assert.assertEquals(3, AlignerTools.getIndelLength(cigar, 1, 1));
        cigar = "MIII".toCharArray();
        Assert.assertEquals(3, AlignerTools.getIndelLength(cigar, 1, 1));
        cigar = "MIMM".toCharArray();
        Assert.assertEquals(1, AlignerTools.getIndelLength(cigar, 1, 1));
        cigar = "MIIDMM".toCharArray();
        Assert.assertEquals(2, AlignerTools.getIndelLength(cigar, 1, 1));
    }
    
    /**
     * Test for a helper tool to normalize indels of an alignment.
     * This means to move indels the best way possible over repetitive sequences.
     */
    @Test
    public void testIndelMovement() {
        // Trace: A/A, C/C, deletion of T G C, then G/G. The expected result deletes C T G right
        // after the first A and then matches C and G, the same bases shifted one step left.
        byte[] ref = "ACTGCG".getBytes();
        byte[] read =    "ACG".getBytes();
        String cigar =       "MMDDDM";
        String expected =    "MDDDMM";

        String result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);


        // Insertion counterpart of the previous case; the three inserted read bases move one
        // position left in the same way.
        ref =         "ACG".getBytes();
        read =     "ACTGCG".getBytes();
        cigar =      "MMIIIM";
        expected =   "MIIIMM";
        result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        ref =       "TAAAATTAA".getBytes();
        read =      "TATCAAATT".getBytes();
        cigar =     "MMIIMMMMM";
        expected =  "MMIIMMMMM";
        result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // Here the last argument is 2 and the cigar is expected back unchanged.
        ref =      "TTAATTTTA".getBytes();
        read =      "AATTTGATA".getBytes();
        cigar =    "MMMMMIIMM";
        expected = "MMMMMIIMM";
        result = AlignerTools.normalizeIndel(cigar, read, ref, 2);
        Assert.assertEquals(expected, result);

        ref =      "ACG".getBytes();
        read =      "ATTGTG".getBytes();
        cigar =     "MXIIIM";
        expected =  "MIIIXM";
        result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // Same as the previous case except the read has C where it had T, so after the shift the
        // former mismatch becomes a match and the result holds no X.
        ref =      "ACG".getBytes();
        read =      "ATTGCG".getBytes();
        cigar =     "MXIIIM";
        expected =  "MIIIMM";
        result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // Deletion version of the swap: the three D move left by one and the X follows them.
        ref =      "ACTGCG".getBytes();
        read =      "AAG".getBytes();
        cigar =     "MXDDDM";
        expected =  "MDDDXM";
        result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        ref =      "AATGCG".getBytes();
        read =      "ACG".getBytes();
        cigar =     "MXDDDM";
        expected =  "MDDDMM";
        result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
    }

    /**
     * Test that normalization leaves an alignment with mismatches and an insertion unchanged.
     */
    @Test
    public void testBuggedMovement() {
        // The reference is far longer than the read; the test only checks that normalization
        // leaves this cigar with its three mismatches and one insertion unchanged.
        byte[] ref =    ("CCAGGATGCTTAATTTTAGTATGGATAGGAATTGTTGAGCCAGTAACCTC"
                + "AACTCTTGTTGTGATGATAAAAGTATTCTCTTCGTGCAGAGTTTCCCAAATGTT"
                + "TTCACGTTGTGGCACACAGATACATTTATTATCAATTGAAGGGCAT").getBytes();
        byte[] read =   "CCACGATGCTTAATTTGATAGTATGGTTAGGTATTGT".getBytes();
        String cigar =  "MMMXMMMMMMMMMMMMIIMMMMMMMMXMMMMXMMMMM";
        // With no D in the cigar, each event consumes one read base, so cigar and read lengths
        // must agree before normalizing.
        Assert.assertEquals(read.length, cigar.length());
        String expected = "MMMXMMMMMMMMMMMMIIMMMMMMMMXMMMMXMMMMM";
        String result = AlignerTools.normalizeIndel(cigar, read, ref, 0);
        Assert.assertEquals("MMMXMMMMMMMMMMMMIIMMMMMMMMXMMMMXMMMMM", result);
    }

    /**
     * Test for a helper tool to improve scoring of indels.
     */
    @Test
    public void testDoubleIndelOptimization() {
        // Trace: the input deletes C A, then compares the read's C against T. The expected MMDDM
        // matches A and C, deletes A T, then matches G, removing the mismatch.
        byte[] ref =             "ACATG".getBytes();
        byte[] read =            "ACG".getBytes();
        String cigar =           "MDDXM";
        String expected =        "MMDDM";
        String result = AlignerTools.improveIndel("MDDXM", read, ref, 0);
        Assert.assertEquals("MMDDM", result);
    }

    /**
     * Test for a helper tool to normalize indels of an alignment to the left.
     * This means to move indels the best way possible over repetitive sequences.
     */
    @Test
    public void testCigarIndelNormalizationLeft() {
        // The reference is empty in these insertion-only cases, and each expected cigar is
        // returned without any reference base being read.
        byte[] ref =            "".getBytes();
        String cigar =       "MMMMIMMMM";
        String expected =    "MMMIMMMMM";
        // Read ACTAAAATC has the inserted base at index 4 inside the A run at indexes 3 to 6;
        // moving left puts it at index 3, the start of the run.
        byte[] read =       "ACTAAAATC".getBytes();
        String result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        cigar =       "MMIMM";
        expected =    "MIMMM";
        read =     "ATTTC".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        cigar =       "MIMMM";
        expected =    "MIMMM";
        read =     "ATTTC".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        // From index 3, the rightmost T, the insertion still shifts to index 1, so a shift can
        // cross more than one base.
        cigar =       "MMMIM";
        expected =    "MIMMM";
        read =     "ATTTC".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        cigar =          "MMMMMMIMMM";
        expected =       "MMMMMMIMMM";
        // The inserted G is flanked by T and T, so it cannot move and the cigar stays as it is.
        read =        "TTTCATGTTT".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // Deletion of one T from the run T T T in the reference; shifting left puts the D right
        // after the first A.
        cigar =          "MMDM";
        expected =       "MDMM";
        read =        "ATTA".getBytes();
        ref =         "ATTTA".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);


        cigar =          "MMMDDM";
        expected =       "MDDMMM";
        read =        "ATTA".getBytes();
        ref =         "ATTTTA".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        cigar =          "MMMIIM";
        expected =       "MIIMMM";
        read =        "ATTTTA".getBytes();
        ref =         "ATTA".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);





        // Three single deletions each slide one step left, turning MMDMDMD into MDMDMDM while
        // keeping the count of each symbol.
        cigar =          "MMDMDMD";
        expected =       "MDMDMDM";
        ref =         "ATTAAGG".getBytes();
        read =        "ATAG".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        cigar =          "MMIMIMI";
        expected =       "MIMIMIM";
        ref =         "ATAG".getBytes();
        read =        "ATTAAGG".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // The inserted T sits between C and A, so no shift is possible and the trailing X is left
        // alone.
        cigar =          "MIMMX";
        expected =       "MIMMX";
        ref =         "CAAT".getBytes();
        read =        "CTAAC".getBytes();
        result = AlignerTools.normalizeIndelLeft(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
    }

    /**
     * Test left normalization of an alignment with a skipped first base,
     * an insertion and a deletion.
     */
    @Test
    public void testNormalizationBug() {
        // The last argument is 1 and the cigar starts with one S; the insertion and deletion here
        // must stay where they are.
        byte[] ref =            "TACTACCGTTT".getBytes();
        byte[] read =           "GACTGACCTTT".getBytes();
        String cigar =          "SMMMIMMMDMMM";
        String expected =       "SMMMIMMMDMMM";
        String result = AlignerTools.normalizeIndelLeft("SMMMIMMMDMMM", read, ref, 1);
        Assert.assertEquals("SMMMIMMMDMMM", result);

    }

    /**
     * Test left normalization of an alignment with two deletions.
     */
    @Test
    public void testDoubleDeletion() {
        // Trace: A/A, deletion of C, T T T/T T T, deletion of A, A A G C/A A G C. The deleted C
        // follows A, and the deleted A is the first of the run A A A after T, so neither can move
        // left.
        byte[] ref =            "ACTTTAAAGC".getBytes();
        byte[] read =           "ATTTAAGC".getBytes();
        String cigar =          "MDMMMDMMMM";
        String expected =       "MDMMMDMMMM";
        String result = AlignerTools.normalizeIndelLeft("MDMMMDMMMM", read, ref, 0);
        Assert.assertEquals("MDMMMDMMMM", result);

    }

    /**
     * Test left normalization of an alignment with several skipped bases,
     * an insertion and a deletion.
     */
    @Test
    public void testHarderNormalizationBug() {
        // With four leading S and last argument 4, the deletion is expected to move one step left,
        // from after M M to after a single M following the insertion.
        byte[] ref =            "TTTTACTACCGTTT".getBytes();
        byte[] read =           "GGGGACTGACCTTT".getBytes();
        String cigar =          "SSSSMMMIMMDMMMM";
        String expected =       "SSSSMMMIMDMMMMM";
        String result = AlignerTools.normalizeIndelLeft("SSSSMMMIMMDMMMM", read, ref, 4);
        Assert.assertEquals("SSSSMMMIMDMMMMM", result);

    }

    /**
     * Test for a helper tool to normalize indels of an alignment to the right.
     * This means to move indels the best way possible over repetitive sequences.
     */
    @Test
    public void testCigarIndelNormalizationRight() {
        // Right normalization of the same read as the left case: the inserted A at index 4 moves
        // to index 6, the last A of the run at 3 to 6.
        byte[] ref =            "".getBytes();
        String cigar =       "MMMMIMMMM";
        String expected =    "MMMMMMIMM";
        byte[] read =       "ACTAAAATC".getBytes();
        String result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        cigar =       "MMIMM";
        expected =    "MMMIM";
        read =     "ATTTC".getBytes();
        result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        // From index 1 the insertion slides to index 3, the last T of the run, crossing two bases.
        cigar =       "MIMMM";
        expected =    "MMMIM";
        read =     "ATTTC".getBytes();
        result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
        
        
        cigar =          "MMMIMMMMMM";
        expected =       "MMMIMMMMMM";
        read =        "TTTCATGTTT".getBytes();
        result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        // The deletion moves from just after the first A to just before the final A of the cigar,
        // the right end of the T run.
        cigar =          "MDMMA";
        expected =       "MMMDA";
        read =        "ATTA".getBytes();
        ref =         "ATTTA".getBytes();
        result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);


        cigar =          "MDDMMA";
        expected =       "MMMDDA";
        read =        "ATTA".getBytes();
        ref =         "ATTTTA".getBytes();
        result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);


        // Each single deletion slides one step right, turning MDMDMDM into MMDMDMD.
        cigar =          "MDMDMDM";
        expected =       "MMDMDMD";
        ref =         "ATTAAGG".getBytes();
        read =        "ATAG".getBytes();
        result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        cigar =          "MIMIMIM";
        expected =       "MMIMIMI";
        ref =         "ATAG".getBytes();
        read =        "ATTAAGG".getBytes();
        result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);

        cigar =          "MIMMX";
        expected =       "MIMMX";
        ref =         "CAAT".getBytes();
        read =        "CTAAC".getBytes();
        result = AlignerTools.normalizeIndelRight(cigar, read, ref, 0);
        Assert.assertEquals(expected, result);
    }
    
    /**
     * Test to check if the scoring of a cigar string works as expected.
     */
    @Test
    public void testCigarScore() {
        // Five matches give 15 and four give 12, so each M adds 3.
        Assert.assertEquals(15, WORKER.getCigarScore("MMMMM"));
        Assert.assertEquals(12, WORKER.getCigarScore("MMMM"));
        // Three matches add 9, so the trailing X takes the total down by 3 to 6.
        Assert.assertEquals(6, WORKER.getCigarScore("MMMX"));
    }
    
    /**
     * Test for the function that cuts the cigar string if it is too far off.
     */
    @Test
    public void testCigarCutting() {
        // The two leading X X and the lone M between them and the next X are all turned into S,
        // five in total, before the long match run.
        StringBuilder cigar = new StringBuilder("XXMXXMMMMMMMMMMM");
        WORKER.cutCigar(cigar, 6);
        Assert.assertEquals("SSSSSMMMMMMMMMMM", cigar.toString());
        
        // Three trailing X become S with 6; calling again with 3 on the already cut cigar changes
        // nothing.
        cigar = new StringBuilder("MMMMMMMMMMXXX");
        WORKER.cutCigar(cigar, 6);
        Assert.assertEquals("MMMMMMMMMMSSS", cigar.toString());
        WORKER.cutCigar(cigar, 3);
        Assert.assertEquals("MMMMMMMMMMSSS", cigar.toString());
        
        // The inserted base is turned into S like the X around it, but the returned offset is 2,
        // counting only the two X.
        cigar = new StringBuilder("XIXMMMMMMMMMMM");
        int offset = WORKER.cutCigar(cigar, 6);
        Assert.assertEquals(2, offset);
        Assert.assertEquals("SSSMMMMMMMMMMM", cigar.toString());
        
        // The D is dropped instead of becoming S, so the cigar shrinks by one, and the offset is 3
        // because X, D and X each count.
        cigar = new StringBuilder("XDXMMMMMMMMMMM");
        offset = WORKER.cutCigar(cigar, 6);
        Assert.assertEquals(3, offset);
        Assert.assertEquals("SSMMMMMMMMMMM", cigar.toString());
    }
    
    /**
     * Test for a helper algorithm that corrects skipped bases at the sides of an alignment.
     */
    @Test
    public void testCigarCovercutting() {
        // A single S at an end is turned back into X; the returned offset is 1 when the left end
        // changes and 0 when only the right end does.
        StringBuilder cigar = new StringBuilder("SMS");
        int offset = AlignmentWorker.correctSideSkip(cigar);
        Assert.assertEquals("XMX", cigar.toString());
        Assert.assertEquals(1, offset);
        
        cigar = new StringBuilder("SSMS");
        offset = AlignmentWorker.correctSideSkip(cigar);
        Assert.assertEquals("SSMX", cigar.toString());
        Assert.assertEquals(0, offset);

        cigar = new StringBuilder("SMSS");
        offset = AlignmentWorker.correctSideSkip(cigar);
        Assert.assertEquals("XMSS", cigar.toString());
        Assert.assertEquals(1, offset);
        
        // Runs of two S at both ends are left as they are, and the offset stays 0.
        cigar = new StringBuilder("SSMSS");
        offset = AlignmentWorker.correctSideSkip(cigar);
        Assert.assertEquals("SSMSS", cigar.toString());
        Assert.assertEquals(0, offset);
    }
    
    /**
     * Test for cutting an indel from the start of a long matching region,
     * where the region before the indel has to be cut as well.
     */
    @Test
    public void testCigarCutBug() {
        // On the left, X X M M X M M become seven S and the D D is dropped; on the right, D is
        // dropped and M M join the six S to make eight.
        StringBuilder cigar = new StringBuilder("XXMMXMMDDMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMIIIMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMDMMSSSSSS");
        WORKER.cutCigar(cigar, 8);
        Assert.assertEquals("SSSSSSSMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMIIIMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMSSSSSSSS",
                cigar.toString());
    }
    
    /**
     * Test for the algorithm that cuts a cigar until the first match with length without some other
     * event.
     */
    @Test
    public void testFirstCorrectCutting() {
        // The leading M is cut along with the two X after it, giving three S before the long match
        // run.
        StringBuilder cigar = new StringBuilder("MXXMMMMMMMMMMMMMM");
        WORKER.cutCigar(cigar, 7);
        Assert.assertEquals("SSSMMMMMMMMMMMMMM", cigar.toString());
    }
    
    /**
     * Test for the algorithm that cuts a cigar until the first match with length without some other
     * event. It must not cut a single mismatch near the end.
     */
    @Test
    public void testRightCuttingTooAgressive() {
        // One mismatch five bases from the end must not cause the tail to be cut.
        StringBuilder cigar = new StringBuilder("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMXMMMMM");
        WORKER.cutCigar(cigar, 7);
        Assert.assertEquals("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMXMMMMM", cigar.toString());
    }
    
    /**
     * Test for the algorithm that cuts mismatches. A single mismatch at either end must stay.
     */
    @Test
    public void testRightCuttingTooAgressive2() {
        // A single mismatch at either end is kept with threshold 7.
        StringBuilder cigar = new StringBuilder("MMMMMMMMMX");
        WORKER.cutCigar(cigar, 7);
        Assert.assertEquals("MMMMMMMMMX", cigar.toString());
        
        cigar = new StringBuilder("XMMMMMMMMM");
        WORKER.cutCigar(cigar, 7);
        Assert.assertEquals("XMMMMMMMMM", cigar.toString());
    }
    
    /**
     * Test for the algorithm that cuts mismatches. An already skipped base stays unchanged.
     */
    @Test
    public void testCutSkip() {
        // A leading S is kept as it is and does not count towards the offset, which stays 0.
        StringBuilder cigar = new StringBuilder("SMMMMMMMM");
        int offset = WORKER.cutCigar(cigar, 3);
        Assert.assertEquals("SMMMMMMMM", cigar.toString());
        Assert.assertEquals(0, offset);
    }
    
    /**
     * Test that mismatches surrounding a single match at the start are cut together.
     */
    @Test
    public void testGotohLikeCut() {
        // The single M between the two X is cut with them, and the offset is 3 for the three
        // reference bases passed.
        StringBuilder cigar = new StringBuilder("XMXMMMMMMM");
        int offset = WORKER.cutCigar(cigar, 3);
        Assert.assertEquals("SSSMMMMMMM", cigar.toString());
        Assert.assertEquals(3, offset);
    }
    
    /**
     * Test for the algorithm that cuts deletions at the ends of an alignment.
     */
    @Test
    public void testCigarCuttingIndel() {
        // With threshold 0 trailing deletions are removed; leading deletions are removed too and
        // each adds one to the offset, giving 2 for D D.
        StringBuilder cigar = new StringBuilder("MMMMDD");
        int offset = WORKER.cutCigar(cigar, 0);
        Assert.assertEquals("MMMM", cigar.toString());
        Assert.assertEquals(0, offset);
        
        cigar = new StringBuilder("DDMMMMDD");
        offset = WORKER.cutCigar(cigar, 0);
        Assert.assertEquals("MMMM", cigar.toString());
        Assert.assertEquals(2, offset);
    }
    
    /**
     * Test for the algorithm that cuts deletions next to skipped bases.
     */
    @Test
    public void testCigarCuttingIndelSkipped() {
        // Deletions next to S are dropped while the S entries stay; the leading D in the second
        // case gives offset 1, and the leading S adds nothing.
        StringBuilder cigar = new StringBuilder("MMMMDS");
        int offset = WORKER.cutCigar(cigar, 0);
        Assert.assertEquals("MMMMS", cigar.toString());
        Assert.assertEquals(0, offset);
        
        cigar = new StringBuilder("SDMMMMDS");
        offset = WORKER.cutCigar(cigar, 0);
        Assert.assertEquals("SMMMMS", cigar.toString());
        Assert.assertEquals(1, offset);
    }
    
    /**
     * Test for the algorithm that cuts mismatches on generated cigar strings.
     */
    @Test
    public void testRandomCigarCutting() {
        for (int loop = 0; loop < 200; loop++) {
            StringBuilder builder = new StringBuilder();
            // Seeded with 1, so every pass produces the same sequence.
            Random rand = new Random(1);
            for (int i = 0; i < 50; i++) {
                char temp = ' ';
                switch (rand.nextInt(4)) {
                case 0:
                    temp = 'M';
                    break;
                case 1:
                    temp = 'X';
                    break;
                case 2:
                    temp = 'I';
                    break;
                case 3:
                    temp = 'D';
                    break;
                default:
                    throw new RuntimeException("This can not happen but keeps FindBugs quiet");
                }
                builder.append(temp);
            }
            // The ends are forced to X so that only cutCigar can put an indel at an end; the
            // checks below then fail if one remains.
            if (builder.charAt(0) == 'D' || builder.charAt(0) == 'I') {
                builder.setCharAt(0, 'X');
            }
            if (builder.charAt(builder.length() - 1) == 'D' || builder.charAt(builder.length() - 1) == 'I') {
                builder.setCharAt(builder.length() - 1, 'X');
            }

            WORKER.cutCigar(builder, 6);
            if (builder.charAt(0) == 'D' || builder.charAt(0) == 'I') {
                Assert.fail(); //base cut should have removed indel
            }    
            if (builder.charAt(builder.length() - 1) == 'D' || builder.charAt(builder.length() - 1) == 'I') {
                Assert.fail(); //base cut should have removed indel
            }    
        }
    }
    
    /**
     * Test for a helper method used in the greedy algorithm.
     */
    @Test
    public void testScoreRegion() {
        // Reference AAAATTTTCCCCGGGG has its T run at indexes 4 to 7, where the read TTTT fits
        // exactly and scores above zero.
        AlignmentWorker worker =  new AlignmentWorker();
        byte[] ref =            "AAAATTTTCCCCGGGG".getBytes();
        byte[] read =              "TTTT".getBytes();
        double score = worker.calculateScoreForward(ref, 4, read, 0);
        Assert.assertTrue(score > 0);
        // Starting at 0 or 2 puts A bases against the leading T of the read, and those scores are
        // expected to be negative.
        score = worker.calculateScoreForward(ref, 0, read, 0);
        Assert.assertTrue(score < 0); //since it starts with x, it has negative score
        score = worker.calculateScoreForward(ref, 2, read, 0);
        Assert.assertTrue(score < 0); //start with some x
    }
    
    /**
     * Test for the best alignment at a position, its score, cigar and position.
     */
    @Test
    public void testScore() {
        AlignmentWorker worker = new AlignmentWorker();
        byte[] ref =            "AAAATTTTCCCCGGGG".getBytes();
        byte[] read =              "TTTT".getBytes();
        // At reference 4 with read offset 0 every base matches, so the score is 3 per base: 4
        // times 3 is 12, with position 4.
        AlignmentBean bean = worker.getBestAlignmentAtPos(ref, 4, read, 0, 2, 0, 2, 0, 1);
        Assert.assertEquals(read.length * 3, bean.getScore());
        Assert.assertEquals("4M", AlignerTools.compressCigar(bean.getCigar()));
        Assert.assertEquals(4, bean.getPosition());
        
        // Anchoring read base 1 at reference 5 places the read start at reference 4, giving the
        // same perfect alignment as before.
        bean = worker.getBestAlignmentAtPos(ref, 5, read, 1, 2, 0, 2, 0, 1);
        Assert.assertEquals(read.length * 3, bean.getScore());
        Assert.assertEquals("4M", AlignerTools.compressCigar(bean.getCigar()));
        Assert.assertEquals(4, bean.getPosition());
        
        // Anchoring read base 0 at reference 5 places the read one base right of the T run; the
        // expected position is 5 and the score 3 times 2.
        bean = worker.getBestAlignmentAtPos(ref, 5, read, 0, 2, 0, 2, 0, 1);
        System.out.println(bean.getCigar() );
        Assert.assertEquals("4M", AlignerTools.compressCigar(bean.getCigar()));
        Assert.assertEquals(3 * 2, bean.getScore());
        Assert.assertEquals(5, bean.getPosition());
        
        // Read base 1 at reference 3 puts the read start at 2; the cigar compresses to 4M with
        // score 6 and position 2.
        bean = worker.getBestAlignmentAtPos(ref, 3, read, 1,  2, 0, 2, 0, 1);
        Assert.assertEquals("4M", AlignerTools.compressCigar(bean.getCigar()));
        Assert.assertEquals(3 * 2, bean.getScore());
        Assert.assertEquals(2, bean.getPosition());
        
        // Trace: 2M covers reference T T at 4 and 5, the inserted read A is 1I, and 9M pairs read
        // TTCCCCGGG with reference 6 to 14; 12 read bases equal 2 plus 1 plus 9.
        read =   "TTATTCCCCGGG".getBytes();
        bean = worker.getBestAlignmentAtPos(ref, 4, read, 0, 2, 1,  2, 0, 1);
        Assert.assertEquals("2M1I9M", AlignerTools.compressCigar(bean.getCigar()));
        Assert.assertEquals(4 * 2 + 8 * 3, bean.getScore());
        Assert.assertEquals(4, bean.getPosition());
        
        // Trace: 2M pairs read T G with reference 2 and 3, 1D skips reference A at 4, and 3M pairs
        // C T G with reference 5 to 7.
        ref =           "ACTGACTG".getBytes();  
        read =        "TGCTG".getBytes();
        bean = worker.getBestAlignmentAtPos(ref,        2, read, 0,  2, 1,  2, 0, 1);
        Assert.assertEquals("2M1D3M", AlignerTools.compressCigar(bean.getCigar()));
        Assert.assertEquals(4 * 2 + 2 * 3, bean.getScore());
        Assert.assertEquals(2, bean.getPosition());
    }
    
    
    /**
     * Test for the algorithm that cuts mismatches on both ends of an alignment.
     */
    @Test
    public void testOverCut() {
        // Three X are cut at each end; the offset is 3 from the left cut only.
        StringBuilder cigar = new StringBuilder("XXXMMMXXX");
        int offset = WORKER.cutCigar(cigar, 2);
        Assert.assertEquals(3, offset);
        Assert.assertEquals("SSSMMMSSS", cigar.toString());

        // The left D is dropped while both X become S, so the cigar loses one symbol, yet the
        // offset counts X, D and X as 3.
        cigar = new StringBuilder("XDXMMMXXX");
        offset = WORKER.cutCigar(cigar, 2);
        Assert.assertEquals(3, offset);
        Assert.assertEquals("SSMMMSSS", cigar.toString());

        // Left part X D X X X gives four S and drops the D; the offset is 5, one per X and D.
        cigar = new StringBuilder("XDXXXMMMXXX");
        offset = WORKER.cutCigar(cigar, 2);
        Assert.assertEquals(5, offset);
        Assert.assertEquals("SSSSMMMSSS", cigar.toString());

        // Right-side cuts never change the offset: X I X becomes S S S, and in the next case X X X
        // D X becomes four S with the D dropped.
        cigar = new StringBuilder("MMMXIX");
        offset = WORKER.cutCigar(cigar, 2);
        Assert.assertEquals(0, offset);
        Assert.assertEquals("MMMSSS", cigar.toString());

        cigar = new StringBuilder("MMMXXXDX");
        offset = WORKER.cutCigar(cigar, 2);
        Assert.assertEquals(0, offset);
        Assert.assertEquals("MMMSSSS", cigar.toString());

        // The leading S S stay, D D is dropped and X becomes S; the offset 3 counts the two D and
        // the X but not the S.
        cigar = new StringBuilder("SSDDXMMM");
        offset = WORKER.cutCigar(cigar, 2);
        Assert.assertEquals(3, offset);
        Assert.assertEquals("SSSMMM", cigar.toString());
    }
    
    /**
     * Test the case that the read is out of bound and that it reports this.
     */
    @Test
    public void testOutOfBound() {
        // The reference has 8 bases; a 4-base read anchored at reference 6 would need positions 6
        // to 9, so no cigar is produced.
        AlignmentWorker worker =  new AlignmentWorker();
        byte[] ref =                  "AAAATTTT".getBytes();
        byte[] read =                          "TTGG".getBytes();
        AlignmentBean bean = worker.getBestAlignmentAtPos(ref, 6, read, 0, 2, 0, 2, 0, 1);
        Assert.assertEquals(null, bean.getCigar());

        // Three bases from reference 6 would need positions 6 to 8, one past the end, so the cigar
        // is again null.
        read =                          "TTG".getBytes();
        bean = worker.getBestAlignmentAtPos(ref, 6, read, 0, 2, 0, 2, 0, 1);
        Assert.assertEquals(null, bean.getCigar());

        // Read base 2 anchored at reference 0 puts the read start at reference -2, before the
        // start, so the cigar is null.
        read =                     "AAAA".getBytes();
        bean = worker.getBestAlignmentAtPos(ref, 0, read, 2, 2, 0, 2, 0, 1);
        Assert.assertEquals(null, bean.getCigar());
    }
    
    /**
     * Test the worst case for aligning: a crap alignment.
     */
    @Test
    public void testBadAlignment() {
        AlignmentWorker worker = new AlignmentWorker();
        byte[] ref =     "AAAATTTTCCCCGGGG".getBytes();
        byte[] read =    "GGGGGGGGGGGG".getBytes();
        // A read of only G against this reference gives no cigar, so a null cigar is the result
        // for an alignment that is too poor.
        AlignmentBean bean = worker.getBestAlignmentAtPos(ref, 12, read, 8, 4, 1, 2, 3, 1);
        Assert.assertEquals(null, bean.getCigar());

        ref = ("ACAGTGTCTCCCTCTGACACCCAGGCTGGAGTTCAGTGGTGTGATCATAGTTCACTTTTACCTTGCAATCTGGGTTCAAGCAATCTCTCATCTCAGCCCCTCAAGT" +
                "AGCTAGGACTACAGGTACATGGCATTTGCCCAGCTAATTTTTAAGTTTCTTGTAGAGATGGGCCAGCCATATTTTAAATTGTGTTTTGAATGTTATATTAGAATTAAAA" +
                "GTCCAAAGCCGGGTGTGGTGGCTCACGCCTGTAATCCC").getBytes();
        read = ("GCATCTCTGCATTCCTCAGAAGTGGTCTTTAAGATAGTCATCTGGTTTTCAGGCACTTCAAATGTACTCTTCTGCAATATGTAGCTT" +
                "GGTTTTCTAAACTGAGTAAATTCAAACTGACTTCCTGATTCTTCTAATATAGTAGAAAGTTGTAATTTCTGCCTTTTGGCTAGGTGTTAAATTATGGTTTAGAATT" +
                "AAAATCCTGCTTGGAAAAT").getBytes();
        
        // Two long unrelated sequences anchored at reference 204 and read 186 are expected to
        // produce no cigar.
        bean = worker.getBestAlignmentAtPos(ref, 204, read, 186, 12, 5, 10, 10, 1);
        Assert.assertEquals(null, bean.getCigar());
    }
    

    /**
     * Test alignments containing insertions of one or more bases.
     */
    @Test
    public void testMultiInsert() {
        AlignmentWorker worker =  new AlignmentWorker();
        byte[] ref =                "AAAATTTTCCCCGGGG".getBytes();
        byte[] read =               "AAAACCTTTTCCCC".getBytes();
        // Read length 14 equals 5 plus 1 plus 8; with these arguments the single inserted base
        // sits after five matches.
        AlignmentBean bean = worker.getBestAlignmentAtPos(ref, 0, read, 0, 2, 1, 3, 3, 1);
        Assert.assertNotNull(bean);
        Assert.assertNotNull(bean.getCigar());
        Assert.assertEquals("5M1I8M", AlignerTools.compressCigar(bean.getCigar()));
        
        // With different arguments the same read is expected to align with two inserted bases
        // after four matches instead of one after five.
        bean = worker.getBestAlignmentAtPos(ref, 0, read, 0, 2, 2, 2, 3, 2);
        Assert.assertEquals("4M2I8M", AlignerTools.compressCigar(bean.getCigar()));
        
        // The read has three C bases inserted, so the expected cigar holds 4 + 3 + 8 = 15 read
        // events for the 15-base read.
        read =               "AAAACCCTTTTCCCC".getBytes();
        bean = worker.getBestAlignmentAtPos(ref, 0, read, 0, 2, 3, 2, 3, 3);
        Assert.assertEquals("4M3I8M", AlignerTools.compressCigar(bean.getCigar())); 
        
        ref =               "AAAAAATTTTCCCCGGGG".getBytes();
        read =              "AATTTTGGCCCC".getBytes();
        // Here the seed lies near the end of the read, and the two inserted G bases are expected
        // between six and four matches.
        bean = worker.getBestAlignmentAtPos(ref, 12, read, 10, 2, 2, 2, 3, 2);
        Assert.assertEquals("6M2I4M", AlignerTools.compressCigar(bean.getCigar())); 
    }
    
    /**
     * Test a long alignment with a single deletion, started from two different seeds.
     */
    @Test
    public void testComplexAlignment() {
        AlignmentWorker worker = new AlignmentWorker();
        byte[] reference =                ("GGTTGATTTCCACCTCCAAGGTGTATGAAGTATGTATTTTTTTAATGACAATTCAGTTTTTGAGTACC" +
                "TTGTTATTTTTGTATATTTTCAGCTGCTTGTGAATTTTCTGAGACGGATGTAACAAATACTGAACATCATCAACCCAGTAATAATGA" +
                "TTTGAACACCACTGAGAAGCGTGCAGCTGAGAGGCATCCAGAAAAGTATCAGGGTAGTTCTGTTTCAAACTTGCATGTGGAGCCAT" +
                "GTGGCACAAATA").getBytes();
        byte[] read = ("TTCCACCTCCAAGGTGTATGAGGTATGTATTTTTTAATGACAATTCAGTTTTTGAGTACCTTGTTATTTTTGTAT" +
                "ATTTTCAGCTGCTTGTGAATTTTCTGAGACGGATGTAACAAATACTGAACATCATCAACCCAGTAATAATGATTTGAACACCACTGAGA" +
                "AGCGTGCAGCTGAGAGGCATCCAGAAAAGTATCAGGGTAGTTCTGTTTCAAACTT").getBytes();
        // Both seeds give position 7 and the same total of 219 read bases around one deletion (29
        // + 190 and 35 + 184), but the deletion lands at a different place for each seed.
        AlignmentBean bean = worker.getBestAlignmentAtPos(reference, 44, read, 36, 12, 5, 10, 0, 1);
        Assert.assertEquals(7, bean.getPosition());
        Assert.assertEquals("29M1D190M", AlignerTools.compressCigar(bean.getCigar()));
        
        bean = worker.getBestAlignmentAtPos(reference, 9,  read, 2,  12, 5, 10, 0, 1);
        Assert.assertEquals(7, bean.getPosition());
        Assert.assertEquals("35M1D184M", AlignerTools.compressCigar(bean.getCigar()));
    }
    
    /**
     * Test an alignment that is expected to contain only matches.
     */
    @Test
    public void testComplexAlignment2() {
        AlignmentWorker worker = new AlignmentWorker();
        byte[] reference =                "CTTTTCATGGCTATTT".getBytes();
        byte[] read =                 "TCATGGTATTTT".getBytes();
        // Anchored at reference 14 and read 10, the read's first base falls on reference 4, and
        // the expected result is twelve matches in a row.
        AlignmentBean bean = worker.getBestAlignmentAtPos(reference, 14, read, 10, 2, 3, 5, 0, 1);
        Assert.assertEquals("12M", AlignerTools.compressCigar(bean.getCigar()));
    }
    
    /**
     * Test an alignment with a single insertion near the start.
     */
    @Test
    public void testBadIndel() {
        AlignmentWorker worker = new AlignmentWorker();
        byte[] ref = "AAAGAATCATACAAAATGTCAGACAAGCTCAAAGGTAAC".getBytes();
        byte[] read = "AAAAGAATCATACA".getBytes();
        // The read starts with four A where the reference has three, so one A is expected as an
        // insertion after three matches.
        AlignmentBean bean = worker.getBestAlignmentAtPos(ref, 0,  read, 0, 1, 3, 5, 0, 1);
        Assert.assertEquals("3M1I10M", AlignerTools.compressCigar(bean.getCigar()));
    }
    
    /**
     * Test an alignment with a deletion inside a homopolymer run.
     */
    @Test
    public void testCrazyIndel() {
        AlignmentWorker worker = new AlignmentWorker();
        byte[] ref = "TTTTGAAGCACCACTTACATTTGCAAATGCTGATTCAGGTACCTCTGTCTTTTTTTTTTTGTAAATAGT".getBytes();
        byte[] read = "TTTTGAAGCACCACTTACATTTGCAAATGCTGATTCAGGTACCTCTGTCTTTTTTTTGTTAAATAGT".getBytes();
        // The read has two fewer T in the long T run near the end, and the expected cigar places
        // the 2D after 59 matches.
        AlignmentBean bean = worker.getBestAlignmentAtPos(ref, 67,  read, 65, 3, 8, 8, 0, 3);
        Assert.assertNotNull(bean.getCigar());
        Assert.assertEquals("59M2D9M", AlignerTools.compressCigar(bean.getCigar()));
    }
    
    
    /**
     * Test for the complexity calculation of sequences.
     */
    @Test
    public void testComplexity() {
        // All three expected values are checked with a tolerance, 0.01 for the first two and a
        // wider 0.1 for the third.
        Assert.assertEquals(0.0, Gensearch2Aligner.getComplexity(1, 1, 1), 0.01);
        Assert.assertEquals(1.0, Gensearch2Aligner.getComplexity(80000000, 5000000, 100), 0.01);
        Assert.assertEquals(0.25, Gensearch2Aligner.getComplexity(5000000, 1000000, 100), 0.1);
    }
    
    /**
     * Test an alignment with mismatches and a deletion.
     */
    @Test
    public void testComplexIndel() {
        AlignmentWorker worker = new AlignmentWorker();
        byte[] ref = "ACTTGGTGAC".getBytes();
        byte[] read = "GATTGCTAC".getBytes();
        // The cigar is compared without compression. Trace: G/A and A/C mismatch, T T G match, C/G
        // mismatch, T matches, reference G is deleted, A C match; 9 read bases and 10 reference
        // bases.
        AlignmentBean bean = worker.getBestAlignmentAtPos(ref, 8,  read, 7, 2, 8, 8, 0, 3);
        Assert.assertNotNull(bean.getCigar());
        Assert.assertEquals("XXMMMXMDMM", bean.getCigar());
    }
    
    /**
     * Test for the mixsort function. Just compares it to Arrays.sort.
     */
    @Test
    public void sortingTest() {
        Random rand = new Random();
        
        for (int i = 0; i < 1000; i++) {
            // Each of the 1000 rounds sorts between 1000 and 1499 candidates with random reference
            // positions below 10,000,000.
            Candidate[] candidates = new Candidate[1000 + rand.nextInt(500)];
            Candidate[] candidates2 = new Candidate[candidates.length];
             
            for (int loop = 0; loop < candidates.length; loop++) {
                int position = rand.nextInt(10000000);
                // Both arrays get separate Candidate objects with the same position, so the two
                // sorts never touch each other's elements.
                candidates[loop] = new Candidate(0, position, (short) 0, 0);
                candidates2[loop] = new Candidate(0, position, (short) 0, 0);
            }
            // The end index passed is length minus 1, so the range given to mixSortPos is
            // inclusive at both ends.
            AlignmentWorker.mixSortPos(candidates, 0, candidates.length - 1);
            Arrays.sort(candidates2, new Comparator<Candidate>() {
                @Override
                public int compare(Candidate o1, Candidate o2) {
                    // Positions are non-negative and below 10,000,000, so the difference fits
                    // easily in an int and gives ascending order.
                    return o1.refPosition - o2.refPosition;
                }
            });
            
            for (int loop = 0; loop < candidates.length; loop++) {
                // Only positions are compared, since every other field is 0 in both arrays.
                Assert.assertEquals(candidates[loop].refPosition , candidates2[loop].refPosition);
            }
        }
    }
}
