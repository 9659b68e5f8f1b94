/*
 * Shows how Quality counts inserted sequences: getInsertCount grows with every addInsert call,
 * while getInserts keys entries by sequence, and the boolean decides whether the forward or the
 * backward counter of that entry is raised.
 */
package genetics.tests.localTests;

import genetics.lib.data.alignments.Quality;

import org.junit.Assert;
import org.junit.Test;

public class QualityTest {

  @Test
  public void insertTest() {
  final Quality q = new Quality();

    q.addInsert("AA", 1.0, true);
    Assert.assertEquals(1, q.getInsertCount());

    q.addInsert("A", 1.0, true);
    Assert.assertEquals(2, q.getInsertCount());

    Assert.assertEquals(1, q.getInserts().get("AA").forward);
    Assert.assertEquals(1, q.getInserts().get("A").forward);

    q.addInsert("AA", 1.0, false);
    Assert.assertEquals(3, q.getInsertCount());
    Assert.assertEquals(1, q.getInserts().get("AA").forward);
    Assert.assertEquals(1, q.getInserts().get("AA").backward);
    Assert.assertEquals(1, q.getInserts().get("A").forward);

  }

}
