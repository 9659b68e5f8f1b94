/*
 * Tests Raw454Reader, which pairs reads from a FASTA file with a separate quality file, and its
 * convertQuality helper, which turns space-separated numeric scores into one character per score.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.sequences.raw454.Raw454Reader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Data454Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testQualityAfterEntryWithoutOne() throws Exception {
        // r0 has no quality entry, so its search reads 50 quality entries, more than the reader's
        // buffer; r1 to r59 keep their own qualities (20 + 33 = '5').
        StringBuilder fasta = new StringBuilder(), quality = new StringBuilder();
        // Sixty reads of 100 bases each; quality records are written only for r1 to r59, each with
        // 100 scores of 20.
        for (int i = 0; i < 60; i++) {
            fasta.append(">r").append(i).append("\n").append("ACGT".repeat(25)).append("\n");
            if (i > 0) quality.append(">r").append(i).append("\n").append("20 ".repeat(100)).append("\n");
        }
        File fna = folder.newFile("reads.fna"), qual = folder.newFile("reads.qual");
        Files.writeString(fna.toPath(), fasta);
        Files.writeString(qual.toPath(), quality);
        Raw454Reader reader = new Raw454Reader(fna, qual);
        // A read without a quality record gets '?' for every base, which is 30 under the same
        // offset of 33.
        Assert.assertEquals("?".repeat(100), reader.next().getQuality());
        for (int i = 1; i < 60; i++) {
            Assert.assertEquals("r" + i, "5".repeat(100), reader.next().getQuality());
        }
        // All 60 reads are consumed, with none left over.
        Assert.assertFalse(reader.hasNext());
        reader.close();
    }
    
    @Test
    public void testQuality() {
        String result = Raw454Reader.convertQuality("27 27 24 19 ");
        Assert.assertEquals(4, result.length());
        
        // A 0 followed by two spaces still counts as one score, giving 5 characters for 5 numbers.
        result = Raw454Reader.convertQuality("27 27 0  24 19 ");
        Assert.assertEquals(5, result.length());
        
        result = Raw454Reader.convertQuality("27 27 24 19 19 20 18 16 16 19 27 30 29 30 30 31 27 27 28 25 25 24 19 19 19 30 29 29 28 19 19 19 19 21 23 21 0  22 22 20 20 14 14 12 16 17 16 19 16 16 19 20 14 14 11 11 11 11 ");
        for (int i = 0; i < result.length(); i++) {
            char temp = result.charAt(i);
            Assert.assertTrue("Value not correct: " + temp, temp >= '!' && temp < '\u0085');
        }
        Assert.assertEquals(58, result.length());
        
        result = Raw454Reader.convertQuality("40");
        // A single score with no trailing space is still read: 40 + 33 = 73.
        Assert.assertEquals(73, result.charAt(0));
    }

}
