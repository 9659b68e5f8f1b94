package genetics.tests.localTests.datasources;

import genetics.lib.data.sequences.raw454.Raw454Reader;

import org.junit.Assert;
import org.junit.Test;

public class Data454Test {
    
    @Test
    public void testQuality() {
        // convertQuality produces one character per space-separated score.
        String result = Raw454Reader.convertQuality("27 27 24 19 ");
        Assert.assertEquals(4, result.length());
        
        // The double space after 0 still counts as a single score, so there are 5 characters.
        result = Raw454Reader.convertQuality("27 27 0  24 19 ");
        Assert.assertEquals(5, result.length());
        
        result = Raw454Reader.convertQuality("27 27 24 19 19 20 18 16 16 19 27 30 29 30 30 31 27 27 28 25 25 24 19 19 19 30 29 29 28 19 19 19 19 21 23 21 0  22 22 20 20 14 14 12 16 17 16 19 16 16 19 20 14 14 11 11 11 11 ");
        for (int i = 0; i < result.length(); i++) {
            char temp = result.charAt(i);
            Assert.assertTrue("Value not correct: " + temp, temp >= '!' && temp < '\u0085');
        }
        Assert.assertEquals(58, result.length());
        
        result = Raw454Reader.convertQuality("40");
        // Each score is offset by 33 ('!'), so 40 + 33 = 73.
        Assert.assertEquals(73, result.charAt(0));
    }

}
