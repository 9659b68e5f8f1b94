/*
 * Checks that AlamutReader recognizes two layouts of the Alamut text export and parses both into
 * VariantGensearch records. Each public test hands one of the two file paths to a shared helper,
 * so both layouts must give the same twelve variants and the same field values. The field-checking
 * helper reads records strictly in order with next(), so every assertion depends on where its
 * record sits in the file.
 */
package genetics.tests.localTests.datasources.alamut;

import genetics.lib.data.variants.alamut.AlamutReader;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Testing parsing of the ALAMUT vcf-like format (it is not truly VCF)
 */
public class AlamutParsing {
    //some test files
    private static final String ALAMUT_FILE = "data/alamut/Val1_S1.vcf.alamut.txt";
    /**
     * Second layout of the same export; it must pass the same helpers with the same expected
     * values as ALAMUT_FILE.
     */
    private static final String ALAMUT_FILE_144 = "data/alamut/Val1_S1.vcf.alamut.144.txt";

    /**
     * Recognition is judged from the path alone; a sequencing trace file serves as the case that
     * must be refused.
     */
    @Test
    public void testFileRecognition() throws IOException {
        // recognize correct file
        Assert.assertTrue(AlamutReader.supportsFile(ALAMUT_FILE));
        Assert.assertTrue(AlamutReader.supportsFile(ALAMUT_FILE_144));

        // incorrect format
        Assert.assertFalse(AlamutReader.supportsFile("data/ba1/EX2_BRCA1.abi"));
    }

    @Test
    // there should be 12 different variants in this file
    public void testVariantCountOld() throws IOException {
        testVariantCount(ALAMUT_FILE);
    }

    @Test
    // there should be 12 different variants in this file
    public void testVariantCount144() throws IOException {
        testVariantCount(ALAMUT_FILE_144);
    }


    /**
     * Counts records by calling next() until hasNext() turns false, so the result depends only on
     * iteration and not on any parsed field. Both files must give exactly 12.
     */
    private void testVariantCount(String file) throws IOException {
        int count = 0;
        AlamutReader reader = new AlamutReader(file);
        while (reader.hasNext()) {
            reader.next();
            count++;
        }
        Assert.assertEquals(12, count);
        reader.close();
    }

    @Test
    public void testVariantInfosOld() throws IOException {
        testVariantInfos(ALAMUT_FILE);
    }

    @Test
    public void testVariantInfos144() throws IOException {
        testVariantInfos(ALAMUT_FILE_144);
    }

    /**
     * Visits records by position: one call of next() gives the first, the next call the second,
     * three more give the fifth, six more the eleventh, and one more the twelfth. Since the count
     * test expects 12, the last call reaches the final record.
     */
    public void testVariantInfos(String file) throws IOException {
        AlamutReader reader = new AlamutReader(file);
        VariantGensearch variant = reader.next();
        Assert.assertEquals("rs36053993", variant.getID());
        Assert.assertEquals(45797227, variant.getPosition());
        Assert.assertEquals("1", variant.getChromosomeName());
        Assert.assertEquals("C", variant.getReference());
        Assert.assertEquals("T", variant.getReality());
        Assert.assertEquals(ClinicalSignificance.PATHOGENIC, variant.getClinicalSignificance());
        Assert.assertEquals(692, variant.getCoverage());
        // Allele frequency is compared within 0.001; population frequency uses the tighter 0.0001
        // because its value, 0.0089, is itself below 0.001.
        Assert.assertEquals( 0.5, variant.getFrequency(), 0.001);
        Assert.assertEquals( 0.0089, variant.getPopulationFrequency(), 0.0001);

        // second variant, chr2
        variant = reader.next();
        // Only a non-empty ID is required for this record, not a particular value.
        Assert.assertTrue(!variant.getID().isEmpty());
        Assert.assertEquals(48032739, variant.getPosition());
        Assert.assertEquals("2", variant.getChromosomeName());
        Assert.assertEquals("N", variant.getReference());
        Assert.assertEquals("NT", variant.getReality());
        Assert.assertEquals(190, variant.getCoverage());
        Assert.assertEquals( 0.5, variant.getFrequency(), 0.001);

        // skip ahead to the fifth variant
        variant = reader.next();
        variant = reader.next();
        variant = reader.next();


        Assert.assertEquals("rs56130510", variant.getID());
        Assert.assertEquals(215657182, variant.getPosition());
        Assert.assertEquals("2", variant.getChromosomeName());
        Assert.assertEquals("NA", variant.getReference());
        Assert.assertEquals("N", variant.getReality());
        Assert.assertEquals(209, variant.getCoverage());
        Assert.assertEquals(0.5, variant.getFrequency(), 0.001);

        // skip ahead some more
        variant = reader.next();
        variant = reader.next();
        variant = reader.next();
        variant = reader.next();
        variant = reader.next();
        // After these six calls the variable holds the eleventh record.
        variant = reader.next();

        // this one should have frequency 1
        Assert.assertEquals( 1.0, variant.getFrequency(), 0.001);

        // check the final variant, also 100%
        variant = reader.next();
        // Twelfth and last record.
        Assert.assertEquals( 1.0, variant.getFrequency(), 0.001);
        reader.close();
    }
}
