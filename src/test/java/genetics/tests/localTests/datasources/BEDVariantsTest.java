/*
 * Tests for BEDVariantsReader, which turns tab-separated BED lines into VariantGensearch objects
 * and turns gene-prefixed names into HGVS strings that HGVSDNA can read. The single-line tests
 * check chromosome, position, reference and reality for a substitution, a duplication, an
 * inversion, a long deletion and a deletion-insertion. The toHGVS tests check prefix removal and
 * the null result on unusable names, and the last test reads a whole file and counts its records.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.variants.bed.BEDVariantsReader;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.HGVSDNA;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class BEDVariantsTest {

    @Test
    public void testParsing() {

        // The chromosome comes back without the chr prefix, and the position is the BED start
        // column minus one, so 129371196 becomes 129371195.
        String line = "chr6	129371196	129371197	LAMA2:c.(247T>C)	0	+	129371196	129371197	0,0,0";
        VariantGensearch variant = BEDVariantsReader.parseVariant(line);
        Assert.assertNotNull(variant);
        Assert.assertEquals("6", variant.getChromosomeName());
        Assert.assertEquals(129371195, variant.getPosition());
    }

    @Test
    public void testParsingProblem1() {

        String line = "chr6	129837609	129837610	LAMA2:c.*118T>C	0	+	129837609	129837610	0,0,0";
        VariantGensearch variant = BEDVariantsReader.parseVariant(line);
        Assert.assertNotNull(variant);
        Assert.assertEquals("6", variant.getChromosomeName());
        Assert.assertEquals(129837608, variant.getPosition());
        // For T>C the reference holds the old letter T and the reality holds the new letter C.
        Assert.assertEquals("C", variant.getReality());
        Assert.assertEquals("T", variant.getReference());
    }

    @Test
    public void testParsingDuplication() {
        String line = "chr6	129837553	129837557	LAMA2:c.*62_*65dup	0	+	129837553	129837557	255,153,0";
        VariantGensearch variant = BEDVariantsReader.parseVariant(line);
        Assert.assertNotNull(variant);
        Assert.assertEquals("6", variant.getChromosomeName());
        Assert.assertEquals(129837552, variant.getPosition());
        // The BED span is 129837557 - 129837553 = 4, yet the duplication expects five N letters as
        // reality against a single N as reference.
        Assert.assertEquals("NNNNN", variant.getReality());
        Assert.assertEquals("N", variant.getReference());
        System.out.println(HGVSDNA.getGenomicName(variant));
    }

    @Test
    public void testParsingInversion() {
        String line = "chr6	129513783	129513818	LAMA2:c.1609-41_1609-7inv	0	+	129513783	129513818	0,0,0";
        VariantGensearch variant = BEDVariantsReader.parseVariant(line);
        Assert.assertNotNull(variant);
        Assert.assertEquals("6", variant.getChromosomeName());
        Assert.assertEquals(129513782, variant.getPosition());
        // 35 is the BED span, 129513818 - 129513783, and both sequences must have exactly that
        // length.
        int l = 35;
        Assert.assertEquals(l, variant.getReality().length());
        Assert.assertEquals(l, variant.getReference().length());
    }

    @Test
    public void testParsingDelBig() {
        String line = "chr6	129371141	129837682	LAMA2:c.*193_*195del	0	+	129371141	129837682	0,0,255";
        VariantGensearch variant = BEDVariantsReader.parseVariant(line);
        Assert.assertNotNull(variant);
        Assert.assertEquals("6", variant.getChromosomeName());
        Assert.assertEquals(129371140, variant.getPosition());
        // 466541 is the BED span, 129837682 - 129371141, so both lengths follow the coordinates
        // and not the *193_*195 name.
        int l = 466541;
        Assert.assertEquals(l, variant.getReality().length());
        Assert.assertEquals(l, variant.getReference().length());
    }

    @Test
    public void testParsingDelIns() {
        String line = "chr6	129380843	129380844	LAMA2:c.284-85delinsGG	0	+	129380843	129380844	0,0,0";
        VariantGensearch variant = BEDVariantsReader.parseVariant(line);
        Assert.assertNotNull(variant);
        Assert.assertEquals("6", variant.getChromosomeName());
        Assert.assertEquals(129380842, variant.getPosition());
        // The inserted GG becomes the reality, and the reference holds two N letters.
        Assert.assertEquals("GG", variant.getReality());
        Assert.assertEquals("NN", variant.getReference());
    }

    @Test
    public void hgvsConversionEasy() {
        String name = "LAMA2:c.1027+3A>G";
        String converted = BEDVariantsReader.toHGVS(name);
        Assert.assertNotNull(converted);
        // toHGVS drops everything up to and including the colon, leaving the c. name.
        Assert.assertEquals("c.1027+3A>G", converted);
        Assert.assertEquals("G", HGVSDNA.getReality(converted));
        Assert.assertEquals("A", HGVSDNA.getReference(converted));
    }

    @Test
    public void hgvsConversionHard() {
        String name = "LAMA2:c.(283+1G>A)";
        // Parentheses around the change must still give a string from which HGVSDNA reads G as
        // reference and A as reality.
        String converted = BEDVariantsReader.toHGVS(name);
        Assert.assertNotNull(converted);
        Assert.assertEquals("A", HGVSDNA.getReality(converted));
        Assert.assertEquals("G", HGVSDNA.getReference(converted));
    }

    @Test
    public void testIndelConversion() {
        String name = "LAMA2:c.-17delC";
        String converted = BEDVariantsReader.toHGVS(name);
        Assert.assertNotNull(converted);
        // A deletion gives an empty reality and the deleted letter C as reference.
        Assert.assertEquals("", HGVSDNA.getReality(converted));
        Assert.assertEquals("C", HGVSDNA.getReference(converted));
    }

    @Test
    public void hgvsConversionProblems() {
        // A null name, an empty name or a name that is only a colon gives null rather than an
        // exception.
        Assert.assertNull(BEDVariantsReader.toHGVS(null));
        Assert.assertNull(BEDVariantsReader.toHGVS(""));
        Assert.assertNull(BEDVariantsReader.toHGVS(":"));
    }

    @Test
    public void testFileParsing() throws IOException {
        // Reads the sample file record by record with hasNext and next, then closes the reader and
        // expects 370 records. Names longer than 35 characters are cut to 33 for printing only.
        BEDVariantsReader reader = new BEDVariantsReader(new File("data/bed/variantsDMD.bed"));
        int counter = 0;
        while (reader.hasNext()) {
            counter++;
            VariantGensearch variant = reader.next();
            String name = HGVSDNA.getGenomicName(variant);
            if (name.length() > 35) {
                name = name.substring(0, 33);
            }
            System.out.println(counter + " " + name);
        }
        reader.close();
        Assert.assertEquals(370, counter);
    }


}
