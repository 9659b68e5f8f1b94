/*
 * Unit tests for the static helpers and the per-record trimming of the FASTQ preprocessor, plus
 * the barcode import's tag normalizer. Each test builds its inputs inline and checks the returned
 * value directly, so no files or shared state are involved. checkRecord is called with a tag
 * index, a read and a quality string. It returns a trimmed record, a record that reports itself
 * invalid, or null when the read is rejected.
 */
package genetics.tests.localTests.framework;

import genetics.apps.framework.data.external.preprocess.PreprocessFastq;
import genetics.apps.framework.gui.tools.importer.raw.ImportBarcodes;
import genetics.lib.data.sequences.fastq.FastqRecord;

import org.junit.Assert;
import org.junit.Test;

public class PreprocessTest
{

    @Test
    public void testDifference()
    {
        // differenceStart counts mismatches between the first string and the start of the second.
        // "AVAAAA" gives 1 because only the first four characters are compared.
        Assert.assertEquals(0, PreprocessFastq.differenceStart("AAAA", "AAAA", 1));
        Assert.assertEquals(1, PreprocessFastq.differenceStart("BAAA", "AAAA", 1));
        Assert.assertEquals(1, PreprocessFastq.differenceStart("AAAA", "AVAA", 1));
        Assert.assertEquals(1, PreprocessFastq.differenceStart("AAAA", "AVAAAA", 1));
        // Four mismatching bases with a third argument of 2 are expected to give 3, not 4. A
        // second string shorter than the first gives Integer.MAX_VALUE.
        Assert.assertEquals(3, PreprocessFastq.differenceStart("CCCC", "AAAA", 2));
        Assert.assertEquals(Integer.MAX_VALUE, PreprocessFastq.differenceStart("CCCC", "AA", 2));
    }

    @Test
    public void testDifferenceEnd()
    {
        // differenceEnd compares the tag with the tail of the read. "AAAA" against the last four
        // bases "AVVA" of "BBBAVVA" gives 2 mismatches.
        Assert.assertEquals(0, PreprocessFastq.differenceEnd("AAAA", "BBBAAAA", 1));
        Assert.assertEquals(1, PreprocessFastq.differenceEnd("AAAA", "BBBAVAA", 1));
        Assert.assertEquals(2, PreprocessFastq.differenceEnd("AAAA", "BBBAVVA", 1));
    }

    @Test
    public void testTagRemoval()
    {
        // Tags are indexed as an array, and the index passed to checkRecord picks which start tag
        // the read must carry.
        PreprocessFastq pre = new PreprocessFastq("  ", new String[]{"AAAA", "BBBB"}, new String[]{"", ""}, 1, 0, 0, 3, 100, true, true);
        // The start tag "AAAA" is cut off, leaving "CCCC", and the quality string is cut to the
        // same four characters.
        FastqRecord rec = pre.checkRecord(0,"AAAACCCC", "????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("CCCC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());

        // Under tag index 1 the read is expected to begin with "BBBB"; "AAAA" does not match, so
        // the read is rejected as null.
        rec = pre.checkRecord(1,"AAAACCCC", "????????");
        Assert.assertNull(rec);

        // A six-character read with eight quality characters still produces a record, but it
        // reports itself invalid instead of returning null.
        rec = pre.checkRecord(0,"AAAACC", "????????");
        Assert.assertNotNull(rec);
        Assert.assertFalse(rec.isValid());

        pre = new PreprocessFastq("  ", new String[]{"AAAA", "BBBB"}, new String[]{"XX", "YY"}, 1, 0, 0, 3, 100, true, true);
        // With end tags set, the trailing "XX" is removed as well as the leading "AAAA", again
        // leaving "CCCC".
        rec = pre.checkRecord(0,"AAAACCCCXX", "??????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("CCCC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());


    }

