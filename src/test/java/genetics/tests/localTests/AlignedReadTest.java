/*
 * Checks how AlignedRead keeps insertions apart from its aligned sequence: the aligned array shows
 * only the sequence that was set, while getRawRead splices the stored inserts back in.
 */
package genetics.tests.localTests;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.tools.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests for the aligned read functionality
 */
public class AlignedReadTest {

    @Test
    public void testInserts() {
        AlignedRead read = new AlignedRead();
        read.setSequence(Utils.stringToBytesASCII("abaca"));
        read.setQuality(new byte[]{23, 24, 25, 26, 27});
        assertEquals("abaca", new String(read.getAlignedSequenceArray()));
        read.setSequence(Utils.stringToBytesASCII("aaca"));
        read.addInsert(1, "b");
        // check, that nothing has changed on the inserts
        assertEquals("aaca", new String(read.getAlignedSequenceArray()));
        assertEquals("abaca", read.getRawRead());
        read.setSequence(Utils.stringToBytesASCII("aaa"));
        // Inserts persist across setSequence calls: with aaa, b at 1 and c at 3, the raw read is
        // a, b, a, a, c, giving abaac.
        read.addInsert(3, "c");
        assertEquals("aaa", new String(read.getAlignedSequenceArray()));
        assertEquals("abaac", read.getRawRead());
        // A dash in the aligned sequence is left out of the raw read: a, b, a, a, c, then the a
        // after the dash, gives abaaca.
        read.setSequence(Utils.stringToBytesASCII("aaa-a"));
        assertEquals("abaaca", read.getRawRead());
    }
}
