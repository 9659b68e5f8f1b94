/*
 * Traces how SplicedAlignedRead places raw bases at aligned positions as gaps and an insert are
 * added.
 */
package genetics.tests.localTests;

import genetics.lib.data.alignments.SplicedAlignedRead;
import genetics.lib.tools.Utils;

import org.junit.Assert;
import org.junit.Test;

public class SplicedReadTest {

    @Test
    public void testSplicing() {
    final SplicedAlignedRead read = new SplicedAlignedRead();
    read.setSequence(Utils.stringToBytesASCII("abaca"));
    read.setQuality(new byte[] {23,24,25,26,27});

     Assert.assertEquals("abaca", new String(read.getAlignedSequenceArray()));
     Assert.assertEquals(23, read.getQuality(0));
     Assert.assertEquals(27, read.getQuality(4));

     // A one-wide gap goes before raw index 1. getQuality takes aligned positions, and the gap
     // reports 23, the quality of the base before it.
     read.addSplice(1, 1);
     Assert.assertEquals("a baca", new String(read.getAlignedSequenceArray()));
     Assert.assertEquals(23, read.getQuality(0));
     Assert.assertEquals(23, read.getQuality(1));
     Assert.assertEquals(24, read.getQuality(2));

     // Four gap positions go before raw index 3, the c, which moves it to aligned position 8; gap
     // position 4 reports 25, again taken from the base before it.
     read.addSplice(3, 4);
     Assert.assertEquals("a ba    ca", new String(read.getAlignedSequenceArray()));
     Assert.assertEquals(23, read.getQuality(0));
     Assert.assertEquals(23, read.getQuality(1));
     Assert.assertEquals(24, read.getQuality(2));
     Assert.assertEquals(25, read.getQuality(4));
     Assert.assertEquals(26, read.getQuality(8));
     Assert.assertEquals(27, read.getQuality(9));

     // The "g" enters the raw read before raw index 4; the insert is kept at 9, the aligned
     // position of that final a.
     read.addInsert(4, "g");
     Assert.assertEquals("abacga", read.getRawRead());
     Assert.assertEquals(9, read.getInsertPos(0));
     Assert.assertEquals(0, read.getInsertionAtPosIndex(9));
    }

}
