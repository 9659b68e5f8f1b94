/*
 * Checks CircularRegionBuffer, a window over absolute positions that holds one value per position.
 * The constructor sets the backing size. expand moves the end position forward, remove moves the
 * start position forward, and length is end minus start. get and set take absolute positions and
 * must throw AssertionError outside the current window. The tests also pin when storage may grow:
 * reusing freed slots keeps the size, while a window longer than the storage forces growth that
 * keeps the stored values.
 */
package genetics.tests.localTests.algorithms;

import genetics.lib.algos.CircularRegionBuffer;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases for the general implementation.
 */
public class CircularRegionBufferTest {

    @Test
    public void testCircularBuffer(){
        // Capacity 1 still reports length 0 until expand is called. A second set on the same
        // position overwrites the first value.
        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(1);
        Assert.assertEquals(0,buffer.length());
        buffer.expand(1);
        Assert.assertEquals(1,buffer.length());
        buffer.set(0,0);
        Assert.assertEquals(0,(long)buffer.get(0));
        buffer.set(0,1);
        Assert.assertEquals(1,(long)buffer.get(0));
    }

    @Test
    public void testBasicExpand(){

        // A backing size of 0 is allowed, and the first expand must make room.
        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(0);
        Assert.assertEquals(0,buffer.length());
        buffer.expand(1);
        Assert.assertEquals(1,buffer.length());
        buffer.set(0,0);
        Assert.assertEquals(0,(long)buffer.get(0));

    }

    @Test
    public void testPositions(){

        // An empty buffer reports start and end 0. expand(1) moves only the end, giving the window
        // [0,1).
        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(0);
        Assert.assertEquals(0,buffer.length());
        Assert.assertEquals(0,buffer.getStartPosition());
        Assert.assertEquals(0,buffer.getEndPosition());
        buffer.expand(1);
        Assert.assertEquals(1,buffer.length());
        Assert.assertEquals(0,buffer.getStartPosition());
        Assert.assertEquals(1,buffer.getEndPosition());
    }

    @Test
    public void testCircularRemoval(){

        // Trace: expand(4) gives [0,4), remove(3) gives [3,4), expand(3) gives [3,7) with length
        // 4, and remove(3) gives [6,7). Length never exceeds 4, so the backing size must stay 4
        // while positions run past it.
        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(4);
        buffer.expand(4);
        Assert.assertEquals(0,buffer.getStartPosition());
        Assert.assertEquals(4,buffer.getEndPosition());
        Assert.assertEquals(4,buffer.length());
        buffer.remove(3);
        Assert.assertEquals(3,buffer.getStartPosition());
        Assert.assertEquals(4,buffer.getEndPosition());
        Assert.assertEquals(1,buffer.length());
        buffer.expand(3);
        Assert.assertEquals(3,buffer.getStartPosition());
        Assert.assertEquals(7,buffer.getEndPosition());
        Assert.assertEquals(4,buffer.length());
        buffer.remove(3);
        Assert.assertEquals(1,buffer.length());
        Assert.assertEquals(6,buffer.getStartPosition());
        Assert.assertEquals(7,buffer.getEndPosition());
        buffer.set(6,6);
        Assert.assertEquals(6,(long)buffer.get(6));
        Assert.assertEquals(4,buffer.getBufferSize());


    }

    @Test
    public void testMovebasic(){

        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(5);
        Assert.assertEquals(0,buffer.length());
        Assert.assertEquals(0,buffer.getStartPosition());
        Assert.assertEquals(0,buffer.getEndPosition());
        buffer.expand(3);
        Assert.assertEquals(3,buffer.length());
        Assert.assertEquals(0,buffer.getStartPosition());
        Assert.assertEquals(3,buffer.getEndPosition());
        // remove takes how many positions to drop from the start, not a position: remove(2) on
        // [0,3) leaves [2,3).
        buffer.remove(2);
        Assert.assertEquals(1,buffer.length());
        Assert.assertEquals(2,buffer.getStartPosition());
        Assert.assertEquals(3,buffer.getEndPosition());
    }

