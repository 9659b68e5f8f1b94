/*
 * Checks PileSet as a bounded collection: a pile built with a capacity answers contains for the
 * values added to it, and once more values are added than it can hold, the earliest one is no
 * longer reported.
 */
package genetics.tests.localTests;

import genetics.lib.tools.PileSet;

import org.junit.Assert;
import org.junit.Test;

public class PileSetTest {

   @Test
   public void testBasics() {
   final PileSet<Integer> pile = new PileSet<Integer>(10);

     // empty
     Assert.assertFalse(pile.contains(0));

     // 1 elemnt
     pile.add(1);
     Assert.assertFalse(pile.contains(0));
     Assert.assertTrue(pile.contains(Integer.valueOf(1)));

      // 2 elements
      pile.add(5);
      Assert.assertFalse(pile.contains(0));
      Assert.assertTrue(pile.contains(Integer.valueOf(1)));
      Assert.assertTrue(pile.contains(Integer.valueOf(5)));
    }

    @Test
    public void testFull() {
      final PileSet<Integer> pile = new PileSet<Integer>(3);

      pile.add(1);
      pile.add(2);
      pile.add(3);
      // With capacity 3, this fourth add pushes out 1, the first value added, while 2, 3 and 4
      // stay.
      pile.add(4);

      Assert.assertFalse(pile.contains(1));
      Assert.assertTrue(pile.contains(Integer.valueOf(2)));
      Assert.assertTrue(pile.contains(Integer.valueOf(3)));
      Assert.assertTrue(pile.contains(Integer.valueOf(4)));
     }

}
