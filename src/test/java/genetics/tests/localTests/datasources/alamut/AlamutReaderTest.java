package genetics.tests.localTests.datasources.alamut;

import genetics.lib.data.variants.alamut.AlamutReader;
import genetics.lib.resources.variants.data.ClinicalSignificance;

import org.junit.Assert;
import org.junit.Test;

/**
 * ClinVar names of the Alamut format, without the data files AlamutParsing needs.
 */
public class AlamutReaderTest {

    @Test
    public void likelyPathogenicIsProbablyPathogenic() {
        Assert.assertEquals(ClinicalSignificance.PROBABLE_PATHOGENIC, AlamutReader.parseClinvar("Likely pathogenic"));
    }
}
