/*
 * Checks the variant data classes. Variant stores SIFT and PolyPhen2 scores and predictions, which
 * start as Unchecked with scores of -1, and SIFT picks the worse of two predictions. Two instances
 * with the same position, reference and reality must compare equal. VariantGensearch equality is
 * tested for a substitution, a deletion and an insertion, along with a balance derived from read
 * and coverage counts.
 */
package genetics.tests.localTests;

import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.Variant;
import genetics.lib.resources.variants.data.VariantGensearch;

import org.junit.Assert;
import org.junit.Test;

public class VariantTest {

  @Test
  public void testStoring() {
  // The constructor argument is the position that getPosition reads back.
  Variant variant = new Variant(0);

    //
    // Defaults are unchecked
    //
    Assert.assertEquals(SIFT.Unchecked, variant.getSiftPrediction());
    Assert.assertEquals(PolyPhen2.Unchecked, variant.getPolyPhen2Prediction());

    variant.setSiftScore(0.123);
    variant.setSiftPrediction(SIFT.Deleterious);
    variant.setPolyPhen2Prediction(PolyPhen2.Possibly_damaging);
    variant.setPolyPhen2Score(0.132);

    Assert.assertEquals(0, variant.getPosition());
    Assert.assertEquals(0.123, variant.getSiftScore(), 0.001);
    Assert.assertEquals(SIFT.Deleterious, variant.getSiftPrediction());
    Assert.assertEquals(0.132, variant.getPolyPhen2Score(), 0.001);
    Assert.assertEquals(PolyPhen2.Possibly_damaging, variant.getPolyPhen2Prediction());

    // data representation
    variant.setSiftScore(0.0);
    // Scores of exactly 0.0 and 1.0 must also read back as set, within 0.001.
    Assert.assertEquals(0.0, variant.getSiftScore(), 0.001);

    variant.setSiftScore(1.0);
    Assert.assertEquals(1.0, variant.getSiftScore(), 0.001);

    // second variant
    // data representation
    variant = new Variant(0);

    variant.setSiftScore(0.1);
    variant.setSiftPrediction(SIFT.Tolerated);
    variant.setPolyPhen2Score(0.1);
    variant.setPolyPhen2Prediction(PolyPhen2.Benign);

    Assert.assertEquals(0.1, variant.getSiftScore(), 0.001);
    Assert.assertEquals(SIFT.Tolerated, variant.getSiftPrediction());
    Assert.assertEquals(0.1, variant.getPolyPhen2Score(), 0.001);
    Assert.assertEquals(PolyPhen2.Benign, variant.getPolyPhen2Prediction());

    variant.setSiftPrediction(SIFT.Deleterious);
    Assert.assertEquals(SIFT.Deleterious, variant.getSiftPrediction());

    variant.setSiftPrediction(SIFT.Unknown);
    Assert.assertEquals(SIFT.Unknown, variant.getSiftPrediction());
  }

  @Test
  public void testPredictions() {
  final SIFT a = SIFT.Tolerated;
  final SIFT b = SIFT.Deleterious;
  // Of Tolerated and Deleterious, getWorsePrediction must return Deleterious.
  final SIFT c = SIFT.getWorsePrediction(a, b);

     Assert.assertEquals(SIFT.Deleterious, c);
  }

  @Test
  public void testInitialization() {
  final Variant variant = new Variant(0);

   Assert.assertEquals(0, variant.getPosition());

   // Before any setter runs, both scores read -1, which sets unset scores apart from the 0.0 to
   // 1.0 values used in the other tests.
   Assert.assertEquals(-1, variant.getPolyPhen2Score(), 0.01);
   Assert.assertEquals(-1, variant.getSiftScore(), 0.01);
 }

 @Test
 public void testEquality() {
 final Variant a = new Variant(10);
    a.setReference("A");
    a.setReality("C");

 final Variant b = new Variant(10);
    b.setReference("A");
    b.setReality("C");

   // Only position, reference and reality are set, and matching values on two instances must make
   // them equal.
   Assert.assertTrue(a.equals(b));
 }

 @Test
 public void testEquality2() {
 final VariantGensearch a = new VariantGensearch(10);
    a.setReference("A");
    a.setReality("C");

 final VariantGensearch b = new VariantGensearch(10);
    b.setReference("A");
    b.setReality("C");

   Assert.assertTrue(a.equals(b));
 }

 @Test
 public void testEqualityDeletion() {
 final VariantGensearch a = new VariantGensearch(10);
    a.setReference("AA");
    a.setReality("A");

 final VariantGensearch b = new VariantGensearch(10);
    b.setReference("NA");
    b.setReality("N");

   // The first base differs, A against N, yet the objects must be equal: both drop an A after it,
   // so equality must not depend on that leading base.
   Assert.assertTrue(a.equals(b));
 }

 @Test
 public void testEqualityinsertion() {
 final VariantGensearch a = new VariantGensearch(10);
    a.setReference("A");
    a.setReality("AA");

 final VariantGensearch b = new VariantGensearch(10);
    b.setReference("N");
    b.setReality("NA");

   // The same holds for insertion: both add an A after first bases that differ.
   Assert.assertTrue(a.equals(b));
   // Equal variants share a hash code, though first base and reference differ.
   Assert.assertEquals(a.hashCode(), b.hashCode());
 }

  @Test
  public void testBalance() {
    final VariantGensearch a = new VariantGensearch(10);
    a.setReference("C");
    a.setReality("G");
    // Counts of 21 and 193 are set for both reads and coverage at arguments 1 and 2; the balance
    // derived from them is expected within 0.01 of 0.1.
    a.setReads(1, 21);
    a.setReads(2, 193);
    a.setCoverage(1, 21);
    a.setCoverage(2, 193);

    Assert.assertEquals(0.1, a.getBalance(), 0.01);
  }

  @Test
  public void testPrediction() {
    final VariantGensearch a = new VariantGensearch(10);
    // The public fields sift and polyphen2 are written directly, without the setters. The getters'
    // results are only printed, so this test fails only if a getter throws.
    a.sift = -31768;
    a.polyphen2 = -16384;

    System.out.println(a.getPolyPhen2Prediction());
    System.out.println(a.getPolyPhen2Score());
    System.out.println(a.getSiftPrediction());
    System.out.println(a.getSiftPrediction());
  }


}
