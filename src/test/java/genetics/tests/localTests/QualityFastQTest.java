/*
 * Runs RawDataReaderQualityChecker against a FASTQ file that FastqGenerator writes once per class
 * into a temp file, which is deleted after all tests. Invalid paths must give an invalid checker,
 * and a real file must give a valid one. After run(), the checker must report a positive minimum
 * length, maximum length and sequence count. Tests that need the file use Assume, so they are
 * skipped rather than failed when setup could not create it.
 */
package genetics.tests.localTests;

import genetics.apps.framework.data.external.quality.RawDataReaderQualityChecker;
import genetics.apps.framework.data.internal.interfaces.tasks.QualityChecker;
import genetics.lib.tools.generator.FastqGenerator;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class QualityFastQTest {

     private static File fakeFastq;

     @BeforeClass
     public static void setup() {

         try {
            QualityFastQTest.fakeFastq = File.createTempFile("fake", ".fastq");

            final FastqGenerator generator = new FastqGenerator(QualityFastQTest.fakeFastq);
            generator.generateRandom(10, 20);
            generator.close();

            } catch (final IOException e) {
               // The error is only printed; fakeFastq stays null if createTempFile itself failed,
               // and the Assume checks then skip the file-based tests.
               e.printStackTrace();
            }
        }

       @AfterClass
        public static void finish() {
          if (QualityFastQTest.fakeFastq != null) QualityFastQTest.fakeFastq.delete();
      }

      //
      // internal constructore
      //
      @Test
      public void constructorTest() {
      RawDataReaderQualityChecker q;

      // The empty string, a path to no existing file and null must each yield an invalid checker
      // rather than an exception.
      q = new RawDataReaderQualityChecker("", false);
      Assert.assertFalse(q.isValid());

      q = new RawDataReaderQualityChecker("asdfsad", false);
      Assert.assertFalse(q.isValid());

      q = new RawDataReaderQualityChecker(null, false);
      Assert.assertFalse(q.isValid());
    }

    @Test
    public void testValidConstructor() {

      Assume.assumeNotNull(QualityFastQTest.fakeFastq);
      Assume.assumeTrue(QualityFastQTest.fakeFastq.exists());

      final RawDataReaderQualityChecker q = new RawDataReaderQualityChecker(QualityFastQTest.fakeFastq.getAbsolutePath(), false);
      Assert.assertTrue(q.isValid());
    }

    @Test
    public void ownTest() {
      Assume.assumeNotNull(QualityFastQTest.fakeFastq);
      Assume.assumeTrue(QualityFastQTest.fakeFastq.exists());

      final RawDataReaderQualityChecker q = new RawDataReaderQualityChecker(QualityFastQTest.fakeFastq.getAbsolutePath(), false);

      q.run();

      basicTest(q);
    }

  /**
   * Takes the QualityChecker interface rather than the concrete class, and is called after run();
   * it checks only that the results are positive, not their exact values.
   */
  public void basicTest(final QualityChecker q) {
     Assert.assertTrue(q.getMinLength() > 0);
     Assert.assertTrue(q.getMaxLength() > 0);
     Assert.assertTrue(q.getSequences() > 0);
  }
}
