/*
 * Round-trip tests for the binary amount format. Each test writes values with BinaryFileWriter or
 * BinarySequentialWriter into one shared file and closes the writer. It then reopens the same path
 * with BinaryAmountReader and checks single positions through getAmount and stretches of positions
 * through getRegion. The tests expect writes to add onto what a position already holds, a write to
 * cover a count of consecutive positions, and unwritten positions to read as 0. The last test
 * passes the file to GroupedBinaryGraphReader together with a path that does not exist.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.binaryamount.BinaryAmountReader;
import genetics.lib.data.binaryamount.BinaryFileWriter;
import genetics.lib.data.binaryamount.BinarySequentialWriter;
import genetics.lib.data.binaryamount.interfaces.BinaryRandomAccess;
import genetics.lib.gui.graphs.binaryGraph.GroupedBinaryGraphReader;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

public class BinaryAmountTest {
    
    /**
     * Relative path, so the file lands in the working directory; every test overwrites it, and
     * finish deletes it once after the whole class has run.
     */
    private static final String FILE = "BinaryAmountTest.test";
    
    @AfterClass
    public static void finish() {
        // Runs once after all tests; the boolean returned by delete is ignored, so a file that
        // cannot be removed stays behind without notice.
        new File(FILE).delete();
    }

    @Test
    public void testBasics() {
        // Length 60 matches the getLength check below; no write reaches past position 50.
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 60);
        try {
            writer.addAmount(0, (short) 1, 1);
            writer.addAmount(2, (short) 5, 1);
            writer.addAmount(4, (short) 4, 1);
            // Second write to position 4: amounts add up, so 4 + (-2) = 2, which the read at
            // position 4 expects; a negative short lowers the total.
            writer.addAmount(4, (short) -2, 1);
            
            // Covers positions 10 to 19 with 10 each.
            writer.addAmount(10, (short) 10, 10);
            
            // Covers 15 to 19 on top of the run above, so those positions hold 10 + 20 = 30 while
            // 10 to 14 stay at 10.
            writer.addAmount(15, (short) 20, 5);
            
            writer.addAmount(50, (short) 3, 1);
            
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            Assert.assertEquals(60, reader.getLength());
            
            Assert.assertEquals(1, reader.getAmount(0));
            // Position 1 was never written and must read as 0; the same holds for 3 and for 20 to
            // 49 below.
            Assert.assertEquals(0, reader.getAmount(1));
            Assert.assertEquals(5, reader.getAmount(2));
            Assert.assertEquals(0, reader.getAmount(3));
            Assert.assertEquals(2, reader.getAmount(4));
            
            Assert.assertEquals(10, reader.getAmount(10));
            Assert.assertEquals(10, reader.getAmount(10));
            Assert.assertEquals(10, reader.getAmount(11));
            Assert.assertEquals(10, reader.getAmount(12));
            
            Assert.assertEquals(30, reader.getAmount(15));
            Assert.assertEquals(30, reader.getAmount(16));
            Assert.assertEquals(30, reader.getAmount(17));
            
            // 20 to 49 lie past both runs, which end at 19, and before the single write at 50.
            for (int i = 20; i < 50; i++)
                Assert.assertEquals(0, reader.getAmount(i));
            
            Assert.assertEquals(3, reader.getAmount(50));
            
            reader.close();
        } catch (IOException e) {
            // An I/O failure is logged and then turned into a test failure rather than an error.
            Utils.logException(e);
            Assert.fail();
        }
        
    }
    
    
    @Test
    public void testCloseOptimization() {
        // Every position 0 to 99 holds its own index, so the two-argument getRegion must return
        // the exact per-position values.
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 100, 3, 1);
        try {
            for (int i = 0; i < 100; i++)
                writer.addAmount(i, (short) i, 1);
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            // Start 0 and 100 positions, with one array slot per position, as the loop below
            // checks.
            int[] values = reader.getRegion(0, 100);
            for (int i = 0; i < 100; i++)
                Assert.assertEquals(i, values[i]);
            reader.close();
        } catch (Exception e) {
            Assert.fail();
        }   
    }
    
    @Test
    public void testRegion() {
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 100, 3, 1);
        try {
            // Base of 100 on positions 0 to 19.
            writer.addAmount(0, (short) 100, 20);
            // Adds 4 on positions 1 and 2, giving 104 there.
            writer.addAmount(1, (short) 4, 2);
            // Adds 2 at position 7 only (102); the first two region queries stop at position 6,
            // before it.
            writer.addAmount(7, (short) 2, 1);
            
            // Three more 20-wide runs of 50, 30 and 10 fill positions 20 to 79; no region query
            // below reaches them.
            writer.addAmount(20, (short) 50, 20);
            writer.addAmount(40, (short) 30, 20);
            writer.addAmount(60, (short) 10, 20);
            
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            Assert.assertEquals(100, reader.getAmount(0));
            Assert.assertEquals(104, reader.getAmount(1));
            Assert.assertEquals(104, reader.getAmount(2));
            Assert.assertEquals(100, reader.getAmount(3));
            
            
            System.out.println("Test a");
            // The third argument is the number of summary slots the positions are folded into. The
            // per-position values for 0 to 5 are 100, 104, 104, 100, 100, 100, and the three slots
            // expect 104, 104, 100.
            int[] temp = reader.getRegion(0, 6, 3);
            Assert.assertEquals(104, temp[0]);
            Assert.assertEquals(104, temp[1]);
            Assert.assertEquals(100, temp[2]);
            
            System.out.println("Test b");
            // Seven positions, 0 to 6, go into four slots; position 6 holds 100, and the last two
            // slots expect 100.
            temp = reader.getRegion(0, 7, 4);
            Assert.assertEquals(104, temp[0]);
            Assert.assertEquals(104, temp[1]);
            Assert.assertEquals(100, temp[2]);
            Assert.assertEquals(100, temp[3]);
            
            System.out.println("Test c");
            // Two slots over 0 to 5 expect 102 and 100, whereas the three-slot query expected 104
            // in its first slot, so a slot's value depends on how positions fall into slots.
            temp = reader.getRegion(0, 6, 2);
            Assert.assertEquals(102, temp[0]);
            Assert.assertEquals(100, temp[1]);
            
            // The identical query repeated must keep returning 102 in the first slot.
            temp = reader.getRegion(0, 6, 2);
            Assert.assertEquals(102, temp[0]);
            
            temp = reader.getRegion(0, 6, 2);
            Assert.assertEquals(102, temp[0]);
            
            // A single slot over 0 to 5 also expects 102.
            temp = reader.getRegion(0, 6, 1);
            Assert.assertEquals(102, temp[0]);
            
            
            
            reader.close();
            
        } catch (IOException e) {
            e.printStackTrace();
            Assert.fail();
        }
        
    }
    
    @Test
    public void testBigger() {
        // 1000 positions, each holding 100 + i; the largest, 1099, fits in a short, and every
        // single-position read must come back exact.
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 1000, 50, 10);
        try {
            for (int i = 0; i < 1000; i++)
                writer.addAmount(i, (short) (100 + i), 1);
            
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            for (int i = 0; i < 1000; i++)
                Assert.assertEquals(100 + i, reader.getAmount(i));
            reader.close();
        } catch (Exception e) {
            Assert.fail();
        } 
    }
    
     @Test
    public void testFar() {
        // A constant 100 everywhere, so each of the 10 slots of 100 positions must also read 100.
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 1000, 10, 10);
        try {
            for (int i = 0; i < 1000; i++)
                writer.addAmount(i, (short) 100, 1);
            
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            int[] region = reader.getRegion(0, 1000, 10);
            for (int i = 0; i < region.length; i++)
                Assert.assertEquals(100, region[i]);
            reader.close();
        } catch (Exception e) {
            Assert.fail();
        } 
    }
     
     @Test
    public void testTree() {
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 1000, 5, 10);
        try {
            // Writes the repeating pattern 10, 11, 12, 13, 14 every five positions.
            for (int i = 0; i < 1000; i += 5)
                for (int loop = 0; loop < 5; loop++)
                    writer.addAmount(i+loop, (short) (10+loop), 1);
            
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            // Slot counts 200, 40, 10 and 1 give 5, 25, 100 and 1000 positions per slot. Each is a
            // whole multiple of the five-value pattern, and every slot expects 12, the mean
            // (10+11+12+13+14)/5 = 60/5.
            int[] region = reader.getRegion(0, 1000, 200);
            for (int i = 0; i < region.length; i++)
                Assert.assertEquals(12, region[i]);
            
            region = reader.getRegion(0, 1000, 40);
            for (int i = 0; i < region.length; i++)
                Assert.assertEquals(12, region[i]);
            
            region = reader.getRegion(0, 1000, 10);
            for (int i = 0; i < region.length; i++)
                Assert.assertEquals(12, region[i]);
            
            region = reader.getRegion(0, 1000, 1);
            for (int i = 0; i < region.length; i++)
                Assert.assertEquals(12, region[i]);
            
            
            reader.close();
        } catch (Exception e) {
            Assert.fail();
        } 
    }
     
    @Test
    public void testArrayWrite() {
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 60);
        try {
            // The three array values land on positions 0, 1 and 2, as the reads below check.
            writer.addAmount(0, new short[]{ 1, 2, 3 }, 0, 3);
            
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            Assert.assertEquals(60, reader.getLength());
            
            Assert.assertEquals(1, reader.getAmount(0));
            Assert.assertEquals(2, reader.getAmount(1));
            Assert.assertEquals(3, reader.getAmount(2));
            
            reader.close();
        } catch (Exception e) {
            Assert.fail();
        }
        
    }
    
    @Test
    public void testSequential() throws IOException {
        // The sequential writer appends one value per addAmount call at the next position, so the
        // reads walk pos from 0 through 49 in blocks of ten.
        BinarySequentialWriter writer = new BinarySequentialWriter(FILE, 0);
        try {            
            for (int i = 0; i < 10; i++)
                writer.addAmount(0);
            for (int i = 0; i < 10; i++)
                writer.addAmount(10);
            for (int i = 0; i < 10; i++)
                writer.addAmount(5);
            for (int i = 0; i < 10; i++)
                writer.addAmount(32767);
            for (int i = 0; i < 10; i++)
                writer.addAmount(0);
            
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            int pos = 0;
            for (int i = 0; i < 10; i++)
                Assert.assertEquals(0, reader.getAmount(pos++));
            for (int i = 0; i < 10; i++)
                Assert.assertEquals(10, reader.getAmount(pos++));
            for (int i = 0; i < 10; i++)
                Assert.assertEquals(5, reader.getAmount(pos++));
            for (int i = 0; i < 10; i++)
                Assert.assertEquals(32767, reader.getAmount(pos++));
            for (int i = 0; i < 10; i++)
                Assert.assertEquals(0, reader.getAmount(pos++));
            
            reader.close();
        } catch (Exception e) {
            Assert.fail();
        } 
        writer.close();
        
        
        
        
    }
    
    @Test
    public void testVoid() {
        // Length 10001 makes position 10000 the last one, and only that position is written.
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 10001, 5, 10);
        try {
            writer.addAmount(10000, (short) 1, 1);
            
            writer.close(true);
            
            BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
            
            for (int i = 0; i < 10000; i++)
                Assert.assertEquals(0, reader.getAmount(i));
            
            // Ten slots of 1000 positions each cover 0 to 9999 and must all read 0, so the 1 at
            // position 10000 must not show up in the last slot.
            int[] region = reader.getRegion(0, 10000, 10);
            for (int i = 0; i < region.length; i++)
                Assert.assertEquals("at pos " + i, 0, region[i]);
            
            reader.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail();
        } 
    }
    
    @Test
    public void testSequentialWriterRandomRead() throws IOException {
        BinarySequentialWriter writer = new BinarySequentialWriter(FILE, 0);
        for (int i = 0; i < 10; i++)
            writer.addAmount(i);
        writer.close(true);
        
        BinaryRandomAccess reader = new BinaryAmountReader(FILE, 0);
        // The length equals the number of values appended, 10, even though no length was given to
        // the writer.
        Assert.assertEquals(10, reader.getLength());
        for (int i = 0; i < 10; i++)
            Assert.assertEquals(i, reader.getAmount(i));
        
        reader.close();
    }
    
    @Test
    public void testGroupedGraphWithMissingFile() throws IOException {
        BinaryFileWriter writer = new BinaryFileWriter(FILE, 60);
        writer.addAmount(0, (short) 5, 10);
        writer.close(true);
        
        // One of the grouped coverage files is missing, so there is no region to combine.
        GroupedBinaryGraphReader reader = new GroupedBinaryGraphReader(Arrays.asList(FILE, FILE + ".missing"), Arrays.asList(0, 0));
        reader.setEnabled(true);
        reader.loadRegion(0, 10);
        Assert.assertNull(reader.getRegion());
        reader.close();
    }
    
}
