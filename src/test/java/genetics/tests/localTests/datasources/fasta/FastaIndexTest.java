/*
 * Tests FastaIndexReader on index text held in memory, with five tab-separated columns per line,
 * and FastaRandomAccess on a small FASTA file holding several named sequences. The index tests
 * wrap a string in a ByteArrayInputStream, so they need no file. The random-access test selects
 * each sequence by name through setup and reads it with end-exclusive coordinates.
 */
package genetics.tests.localTests.datasources.fasta;

import genetics.lib.data.reference.fasta.FastaIndexReader;
import genetics.lib.data.reference.fasta.FastaRandomAccess;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Testing basic indexing of a fasta file
 */
public class FastaIndexTest {
    @Test(expected = InvalidParameterException.class)
    public void testMissingLineBreak() throws IOException {
        // With no newline the two records run into one line ("31two" joins them), and the
        // constructor must reject that line with InvalidParameterException.
        String indexContent = "one\t66\t5\t30\t31two\t28\t98\t14\t15";
        InputStream stream = new ByteArrayInputStream(indexContent.getBytes(StandardCharsets.US_ASCII));
        new FastaIndexReader(stream);
    }

    @Test
    public void testBasicLoading() throws IOException {
        // Columns are read in order as name, length, offset, bases per line and bytes per line;
        // each line width here is one more than its base count, matching one newline byte per
        // line.
        String indexContent = "one\t66\t5\t30\t31\n"
                            + "two\t28\t98\t14\t15";
        InputStream stream = new ByteArrayInputStream(indexContent.getBytes(StandardCharsets.US_ASCII));
        FastaIndexReader index = new FastaIndexReader(stream);
        Assert.assertEquals(2, index.getSize());
        Assert.assertEquals("one", index.getName(0));
        Assert.assertEquals("two", index.getName(1));
        Assert.assertEquals(66, index.getLength(0));
        Assert.assertEquals(28, index.getLength(1));
        Assert.assertEquals(5, index.getOffset(0));
        Assert.assertEquals(98, index.getOffset(1));
        Assert.assertEquals(30, index.getLineBases(0));
        Assert.assertEquals(14, index.getLineBases(1));
        Assert.assertEquals(31, index.getLineWidth(0));
        Assert.assertEquals(15, index.getLineWidth(1));
    }

    @Test
    public void testArtificialFasta() throws IOException {
        // Each sequence is picked by name from the same file. getRandomSequence(3, 5) yields two
        // bases, so the end is exclusive; likewise (1, 3) on "ACTG" yields the bases at 1 and 2,
        // "CT".
        FastaRandomAccess randomA = new FastaRandomAccess(0);
        randomA.setup("data/fasta/merged.fasta", "Sequence A", null);
        Assert.assertEquals(11, randomA.getLength());
        String A = randomA.getRandomSequence(3, 5);
        Assert.assertEquals("AA", A);
        FastaRandomAccess randomM = new FastaRandomAccess(0);
        randomM.setup("data/fasta/merged.fasta", "Sequence mixed", null);
        Assert.assertEquals(8, randomM.getLength());
        String mixed = randomM.getRandomSequence(0, 4);
        Assert.assertEquals("ACTG", mixed);
        String mixed2 = randomM.getRandomSequence(1, 3);
        Assert.assertEquals("CT", mixed2);
        randomA.close();
        randomM.close();
    }
}
