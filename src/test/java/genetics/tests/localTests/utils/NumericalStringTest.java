/*
 * Tests NumericalString ordering: equal strings compare as 0, "10" comes before "20", "a" before
 * "b", and "10" before both letter strings.
 */
package genetics.tests.localTests.utils;

import genetics.lib.tools.NumericalString;

import static org.junit.Assert.*;
import org.junit.Test;

public class NumericalStringTest {
	@Test
	public void testBasics() {
		NumericalString ten = new NumericalString("10");
		NumericalString twenty = new NumericalString("20");

		assertTrue(ten.compareTo(ten) == 0);
		assertTrue(ten.compareTo(twenty) < 0);

		NumericalString a = new NumericalString("a");
		NumericalString b = new NumericalString("b");

		assertTrue(a.compareTo(a) == 0);
		assertTrue(a.compareTo(b) < 0);

		assertTrue(ten.compareTo(a) < 0);
		assertTrue(b.compareTo(ten) > 0);
	}
}
