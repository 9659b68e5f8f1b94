/*
 * Checks the Colors helpers with exact channel values: a blend between a good and a bad color by
 * quality, a gray level by quality, and transparent, lighter and darker variants of a given color.
 */
package genetics.tests.localTests;

import genetics.lib.tools.Colors;

import java.awt.Color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorTest {

    @Test
    public void testGradient() {
        Color good = new Color(0, 255, 30);
        Color bad = new Color(255, 0, 30);
        // for 0 it is bad
        assertEquals(bad, Colors.getQualityColor(good, bad, 0, 100, 255));
        // for 100 one should get good
        assertEquals(good, Colors.getQualityColor(good, bad, 100, 100, 255));
        // test for a value in between
        Color temp = Colors.getQualityColor(good, bad, 100, 255, 255);
        assertEquals(155, temp.getRed());
        assertEquals(100, temp.getGreen());
        assertEquals(30, temp.getBlue());
    }

    @Test
    public void testGrayScale() {
        // quality 100 -> 50% gray (but in inverted graphics so +50)
        assertEquals(50, Colors.getQualityGrayScale(100, 100).getRed());
        // quality 0 -> 200 graylevel
        assertEquals(200, Colors.getQualityGrayScale(0, 100).getRed());
    }

    @Test
    public void testTransparent() {
        Color temp = new Color(100, 101, 102);
        // Only alpha takes the new value; red, green and blue must come through unchanged.
        assertEquals(130, Colors.createTransparentColor(temp, 130).getAlpha());
        assertEquals(100, Colors.createTransparentColor(temp, 130).getRed());
        assertEquals(101, Colors.createTransparentColor(temp, 130).getGreen());
        assertEquals(102, Colors.createTransparentColor(temp, 130).getBlue());
    }

    @Test
    public void testColorChange() {
        Color temp = new Color(155, 154, 153);
        // lighter
        assertEquals(205, Colors.createLighterColor(temp).getRed());
        assertEquals(204, Colors.createLighterColor(temp).getGreen());
        assertEquals(203, Colors.createLighterColor(temp).getBlue());
        // darker
        assertEquals(105, Colors.createDarkerColor(temp).getRed());
        assertEquals(104, Colors.createDarkerColor(temp).getGreen());
        assertEquals(103, Colors.createDarkerColor(temp).getBlue());
    }
}