    @Test
    public void testConversion(){
        PreprocessFastq pre = new PreprocessFastq("  ", null, null, 1, 0, 0, 0, 100, true, true);
        FastqRecord rec = pre.checkRecord(0,"ACTG", "????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("ACTG", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());
    }

    @Test
    public void testInvertedTags()
    {
        PreprocessFastq pre = new PreprocessFastq("  ", new String[]{"CAGT"}, new String[]{"GGTT"}, 1, 0, 0, 3, 100, false, true);
        // The read starts with the end tag "GGTT" and ends with "ACTG", the reverse complement of
        // the start tag "CAGT". Both are trimmed, so reads in the inverted orientation are
        // accepted.
        FastqRecord rec = pre.checkRecord(0,"GGTTCCCCACTG", "????????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("CCCC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());

        pre = new PreprocessFastq("  ", new String[]{"CAGT"}, new String[]{"GGTT"}, 1, 0, 0, 3, 100, false, true);
        // Here the start tag leads and "AACC", the reverse complement of the end tag "GGTT",
        // trails. Both are trimmed.
        rec = pre.checkRecord(0,"CAGTCCCCAACC", "????????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("CCCC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());
    }

    @Test
    public void testForcedTagTrimming()
    {
        PreprocessFastq pre = new PreprocessFastq("  ", new String[]{"AAAA"}, new String[]{"GGGG"}, 1, 0, 0, 3, 100, false, true);
        // "ATGC" matches neither "GGGG" nor its reverse complement "CCCC", yet four bases are
        // still cut from the end when the last constructor flag is true.
        FastqRecord rec = pre.checkRecord(0,"AAAATCTCATGC", "????????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("TCTC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());
    }

    @Test
    public void testOneTagRequired()
    {
        // With the last flag false, one matching tag on either side is enough to keep a read. Only
        // the tag that is found is trimmed.
        PreprocessFastq pre = new PreprocessFastq("  ", new String[]{"AAAA"}, new String[]{"GGGG"}, 1, 0, 0, 3, 100, false, false);
        FastqRecord rec = pre.checkRecord(0,"AAAATCTC", "????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("TCTC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());

        // Neither "BBBB" nor a reverse complement of a configured tag is present at either end, so
        // the read is dropped.
        rec = pre.checkRecord(0,"BBBBTCTC", "????????");
        Assert.assertNull(rec);

        rec = pre.checkRecord(0,"GGGGTCTC", "????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("TCTC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());


        rec = pre.checkRecord(0,"AAAATCTCGGGG", "????????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("TCTC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());


        // "TTTT" is the reverse complement of "AAAA" and "CCCC" that of "GGGG", so both ends are
        // still recognized and trimmed.
        rec = pre.checkRecord(0,"TTTTTCTCCCCC", "????????????");
        Assert.assertNotNull(rec);
        Assert.assertTrue(rec.isValid());
        Assert.assertEquals("TCTC", rec.getRead());
        Assert.assertEquals("????", rec.getQuality());

    }

    @Test
    public void testFileTypeGuess()
    {

        /*
        Illumina 1.8+ header:
                        @<instrument>:<run number>:<flowcell ID>:<lane>:<tile>:<x-pos>:<y-pos> <read>:<is filtered>:<control number>:<sample number>
        */

        String illumina18Header = "EAS139:136:FC706VJ:2:2104:15343:197393 1:Y:18:ATCACG";
        String illumina18Quality = "IJKLMNOPQ";
        // A header-plus-quality pair is mapped to a type number, and these expected numbers are
        // the ones getHeaderTag receives below.
        Assert.assertEquals(6, PreprocessFastq.getSequenceType(illumina18Header, illumina18Quality));

        String ncbiHeader = "SRR001666.1 071112_SLXA-EAS1_s_7:5:1:817:345 length=36";
        String ncbiQuality = "";
        Assert.assertEquals(0, PreprocessFastq.getSequenceType(ncbiHeader, ncbiQuality));

        String custom454Header = "G2WZI2Q08J0XON rank=0000008 x=3994.0 y=501.0 length=83";
        String custom454Quality = "";
        Assert.assertEquals(0, PreprocessFastq.getSequenceType(custom454Header, custom454Quality));

        String illumina10Header = "HWUSI-EAS100R:6:73:941:1973#0/1";
        String illumina10Quality = ";<=>?@ABCDEF";
        Assert.assertEquals(2, PreprocessFastq.getSequenceType(illumina10Header, illumina10Quality));

        String illumina15Header = "HWI-EAS209_0006_FC706VJ:5:58:5894:21141#ATCACG/1";
        String illumina15Quality = "";
        // The quality string is empty here, so the header alone decides the expected type 5.
        Assert.assertEquals(5, PreprocessFastq.getSequenceType(illumina15Header, illumina15Quality));

        //same header, only the quality range differs
        illumina18Quality = "%&'()*+,-./0123";
        // The header is unchanged, but quality characters from '%' upward give 0 instead of 6. The
        // quality range can therefore override the header.
        Assert.assertEquals(0, PreprocessFastq.getSequenceType(illumina18Header, illumina18Quality));

        String unknown454Header = "GN7D67T08JZF4J rank=0000067 x=3977.0 y=721.5 length=264";
        String unknown454Quality = ";;;HHIIIIIIIIIH666GIIIIIIIIIGGGIIII??666??IIIG<>>III??555<>IIIIIIIHHHIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIH655EGEGDE?0117711:111B<EEEEEI???IICII??666DIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII@@@@IIIIIIIIIIIIIIIIHH;;";
        Assert.assertEquals(0, PreprocessFastq.getSequenceType(unknown454Header, unknown454Quality));

        String ionHeader = "AC5LP:1047:1027";
        String ionQuality = "??????????????????????????????????????????????????????????";
        Assert.assertEquals(0, PreprocessFastq.getSequenceType(ionHeader, ionQuality));

        String ionHeader2 = "9GJKS:09842:11766";
        String ionQuality2 = "95:855595555555555555$5:/55<:;8:::5505:655/538999'55888:44.4777555:6<4555*59:59:4:<<7:::;:55157;;:79999/8;:5";
        Assert.assertEquals(0, PreprocessFastq.getSequenceType(ionHeader2, ionQuality2));
    }

    @Test
    public void testQualityConversion()
    {
        String quality = "?@ABC";
        // '?' and '@' both map to '!', and 'A', 'B' and 'C' map to '"', '#' and '$'. The output
        // never goes below '!', which is also why all of ";<=>" become '!' with type 1.
        Assert.assertEquals("!!\"#$", PreprocessFastq.convertToSangerQuality(quality, 2));
        quality = "?@ABC";
        Assert.assertEquals("!!\"#$", PreprocessFastq.convertToSangerQuality(quality, 3));
        quality = ";<=>";
        Assert.assertEquals("!!!!", PreprocessFastq.convertToSangerQuality(quality, 1));
    }


    @Test
    public void testHeaderTag()
    {
        String illumina18Header = "EAS139:136:FC706VJ:2:2104:15343:197393 1:Y:18:ATCACG";
        String illumina15Header = "HWI-EAS209_0006_FC706VJ:5:58:5894:21141#ATCACG/1";
        String wrong = "HWI-EAS209_0006_FC706VJ:5:58:5894:21141#";
        String wrong2 = "asdf";
        // With type 6 the barcode is taken from the end of the header after the last ':'. With
        // type 5 it is taken between '#' and "/1".
        Assert.assertEquals("ATCACG", PreprocessFastq.getHeaderTag(illumina18Header, 6));
        Assert.assertEquals("ATCACG", PreprocessFastq.getHeaderTag(illumina15Header, 5));
        // An empty barcode after '#', a header without the expected structure, or type 0 must give
        // null rather than an empty string.
        Assert.assertEquals(null, PreprocessFastq.getHeaderTag(wrong, 5));
        Assert.assertEquals(null, PreprocessFastq.getHeaderTag(wrong2, 6));
        Assert.assertEquals(null, PreprocessFastq.getHeaderTag(illumina18Header, 0));
    }

    @Test
    public void normalizeTag()
    {
        // normalizeTag trims surrounding whitespace and newlines and upper-cases the rest. An
        // empty input stays empty.
        Assert.assertEquals("", ImportBarcodes.normalizeTag(""));
        Assert.assertEquals("ACTG", ImportBarcodes.normalizeTag("ACTG\n\n"));
        Assert.assertEquals("ACTG", ImportBarcodes.normalizeTag("actg\n\n"));
        Assert.assertEquals("ACTG", ImportBarcodes.normalizeTag(" actg "));
    }

}
