/*
 * Holds an empty mirror-selection test, which always passes.
 */
package genetics.tests.localAndHttp;

import org.junit.Test;

public class BiomartTest {

	@Test
	public void testMirrorSelection() {		
	}
}
