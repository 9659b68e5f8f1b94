/*
 * Round-trip tests for the compressed binary format. CompressedBinaryWriter records values at
 * positions or as repeated runs. After close, the same file is read front to back with
 * CompressedBinaryReader, or by start and count with CompressedBinaryReaderRandomAccess. The tests
 * expect unwritten positions to read as 0.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.binaryamount.compressed.CompressedBinaryReader;
import genetics.lib.data.binaryamount.compressed.CompressedBinaryReaderRandomAccess;
import genetics.lib.data.binaryamount.compressed.CompressedBinaryWriter;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

public class CompressedBinaryFileTest {
    
    /**
     * Same file name as the uncompressed test class; finish deletes it once after all tests here.
     */
    private static final String FILE = "BinaryAmountTest.test";
    
    @AfterClass
    public static void finish() {
        new File(FILE).delete();
    }
    
    @Test
    public void testEmpty() throws IOException {
        // A writer closed with nothing written must still leave a file that both readers can open
        // and close.
        CompressedBinaryWriter writer = new CompressedBinaryWriter(new File(FILE));
        writer.close();
        
        CompressedBinaryReader reader = new CompressedBinaryReader(new File(FILE));
        reader.close();
        
        CompressedBinaryReaderRandomAccess randomIn = new CompressedBinaryReaderRandomAccess(new File(FILE));
        randomIn.close();
    }

    @Test
    public void testBasics() throws IOException {
        CompressedBinaryWriter writer = new CompressedBinaryWriter(new File(FILE));
        
        // Values at positions 2, 3 and 5 leave gaps at 0, 1 and 4, which read back as 0.
        writer.addValue(2, 10);
        writer.addValue(3, 11);
        writer.addValue(5, 12);
        // Writes 0 at position 6, yet the length check below expects 6, not 7; in test2 a last
        // value at position 3 gives a length of 4.
        writer.addValue(6, 0);
        
        writer.close();
        
        CompressedBinaryReader reader = new CompressedBinaryReader(new File(FILE));
        
        // Each getAmount call returns the next position in order: 0, 0, 10, 11, 0, 12 for
        // positions 0 to 5.
        Assert.assertEquals(0, reader.getAmount());
        Assert.assertEquals(0, reader.getAmount());
        Assert.assertEquals(10, reader.getAmount());
        Assert.assertEquals(11, reader.getAmount());
        Assert.assertEquals(0, reader.getAmount());
        Assert.assertEquals(12, reader.getAmount());
        // Reads beyond the length keep returning 0 rather than failing.
        Assert.assertEquals(0, reader.getAmount());
        Assert.assertEquals(0, reader.getAmount());
        Assert.assertEquals(0, reader.getAmount());
        Assert.assertEquals(0, reader.getAmount());
        Assert.assertEquals(0, reader.getAmount());
        
        Assert.assertEquals(6, reader.getLength());
        
        reader.close();
        
        // Random access
        CompressedBinaryReaderRandomAccess randomIn = new CompressedBinaryReaderRandomAccess(new File(FILE));
        
        // The arguments are start and count, and a count of 0 yields an empty array.
        int[] value = randomIn.getRegion(2, 0);
        Assert.assertEquals(0, value.length);
        
        value = randomIn.getRegion(2, 1);
        Assert.assertEquals(1, value.length);
        Assert.assertEquals(10, value[0]);
        
        value = randomIn.getRegion(2, 2);
        Assert.assertEquals(2, value.length);
        Assert.assertEquals(10, value[0]);
        Assert.assertEquals(11, value[1]);
        
        // The region from 3 to 4 crosses from a written value into the gap at 4.
        value = randomIn.getRegion(3, 2);
        Assert.assertEquals(2, value.length);
        Assert.assertEquals(11, value[0]);
        Assert.assertEquals(0, value[1]);
        
        value = randomIn.getRegion(4, 2);
        Assert.assertEquals(2, value.length);
        Assert.assertEquals(0, value[0]);
        Assert.assertEquals(12, value[1]);
        
        randomIn.close();
        
    }

    
    @Test
    public void test2() throws IOException {
        CompressedBinaryWriter writer = new CompressedBinaryWriter(new File(FILE));
        
        writer.addValue(2, 10);
        writer.addValue(3, 11);
        writer.close();
        
        CompressedBinaryReaderRandomAccess randomIn = new CompressedBinaryReaderRandomAccess(new File(FILE));
        
        Assert.assertEquals(4, randomIn.getLength());
        int[] value = randomIn.getRegion(2, 2);
        Assert.assertEquals(2, value.length);
        Assert.assertEquals(10, value[0]);
        Assert.assertEquals(11, value[1]);
        
        randomIn.close();
    }
    
    @Test
    public void test3() throws IOException {
        CompressedBinaryWriter writer = new CompressedBinaryWriter(new File(FILE));
        
        // repeat takes a count and a value and lays runs end to end: 0 to 9 are zero, 10 and 11
        // hold 12, 12 to 21 are zero, 22 to 24 hold 1, 25 is zero and 26 to 28 hold 3.
        writer.repeat(10, 0);
        writer.repeat(2, 12);
        writer.repeat(10, 0);
        writer.repeat(3, 1);
        writer.repeat(1, 0);
        writer.repeat(3, 3);
        
        writer.close();
        
        CompressedBinaryReaderRandomAccess randomIn = new CompressedBinaryReaderRandomAccess(new File(FILE));
        
        // The length is the sum of all run counts, 29.
        Assert.assertEquals(10+2+10+3+1+3, randomIn.getLength());
        
        int[] value = randomIn.getRegion(10, 2);
        Assert.assertEquals(2, value.length);
        Assert.assertEquals(12, value[0]);
        Assert.assertEquals(12, value[1]);
        
        // Positions 24 to 27 span the end of the run of 1, the single 0 and the start of the run
        // of 3.
        value = randomIn.getRegion(24, 4);
        Assert.assertEquals(4, value.length);
        Assert.assertEquals(1, value[0]);
        Assert.assertEquals(0, value[1]);
        Assert.assertEquals(3, value[2]);
        
        value = randomIn.getRegion(0, 2);
        Assert.assertEquals(2, value.length);
        Assert.assertEquals(0, value[0]);
        Assert.assertEquals(0, value[1]);
        
        // Positions 9 and 10 straddle the boundary between the first zero run and the run of 12.
        value = randomIn.getRegion(9, 2);
        Assert.assertEquals(2, value.length);
        Assert.assertEquals(0, value[0]);
        Assert.assertEquals(12, value[1]);
        
        randomIn.close();
    }

}
