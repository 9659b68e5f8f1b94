/*
 * Checks Utils.createTimeString with false as its second argument: 45000 ms gives "45s", 600000
 * gives "10m", and 19380000 (5·3600000 + 23·60000) gives "5h 23m".
 */
package genetics.tests.localTests.framework.gui;

import genetics.lib.tools.Utils;

import static org.junit.Assert.*;
import org.junit.Test;

public class JobWidgetTest {
	@Test
	public void testTime() {
		int time = 45000;// 45s
		assertEquals("45s", Utils.createTimeString(time, false));
		time = 60000 * 10;// 10m
		assertEquals("10m", Utils.createTimeString(time, false));
		time = 3600000 * 5 + 60000 * 23;// 5h 23m
		assertEquals("5h 23m", Utils.createTimeString(time, false));
	}
}
