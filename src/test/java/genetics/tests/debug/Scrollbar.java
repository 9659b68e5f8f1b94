/*
 * Sets 200 random values on a horizontal JScrollBar and checks that each one reads back unchanged.
 */
package genetics.tests.debug;

import java.util.Random;

import javax.swing.JScrollBar;

import org.junit.Assert;
import org.junit.Test;

public class Scrollbar {

	@Test
	public void testSetValue() {
		int max = 10000000;
		JScrollBar scroll = new JScrollBar(JScrollBar.HORIZONTAL, 0, 10000, 0, max);
		Assert.assertEquals(0, scroll.getValue());
		Random rand = new Random();
		for (int i = 0; i < 200; i++) {
			// Draws from 0 to max minus the visible amount of 10000, the largest value the Swing
			// model holds without clamping.
			int expected = rand.nextInt(max - scroll.getVisibleAmount() + 1);
			scroll.setValue(expected);
			Assert.assertEquals(expected, scroll.getValue());
		}
	}
}
