/*
 * Checks SequenceBAM.applyCigar, which turns a read and an htsjdk CIGAR into an aligned read whose
 * sequence holds the placed bases and a dash for each deletion, while inserts are only counted.
 * Each case builds a fresh AlignedRead from AAAA with quality 10 per base, applies a CIGAR, then
 * checks the deletion and insert counts, the aligned string, and quality lookups on the read
 * passed in. The clipping case checks how soft and hard clips move the start and stop coordinates.
 */
package genetics.tests.localTests;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.tools.Utils;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Test for the cigar application
 */
@SuppressWarnings("Duplicates")
public class CigarTest {

    @Test
    public void testCigar() {
        // testing with quality scores
        byte[] quality = new byte[]{10, 10, 10, 10};
        // The quality checks read from snippet, not from s, and the later cases expect applyCigar
        // to change what the passed read reports, so every case starts from a new snippet.
        AlignedRead snippet = new AlignedRead();
        snippet.setSequence(Utils.stringToBytesASCII("AAAA"));
        snippet.setQuality(quality);

        Cigar c = new Cigar();
        c.add(new CigarElement(4, CigarOperator.M));
        // AAAA
        AlignedRead s = SequenceBAM.applyCigar(snippet, c, false);
        assertEquals(0, s.getDeletions());
        assertEquals(0, s.getInserts());
        assertEquals("AAAA", new String(s.getAlignedSequenceArray()));
        for (int i = 0; i < 4; i++) {
            assertEquals("Tested " + i, 10, snippet.getQuality(i));
        }
        // inserts get initiated with 255! this is taken care of in the getQuality commands

        // insert, remember this gets changed on coordinates that have a zero after them
        // in total we have 0 - 1 -2- 3, so cut out after 1+2
        snippet = new AlignedRead();
        snippet.setSequence(Utils.stringToBytesASCII("AAAA"));
        snippet.setQuality(quality);
        c = new Cigar();
        c.add(new CigarElement(1, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.I));
        c.add(new CigarElement(2, CigarOperator.M));
        // AAA
        s = SequenceBAM.applyCigar(snippet, c, false);
        assertEquals(0, s.getDeletions());
        assertEquals(1, s.getInserts());
        assertEquals("AAA", new String(s.getAlignedSequenceArray()));
        // quality scores get trimmed
        for (int i = 0; i < 3; i++) {
            assertEquals(10, snippet.getQuality(i));
        }
        assertEquals(255, snippet.getQuality(3));

        // only insert
        snippet = new AlignedRead();
        snippet.setSequence(Utils.stringToBytesASCII("AAAA"));
        snippet.setQuality(quality);
        c = new Cigar();
        c.add(new CigarElement(4, CigarOperator.I));
        // 4I: every base is an insert, so the aligned string is empty and even index 0 reports
        // 255.
        s = SequenceBAM.applyCigar(snippet, c, false);
        assertEquals(0, s.getDeletions());
        assertEquals(4, s.getInserts());
        assertEquals("", new String(s.getAlignedSequenceArray()));
        assertEquals(255, snippet.getQuality(0));

        // deletion: two matches followed by the deletion, followed by two matches after the deletion
        snippet = new AlignedRead();
        snippet.setSequence(Utils.stringToBytesASCII("AAAA"));
        snippet.setQuality(quality);
        c = new Cigar();
        c.add(new CigarElement(2, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.D));
        c.add(new CigarElement(2, CigarOperator.M));
        // AA - AA
        s = SequenceBAM.applyCigar(snippet, c, false);
        assertEquals(1, s.getDeletions());
        assertEquals(0, s.getInserts());
        assertEquals("AA-AA", new String(s.getAlignedSequenceArray()));
        assertEquals(10, snippet.getQuality(0));
        assertEquals(10, snippet.getQuality(1));
        assertEquals(10, snippet.getQuality(2));
        assertEquals(10, snippet.getQuality(3));
        assertEquals(10, snippet.getQuality(4));

        // same with inserts
        snippet = new AlignedRead();
        snippet.setSequence(Utils.stringToBytesASCII("AAAA"));
        snippet.setQuality(quality);
        c = new Cigar();
        c.add(new CigarElement(2, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.D));
        c.add(new CigarElement(1, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.I));
        // AA - A
        s = SequenceBAM.applyCigar(snippet, c, false);
        assertEquals(1, s.getDeletions());
        assertEquals(1, s.getInserts());
        assertEquals("AA-A", new String(s.getAlignedSequenceArray()));
        assertEquals(10, snippet.getQuality(0));
        assertEquals(10, snippet.getQuality(1));
        assertEquals(10, snippet.getQuality(2));
        assertEquals(10, snippet.getQuality(3));
        assertEquals(255, snippet.getQuality(4));
        // here we again trim away the last base, this is not good, but for now ok
    }