    @Test
    public void testReset(){

        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(5);
        Assert.assertEquals(0,buffer.length());
        Assert.assertEquals(0,buffer.getStartPosition());
        Assert.assertEquals(0,buffer.getEndPosition());
        buffer.expand(3);
        Assert.assertEquals(3,buffer.length());
        Assert.assertEquals(0,buffer.getStartPosition());
        Assert.assertEquals(3,buffer.getEndPosition());
        buffer.remove(2);
        Assert.assertEquals(1,buffer.length());
        Assert.assertEquals(2,buffer.getStartPosition());
        Assert.assertEquals(3,buffer.getEndPosition());
        // reset returns both start and end to 0 rather than keeping the last start.
        buffer.reset();
        Assert.assertEquals(0,buffer.length());
        Assert.assertEquals(0,buffer.getStartPosition());
        Assert.assertEquals(0,buffer.getEndPosition());
    }
    @Test
    public void testCircularNoExpansion(){
        // Each position from 0 to 3 holds its own index. remove(2) leaves [2,4), and expand(2)
        // makes the window [2,6) at the same size. Positions 4 and 5 reuse the two freed slots,
        // and the checks that follow confirm that writing them leaves positions 2 and 3 intact.
        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(4);
        Assert.assertEquals(4,buffer.getBufferSize());
        buffer.expand(4);
        Assert.assertEquals(4,buffer.length());
        Assert.assertEquals(4,buffer.getBufferSize());
        for (int i=0;i<buffer.length();i++){
            buffer.set(i,i);
        }
        buffer.remove(2);
        Assert.assertEquals(2,buffer.length());
        Assert.assertEquals(2,(long)buffer.get(2));
        Assert.assertEquals(3,(long)buffer.get(3));
        Assert.assertEquals(4,buffer.getBufferSize());
        buffer.expand(2);
        Assert.assertEquals(4,buffer.getBufferSize());
        Assert.assertEquals(2,buffer.getStartPosition());
        Assert.assertEquals(4,buffer.length());
        Assert.assertEquals(6,buffer.getEndPosition());
        Assert.assertEquals(2,(long)buffer.get(2));
        Assert.assertEquals(3,(long)buffer.get(3));
        buffer.set(4,4);
        buffer.set(5,5);
        Assert.assertEquals(2,(long)buffer.get(2));
        Assert.assertEquals(3,(long)buffer.get(3));
        Assert.assertEquals(4,(long)buffer.get(4));
        Assert.assertEquals(5,(long)buffer.get(5));



    }

    /**
     * After remove(1) the window is [1,2), so get(0) must throw, even though its slot was written
     * earlier.
     */
    @Test(expected=AssertionError.class)
    public void testCircularExpansionException(){
        CircularRegionBuffer<Integer> buffer = new CircularRegionBuffer<>(2);
        buffer.expand(2);
        buffer.set(0,1);
        buffer.set(1,2);
        Assert.assertEquals(1,(long)buffer.get(0));
        Assert.assertEquals(2,(long)buffer.get(1));
        buffer.remove(1);
        Assert.assertEquals(2,(long)buffer.get(1));
        buffer.get(0);
    } // also ensures no get outside of offsets is made.

    @Test
    public void testCircularExpansion(){
        // With size 2, remove(1) and then expand(1) give [1,3), which still fits. expand(2) then
        // needs four slots, so storage must grow, and positions 1 and 2 must keep the values 2 and
        // 3 across the move.
        CircularRegionBuffer<Integer> buffer = new CircularRegionBuffer<>(2);
        buffer.expand(2);
        buffer.set(0,1);
        buffer.set(1,2);
        Assert.assertEquals(1,(long)buffer.get(0));
        Assert.assertEquals(2,(long)buffer.get(1));
        buffer.remove(1);
        Assert.assertEquals(2,(long)buffer.get(1));
        buffer.expand(1);
        Assert.assertEquals(2,(long)buffer.get(1));
        buffer.set(2,3);
        Assert.assertEquals(3,(long)buffer.get(2));
        buffer.expand(2);
        Assert.assertEquals(4,buffer.length());
        Assert.assertEquals(2,(long)buffer.get(1));
        Assert.assertEquals(3,(long)buffer.get(2));
    }

    @Test
    public void testCopyExpand(){

        // Growing from size 0 through expand(1) and then expand(4) must carry the value at
        // position 0 into the larger storage.
        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(0);
        Assert.assertEquals(0,buffer.length());
        buffer.expand(1);
        Assert.assertEquals(1,buffer.length());
        buffer.set(0,0);
        Assert.assertEquals(0,(long)buffer.get(0));
        buffer.expand(4);
        Assert.assertEquals(0,(long)buffer.get(0));
    }

    @Test(expected=AssertionError.class)
    public void testOutofBound(){
        CircularRegionBuffer<Integer> buffer=new CircularRegionBuffer<>(1);
        buffer.set(0,0);

    }




}
