/*
 * Round-trips FastaWriter output through FastaIndexGenerator, FastaIndexReader and
 * FastaSequential. All tests share one temporary FASTA file created once for the class; each test
 * writes to it with a new FastaWriter, builds the index, and records the index path in the shared
 * tempIndex field. The class teardown deletes the FASTA file and whichever index path was stored
 * last.
 */
package genetics.tests.localTests.datasources.fasta;

import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.data.reference.fasta.FastaIndexReader;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.data.reference.fasta.FastaWriter;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Testing the writing (and reading) of Fasta files.
 */
public class FastaReadWriter {
    /**
     * Shared by every test in the class; created in setup and deleted in finish.
     */
    private static File tempFile;
    /**
     * Set by each test from the path that generateIndexIfNeeded returns, so finish deletes the
     * path stored by the test that ran last.
     */
    private static File tempIndex;

    //create temporary file
    @BeforeClass
    public static void setup() throws IOException {
        tempFile = File.createTempFile("temp", ".fasta");
    }

    //delete temporary files
    @AfterClass
    public static void finish() {
        tempFile.delete();
        tempIndex.delete();
    }

    @Test
    public void testEmptyReadWrite() throws IOException {
        //write a basic fasta file
        FastaWriter writer = new FastaWriter(tempFile, true);
        //just close it
        writer.close();
        //create index
        tempIndex = new File(FastaIndexGenerator.generateIndexIfNeeded(tempFile));
        //read the index
        FastaIndexReader fastaIndex = new FastaIndexReader(tempIndex);
        // Closing a writer that was given no sequences must still yield an index that reads back
        // with zero entries.
        Assert.assertEquals(0, fastaIndex.getSize());
    }

    @Test
    public void testReadWrite() throws IOException {
        //write a basic fasta file
        FastaWriter writer = new FastaWriter(tempFile, true);
        writer.addSequence("test", "ACTG");
        writer.close();
        //create index
        tempIndex = new File(FastaIndexGenerator.generateIndexIfNeeded(tempFile));
        //read the index
        FastaIndexReader fastaIndex = new FastaIndexReader(tempIndex);
        Assert.assertEquals(1, fastaIndex.getSize());
        Assert.assertEquals("test", fastaIndex.getName(0));
        //loading only 1 sequence
        FastaSequential fastaReader = new FastaSequential(tempFile, 0);
        // Requests getLength() bases, that is, the whole sequence, and prints them.
        System.out.println(fastaReader.getNextBases(fastaReader.getLength()));
        Assert.assertEquals(4, fastaReader.getLength());
    }


    @Test
    public void testLongWrite() throws IOException {
        //write 2 sequences - one short, one long
        FastaWriter writer = new FastaWriter(tempFile, true);
        writer.addSequence("test", "ACTG");
        // Long sequence made by repeating a five-base unit; reading it back checks that both
        // length and content survive whatever line layout the writer uses.
        String sequence2 = "ACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGGACTGG";
        writer.addSequence("test2", sequence2);
        writer.close();
        //create index
        tempIndex = new File(FastaIndexGenerator.generateIndexIfNeeded(tempFile));
        //read the index
        FastaIndexReader fastaIndex = new FastaIndexReader(tempIndex);
        //checking the index
        Assert.assertEquals(2, fastaIndex.getSize());
        Assert.assertEquals("test", fastaIndex.getName(0));
        Assert.assertEquals("test2", fastaIndex.getName(1));
        //loading only 1st sequence (index 0)
        FastaSequential fastaReader = new FastaSequential(tempFile, 0);
        Assert.assertEquals(4, fastaReader.getLength());
        fastaReader.close();
        //loading only 2nd sequence
        fastaReader = new FastaSequential(tempFile, 1);
        Assert.assertEquals(sequence2.length(), fastaReader.getLength());
        // Reading exactly getLength() bases must reproduce the written string character for
        // character.
        Assert.assertEquals(sequence2, fastaReader.getNextBases(fastaReader.getLength()));
        fastaReader.close();
    }

}