    @Test
    public void testHardSoftClippedCigar() {
        // The six bases cover 2S, 2M and 2S; the 2H runs need no bases, since hard-clipped bases
        // are not part of the stored sequence.
        String sequence = "CCTTCC";
        byte[] quality = new byte[sequence.length()];
        Arrays.fill(quality, (byte) 10);
        AlignedRead snippet = new AlignedRead();
        snippet.setSequence(Utils.stringToBytesASCII(sequence));
        snippet.setQuality(quality);
        snippet.setMappedStart(10);
        snippet.setMappedStop(16);
        snippet.setStart(10);
        snippet.setStop(16);
        Cigar c = new Cigar();
        c.add(new CigarElement(2, CigarOperator.H));
        c.add(new CigarElement(2, CigarOperator.S));
        c.add(new CigarElement(2, CigarOperator.M));
        c.add(new CigarElement(2, CigarOperator.S));
        c.add(new CigarElement(2, CigarOperator.H));
        // Mapped start and stop stay at 10 and 16, while start and stop widen by 2 on each side to
        // 8 and 18, the length of one clip run per side rather than the 4 of hard and soft clips
        // together.
        AlignedRead s = SequenceBAM.applyCigar(snippet, c, false);
        assertEquals(10, s.getMappedStart());
        assertEquals(16, s.getMappedStop());
        assertEquals(10 - 2, s.getStart());
        assertEquals(16 + 2, s.getStop());
    }


    @Ignore
    public void specialCigarBug() {
        // part of NA12878.ERR069137.chr17.sam (trouble on 40527344)
        String sequence = "TCTTCTTCCTGGGATCCAGAAGAAAGAGCATTCAAAGTGTCAAAGTAGGACTACTCGAACTGTCACTTCATCATTTTTTTGTTTGTTTTG";
        byte[] quality = new byte[sequence.length()];
        Arrays.fill(quality, (byte) 10);
        AlignedRead snippet = new AlignedRead();
        snippet.setSequence(Utils.stringToBytesASCII(sequence));
        snippet.setQuality(quality);

        Cigar c = new Cigar();
        c.add(new CigarElement(4, CigarOperator.S));
        c.add(new CigarElement(1, CigarOperator.M));
        c.add(new CigarElement(2, CigarOperator.X));
        c.add(new CigarElement(11, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.X));
        c.add(new CigarElement(1, CigarOperator.M));
        c.add(new CigarElement(3, CigarOperator.D));
        c.add(new CigarElement(1, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.D));
        c.add(new CigarElement(2, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.I));
        c.add(new CigarElement(31, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.X));
        c.add(new CigarElement(33, CigarOperator.M));
        c.add(new CigarElement(1, CigarOperator.S));
        c.add(new CigarElement(1, CigarOperator.D));
        // The CIGAR mixes X runs, adjacent M runs, an insert, and an S followed by a D at the end;
        // only a non-null result is asserted.
        AlignedRead s = SequenceBAM.applyCigar(snippet, c, false); // for now make sure no exception is thrown.
        assertNotNull(s);
    }
}
