/*
 * Checks the static helpers in Utils and FileTools, plus NativeApplication's command lookup:
 * interval overlap, decimal limiting, Phred conversion, lenient integer parsing, DNA complements,
 * path handling, name numbering, quoted tokenizing and number-aware string comparison. Each test
 * calls a helper with fixed inputs and compares the result against a worked answer. testParsing
 * asserts nothing and only prints, and the command test is skipped on Windows.
 */
package genetics.tests.localTests;

import genetics.lib.data.nat.NativeApplication;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void testIsOverlapping() {
      //
      // No overlap
      //
      Assert.assertFalse(Utils.isOverlapping(1000, 1600, 10000, 100100));
      Assert.assertFalse(Utils.isOverlapping(10000, 100100, 1000, 1600));

      //
      // Complete overlap
      //
      Assert.assertTrue(Utils.isOverlapping(0, 20, 10, 15));
      Assert.assertTrue(Utils.isOverlapping(10, 15, 0, 20));
      Assert.assertTrue(Utils.isOverlapping(10, 15, 11, 13));
      Assert.assertTrue(Utils.isOverlapping(11, 14, 10, 15));

      //
      // Partial overlap
      //
      Assert.assertTrue(Utils.isOverlapping(11, 14, 9, 13));
      Assert.assertTrue(Utils.isOverlapping(9, 13, 11, 14));

      Assert.assertTrue(Utils.isOverlapping(1, 20, 10, 13));
    }

    @Test
    public void normalizeDouble() {
     // normalizeDouble limits the value to the given number of decimal places: -1.0 has none to
     // drop, and 0.123 at two places becomes 0.12.
     Assert.assertEquals(-1.0, Utils.normalizeDouble(-1.0, 4), 0.01);
     Assert.assertEquals(0.12, Utils.normalizeDouble(0.123, 2), 0.001);
     Assert.assertEquals(0.1, Utils.normalizeDouble(0.1234, 1), 0.001);
     Assert.assertEquals(0.1234, Utils.normalizeDouble(0.1234, 4), 0.0001);
    }

    @Test
    public void phredTest() {
      // phredProbability follows the Phred scale, 1 - 10^(-Q/10): Q = 20 gives 1 - 0.01 = 0.99. Q
      // = 255 is expected to give 0 rather than a value near 1.
      Assert.assertEquals(0.9, Utils.phredProbability(10), 0.01);
      Assert.assertEquals(0.99, Utils.phredProbability(20), 0.01);
      Assert.assertEquals(0.999, Utils.phredProbability(30), 0.01);
      Assert.assertEquals(0.9999, Utils.phredProbability(40), 0.01);
      Assert.assertEquals(0.99999, Utils.phredProbability(50), 0.01);
      Assert.assertEquals(0, Utils.phredProbability(255), 0.01);
    }

    @Test
    public void phredTest2() {
      // phredQuality inverts that: 0.999 leaves an error of 0.001, and -10·log10(0.001) = 30. At
      // 1.0 the error is 0 and the log would be infinite, so 1.0 and anything above it are
      // expected to give 60.
      Assert.assertEquals(10, Utils.phredQuality(0.9));
      Assert.assertEquals(20, Utils.phredQuality(0.99));
      Assert.assertEquals(30, Utils.phredQuality(0.999));
      Assert.assertEquals(40, Utils.phredQuality(0.9999));
      Assert.assertEquals(50, Utils.phredQuality(0.99999));
      Assert.assertEquals(60, Utils.phredQuality(1.0));
      Assert.assertEquals(60, Utils.phredQuality(2.0));
    }

    @Test
    public void toIntegeter() {
      // The second argument comes back whenever the text is not a whole number, which covers the
      // empty string, letters and a decimal such as "100.4".
      Assert.assertEquals(0, Utils.parseInt("0", -1));
      Assert.assertEquals(0, Utils.parseInt("", 0));
      Assert.assertEquals(-10, Utils.parseInt("-10", 0));
      Assert.assertEquals(10, Utils.parseInt("100.4", 10));
      Assert.assertEquals(10, Utils.parseInt("asdf", 10));
    }

    @Test
    public void complementReverse() {
      // Swaps A with T and C with G, then reverses the order: CAGT complements to GTCA, which
      // reversed is ACTG.
      Assert.assertEquals("ACTG", Utils.reverseComplement("CAGT"));
      Assert.assertEquals("", Utils.reverseComplement(""));

    }

    @Test
    public void complement() {
      Assert.assertEquals("ACTG", Utils.complement("TGAC"));
      Assert.assertEquals("", Utils.complement(""));
      // Only a non-empty result is required here, not the exact complement.
      Assert.assertTrue((Utils.complement("TTAGCCAGGCATGGTGGTGCATGCCTATAGTCCCAGCTACTTGGGAGGCTGAGGCAGGAGAATCACTTGAACCCAGAAGGTGGAGGTTGCAGTGAGCCGAGATTACACCACTGCACTCCAGCCTGGGTGACAGAGCAAGACTTTGTCTCAAACAA")).length() > 0);
    }

    @Test
    public void minimumTest() {
      Assert.assertEquals(-1, Utils.min(new int[] {5,2,-1,0}));
    }

    @Test
    public void toAbsoluteTest() {
    String test = "a/\\b";

      // Each / and each \ becomes File.separatorChar on its own, so "a/\\b" yields two separators
      // in a row.
      test = Utils.replaceSeparators(test);
      Assert.assertEquals("a" + File.separatorChar + File.separatorChar + "b", test);

      // The second path starts with a separator, and the expected result holds nothing of the base
      // "asdfz/"; such a path comes back with only its separators replaced.
      final String result = Utils.toAbsolute("asdfz/", "\\a/b\\c");
      Assert.assertEquals(File.separatorChar + "a" + File.separatorChar + "b" + File.separatorChar + "c", result);

    }

    @Test
    public void toRelativeTest() {
      final String ref = "/media/FREECOM HDD/data/references/BRCA2_13_hg19.fasta";
      final String base = "/media/FREECOM HDD/data/";

      // The expected result is the reference with the base prefix removed, including the base's
      // trailing slash.
      Assert.assertEquals("references/BRCA2_13_hg19.fasta", Utils.toRelativeLocation(base, ref));
    }

    @Test
    public void testFileNameNormalizer() {
      // Each of these characters is replaced by a letter code, as the asserts list: * by STR, ? by
      // QM, / by FSL, \ by BSL and > by BGR.
      Assert.assertEquals("mySTRname", FileTools.normalizeFileName("my*name"));
      Assert.assertEquals("myQMname", FileTools.normalizeFileName("my?name"));
      Assert.assertEquals("myFSLname", FileTools.normalizeFileName("my/name"));
      Assert.assertEquals("myBSLname", FileTools.normalizeFileName("my\\name"));

      Assert.assertEquals("FSLSTRBSLQMBGR", FileTools.normalizeFileName("/*\\?>"));
    }

    @Test
    public void testStringReverser() {
     final String a = "AAAAOSIHCPOIAHCAHPOAHSCPOIAS";
     final String r = Utils.reverse(a);
     // The expected value comes from StringBuffer.reverse on the same text, so it does not need to
     // be written out.
     Assert.assertEquals(new StringBuffer(a).reverse().toString(), r);
    }

    @Test
    public void arrayReverser() {
     final String a = "AAAAOSIHCPOIAHCAHPOAHSCPOIAS";
     final byte[] realReverse = Utils.stringToBytesASCII(new StringBuffer(a).reverse().toString());
     final byte[] array = Utils.reverse(Utils.stringToBytesASCII(a));
     Assert.assertArrayEquals(realReverse, array);
    }

    @Test
    public void testToUpperCaseByteArray() {
     final String a = "aCtGaaCGnN";
     final byte[] r = Utils.stringToBytesASCIIUpperCase(a);
     // Lower-case letters, including n, must come out upper case, matching String.toUpperCase.
     Assert.assertEquals(a.toUpperCase(), new String(r));
    }

    @Test
    public void testReverseComplement() {
    String test = "ACT";

      Assert.assertEquals("AGT", Utils.reverseComplement(test));

      test = "N";

      // N has no complement partner and comes back unchanged.
      Assert.assertEquals("N", Utils.reverseComplement(test));
    }

    @Test
    public void testNameIncrease() {
      // The amount is added to the number at the end of the name, so asdf22 plus 11 gives asdf33.
      // A name that is empty or does not end in digits comes back unchanged.
      Assert.assertEquals("", Utils.increaseNameNumber("", 1));
      Assert.assertEquals("2", Utils.increaseNameNumber("1", 1));
      Assert.assertEquals("11", Utils.increaseNameNumber("10", 1));
      Assert.assertEquals("asdf33", Utils.increaseNameNumber("asdf22", 11));
      Assert.assertEquals("asdf33a", Utils.increaseNameNumber("asdf33a", 11));
    }

    @Test
    public void testNameIncreaseComplicated() {
      // Only the trailing number is raised, and its leading zero is kept: 01 plus 1 gives 02,
      // while the 20 earlier in the name stays as it is.
      Assert.assertEquals("MP20-02", Utils.increaseNameNumber("MP20-01", 1));
    }

    @Test
    public void testTokenzizer() {
       // Quotes tokenizer
    String a = "";
      // Blank input yields no tokens, and runs of spaces count as one separator.
      Assert.assertArrayEquals(new String[] {}, Utils.tokenizeWithQuotes(a));

    String b = "   ";
      Assert.assertArrayEquals(new String[] {}, Utils.tokenizeWithQuotes(b));

    final String c = "a";
      Assert.assertArrayEquals(new String[] {"a"}, Utils.tokenizeWithQuotes(c));

    final String d = "a b";
      Assert.assertArrayEquals(new String[] {"a","b"}, Utils.tokenizeWithQuotes(d));

    final String e = "a b  c";
      Assert.assertArrayEquals(new String[] {"a","b","c"}, Utils.tokenizeWithQuotes(e));

      //
      // Quotes
      //
    final String f = "\"a b\"";
      // Double quotes group their contents, spaces included, into one token and are dropped from
      // it. An unclosed quote takes everything up to the end of the string.
      Assert.assertArrayEquals(new String[] {"a b"}, Utils.tokenizeWithQuotes(f));

    final String g = "\"a b\" c";
      Assert.assertArrayEquals(new String[] {"a b","c"}, Utils.tokenizeWithQuotes(g));

      // Incorrect quoting syntax
    final String h = "\"a b c d";
      Assert.assertArrayEquals(new String[] {"a b c d"}, Utils.tokenizeWithQuotes(h));
    }

    @Test
    public void testNumericalComp() {
      Assert.assertEquals(0, Utils.compareNumericalStrings("a", "a"));
      // Non-numeric strings compare like text, giving exactly -1 or 1 here. Numbers compare by
      // value, so "1" sorts before "12", and a number sorts before text.
      Assert.assertEquals(-1, Utils.compareNumericalStrings("a", "b"));
      Assert.assertEquals(1, Utils.compareNumericalStrings("b", "a"));

      Assert.assertEquals(0, Utils.compareNumericalStrings("1", "1"));
      Assert.assertTrue(Utils.compareNumericalStrings("1", "12") < 0);
      Assert.assertTrue(Utils.compareNumericalStrings("12", "1") > 0);
      Assert.assertTrue(Utils.compareNumericalStrings("12", "asdf") < 0);
    }

    @Test
    public void testCommandAvaiblable() {
      // Assume skips this test on Windows instead of failing it; elsewhere ping must be reported
      // available and a made-up name must not.
      Assume.assumeTrue(!Utils.isWindows());

      Assert.assertTrue(NativeApplication.isCommandAvailable("ping"));
      Assert.assertFalse(NativeApplication.isCommandAvailable("asdf1234"));
    }

    @Test
    public void testParsing() {
    final Locale locale = Locale.getDefault();

      // A DecimalFormat takes its symbols from the default locale when it is built, so a new one
      // is made after each change. The old default is restored afterwards so later tests do not
      // run under German number symbols.
      Locale.setDefault(Locale.GERMAN);
    DecimalFormat formatter = new DecimalFormat("###.#####");
      System.out.println("0.33 " + formatter.format(0.33));

      Locale.setDefault(locale);
      formatter = new DecimalFormat("###.#####");
      System.out.println("0.33 " + formatter.format(0.33));
    }

    @Test
    public void testEncodingDecodingDouble() {
      int coded;

      // Each value must survive encodeDouble to an int and back through decodeDouble within
      // 0.00001, across the span from 0.0 to 1.0.
      coded = Utils.encodeDouble(0.3);
      Assert.assertEquals(0.3, Utils.decodeDouble(coded), 0.00001);

      coded = Utils.encodeDouble(1.0);
      Assert.assertEquals(1.0, Utils.decodeDouble(coded), 0.00001);

      coded = Utils.encodeDouble(0.0);
      Assert.assertEquals(0.0, Utils.decodeDouble(coded), 0.00001);

      coded = Utils.encodeDouble(0.0001);
      Assert.assertEquals(0.0001, Utils.decodeDouble(coded), 0.00001);

      coded = Utils.encodeDouble(0.00001);
      Assert.assertEquals(0.00001, Utils.decodeDouble(coded), 0.00001);

    }
}
