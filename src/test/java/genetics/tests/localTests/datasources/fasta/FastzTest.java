/*
 * Writes four FastqRecord objects to a temporary file with FastzWriter, then reads them back with
 * FastzReader and compares name, quality and read in order. The records range from nine bases to
 * several hundred, and their headers vary, from a plain word to text with spaces and key=value
 * fields and one beginning with '@'. A second test writes to /dev/full and expects the write
 * failure to reach the caller as an IOException; it is skipped where that device does not exist.
 */
package genetics.tests.localTests.datasources.fasta;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastz.FastzReader;
import genetics.lib.data.sequences.fastz.FastzWriter;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests reading and writing of the FastZ format.
 */
public class FastzTest {
    private static File temporaryFile;

    @BeforeClass
    public static void setup() {
        try {
            temporaryFile = File.createTempFile("baseFile", ".fastz");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @AfterClass
    public static void tearDown() {
        temporaryFile.delete();
    }


    @Test
    public void testWriter() throws IOException {
        FastzWriter writer = new FastzWriter(temporaryFile);
        // Quality and read have equal lengths in each record, for example 9 and 9 here and 26 and
        // 26 in the next.
        FastqRecord record = new FastqRecord();
        record.setHeader("myRecord");
        record.setQuality("114433332");
        record.setRead("ACCTGAAAT");

        FastqRecord record2 = new FastqRecord();
        record2.setHeader("myRecord2");
        record2.setQuality("19999433123412391324991234");
        record2.setRead("ACTTGTGTTAATTTGTATATGTGGAT");

        FastqRecord record3 = new FastqRecord();
        // The header holds spaces and key=value fields; the comparisons below use getName(), not
        // the header text as set.
        record3.setHeader("GN7D67T08JZF4J rank=0000067 x=3977.0 y=721.5 length=264");
        record3.setQuality(";;;HHIIIIIIIIIH666GIIIIIIIIIGGGIIII??666??IIIG<>>III??555<>IIIIIIIHHHIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIH655EGEGDE?0117711:111B<EEEEEI???IICII??666DIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII@@@@IIIIIIIIIIIIIIIIHH;;");
        record3.setRead("TTTCCTCCATCACTGAAAGCGATGATAAGGGCAGAGGAAAGGTCTAGGGTCAGGAAAGAATCCAAGTTTGGTATACCAGCGAGCAGGCCGAGTACTGTTAGCAGAAATCTGGACAAATTAATAAATATATTGATTTAGTAGTTAAATATGTATTCAATTCTATTACAGATATCATAAGAGTTTTCATTCTTCTAGAACTGCCTT");

        FastqRecord record4 = new FastqRecord();
        // This header starts with '@', the FASTQ record marker; the round trip must still give
        // back the same getName().
        record4.setHeader("@GN7D67T08JRQPC rank=0007988 x=3889.0 y=1630.0 length=324");
        record4.setRead("CCACTGAGAAGCGTGCAGTTAGGGTGACTGGCTCAGAACGGTATAAGATCTTGTTGGAGGGCTTCCCCAAAAAGGGTGGGGGAATTTTTAAACCCTGGGGTGACCAAGTCCAGGTTAATTGAGTGGTGTCTCCTGAGCCAGGGTCCATCCATTCAGAAGCAAATATAGGTTGGCTTTTAGGGGCCAGAGGAATAGCAAAGAAAGCATCCTTTAAGTCAAGAACAGTGTATGCTGTATGTTCTGGTGGAAGCAGGCCGAGTACTG");
        // Unlike the other records, the read is set before the quality, so the test expects the
        // order of setter calls not to affect the output.
        record4.setQuality("IIIIIIIIIIIIIIIII???I;;;HIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII999E??<99988::;HHEG77777>>1113397DDBB9@BCCIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIE??44449EGGEGIGIIIIIIHH???HIIIIIIIIIICCAAH@@CCIIIIIIIIIIIIIEFDH442?EIIIICCCCCHIIIIIIIIIIIHHHHIIIIIIIIIIIIIIIEEHHII???CCHIIICDDI");

        writer.write(record);
        writer.write(record2);
        writer.write(record3);
        writer.write(record4);

        // The writer is closed before FastzReader opens the same file, so all written data has
        // reached it.
        writer.close();

        FastzReader reader = new FastzReader(temporaryFile);
        // hasNext() is asserted before each next(), so a record lost during the round trip fails
        // at that point rather than inside next().
        Assert.assertTrue(reader.hasNext());
        FastqRecord newRecord = reader.next();

        Assert.assertEquals(record.getName(), newRecord.getName());
        Assert.assertEquals(record.getQuality(), newRecord.getQuality());
        Assert.assertEquals(record.getRead(), newRecord.getRead());

        Assert.assertTrue(reader.hasNext());
        FastqRecord newRecord2 = reader.next();

        Assert.assertEquals(record2.getName(), newRecord2.getName());
        Assert.assertEquals(record2.getQuality(), newRecord2.getQuality());
        Assert.assertEquals(record2.getRead(), newRecord2.getRead());

        Assert.assertTrue(reader.hasNext());
        FastqRecord newRecord3 = reader.next();

        Assert.assertEquals(record3.getName(), newRecord3.getName());
        Assert.assertEquals(record3.getQuality(), newRecord3.getQuality());
        Assert.assertEquals(record3.getRead(), newRecord3.getRead());

        Assert.assertTrue(reader.hasNext());
        FastqRecord newRecord4 = reader.next();

        Assert.assertEquals(record4.getName(), newRecord4.getName());
        Assert.assertEquals(record4.getQuality(), newRecord4.getQuality());
        Assert.assertEquals(record4.getRead(), newRecord4.getRead());

    }

    /** A write error, here a full disk, reaches the caller instead of leaving a partial record. */
    @Test(expected = IOException.class)
    public void testWriteErrorReported() throws IOException {
        // On systems without /dev/full the test is skipped instead of failing.
        Assume.assumeTrue(new File("/dev/full").exists());
        FastzWriter writer = new FastzWriter(new File("/dev/full"));
        FastqRecord record = new FastqRecord();
        record.setHeader("myRecord");
        record.setQuality("114433332");
        record.setRead("ACCTGAAAT");
        // Writes to /dev/full fail with a no-space error; whether it surfaces here or at close(),
        // the IOException satisfies the expected exception.
        writer.write(record);
        writer.close();
    }
}
