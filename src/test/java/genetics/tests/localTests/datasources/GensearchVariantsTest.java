/*
 * Parses one tab-separated line in the older encoding, where a deletion of T is written as -T, and
 * checks the resulting variant and its HGVS name.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.variants.gensearch.VariantsGensearch;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.HGVSDNA;

import org.junit.Assert;
import org.junit.Test;

public class GensearchVariantsTest {
    
    @Test
    public void testOldEncoding() {
        String line = "2\t223158652\tT\t-T\t-1\t15\t100.0%\t7\t8\t7\t8\t0.9994209284920307";
        VariantGensearch temp = VariantsGensearch.readLine(line, "2", 0, 0);
        Assert.assertNotNull(temp);
        String hgvs = HGVSDNA.getSimpleVariantName(temp, false);
        // The deletion is stored with a leading N on both sides: the reference is NT, the reality
        // is N, and the name is delT.
        Assert.assertEquals("NT", temp.getReference());
        Assert.assertEquals("N", temp.getReality());
        Assert.assertEquals("delT", hgvs);
    }

}
