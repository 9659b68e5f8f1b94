/*
 * Tests for BedFile, which loads BED files into named collections of AnnotationElement objects,
 * and for its static readElement, which builds one element from a tab-split line. File-based tests
 * are skipped through Assume when their data file is absent. The parsing tests need no file and
 * check that the start comes out one less than the BED column, even on malformed lines.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.annotations.AnnotationElement;
import genetics.lib.data.annotations.bed.BedFile;

import java.io.File;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class BedTest {

    public static final String BED_EXAMPLE = "data/bed/variantsDMD.bed";

    @Test
    public void basicTests() {

        // Assume marks the test as skipped rather than failed when the sample file is missing.
        Assume.assumeTrue(new File("data/bed/variantsDMD.bed").exists());

        BedFile file = new BedFile();
        // Null, empty and nonexistent paths add no collection, so the file stays not ready with
        // zero collections.
        file.addSource(null, "1", "test1", 0);
        file.addSource("", "1", "test2", 0);
        file.addSource("asdf", "1", "test3", 0);
        Assert.assertFalse(file.isReady());
        Assert.assertEquals(0, file.getCollections());

        file.addSource(BED_EXAMPLE, "chr6", "example", 0);
        Assert.assertTrue(file.isReady());
        Assert.assertEquals(1, file.getCollections());
        Assert.assertEquals("example", file.getCollectionName(0));
        AnnotationElement element = file.getElement(0, 0);
        // The first file line holds 129371196 and 129371197, so start and stop are each one less,
        // and the + strand gives isReverse false.
        Assert.assertEquals(129371195, element.getStart());
        Assert.assertEquals(129371196, element.getStop());
        Assert.assertEquals("LAMA2:c.(247T>C)", element.getName());
        Assert.assertEquals(0, element.getValue());
        Assert.assertFalse(element.isReverse());

        // 2 try
        file = new BedFile();
        // The bare name 6 matches the chr6 lines as well, giving the same first element as the
        // chr6 source.
        file.addSource(BED_EXAMPLE, "6", "example", 0);
        Assert.assertTrue(file.isReady());
        Assert.assertEquals(1, file.getCollections());
        Assert.assertEquals("example", file.getCollectionName(0));
        element = file.getElement(0, 0);
        Assert.assertEquals(129371195, element.getStart());
        Assert.assertEquals(129371196, element.getStop());
        Assert.assertEquals("LAMA2:c.(247T>C)", element.getName());
        Assert.assertEquals(0, element.getValue());
        Assert.assertFalse(element.isReverse());

    }

    @Test
    public void ucscGenestest() {

        Assume.assumeTrue(new File("data/chr21/genes.bed").exists());

        BedFile file = new BedFile();
        file.addSource("data/chr21/genes.bed", "chr21", "test1", 0);
        Assert.assertTrue(file.isReady());
        Assert.assertEquals(1, file.getCollections());
        AnnotationElement element = file.getElement(0, 0);
        Assert.assertEquals(9928613, element.getStart());

    }

    @Test
    public void parseElementTest() {
        String line = "chr7	127471196	127472363	Pos1	0	+	127471196	127472363	255,0,0";
        // Splitting on tabs gives nine tokens, and the start 127471196 is expected back as
        // 127471195.
        String[] tokens = line.split("\t");
        AnnotationElement element = BedFile.readElement(0, false, false, tokens);
        Assert.assertNotNull(element);
        Assert.assertEquals(127471195, element.getStart());
    }

    @Test
    public void parseMalformedElementTest() {
        String line = "chr7	127471196	127472363 Pos1	0	+	127471196	127472363	255,0,0";
        // A space instead of a tab between the third and fourth fields leaves eight tokens, yet
        // the start is still read.
        String[] tokens = line.split("\t");
        AnnotationElement element = BedFile.readElement(0, false, false, tokens);
        Assert.assertNotNull(element);
        Assert.assertEquals(127471195, element.getStart());
    }

    @Test
    public void parseMalformedElementTest2() {
        String line = "chr7	127471196	127472363 Pos1";
        // Only three tokens remain here, the third being 127472363 Pos1, and readElement must
        // still return an element.
        String[] tokens = line.split("\t");
        AnnotationElement element = BedFile.readElement(0, false, false, tokens);
        Assert.assertNotNull(element);
        Assert.assertEquals(127471195, element.getStart());
    }
}
