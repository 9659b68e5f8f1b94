/*
 * Checks that SangerTools.createPrimer3Target wraps a span of the sequence in square brackets, the
 * span set by its three numeric arguments as the expected strings show.
 */
package genetics.tests.localTests.sanger;

import genetics.lib.gensearch.SangerTools;

import static org.junit.Assert.*;
import org.junit.Test;

public class Primer3Tests {

	@Test
	public void testPrimer3Target() {
		assertEquals("A[GCG]G", SangerTools.createPrimer3Target("AGCGG", 10000, 2, 1));
		assertEquals("[AGCGG]", SangerTools.createPrimer3Target("AGCGG", 10000, 2, 2));
		assertEquals("[AGC]G", SangerTools.createPrimer3Target("AGCG", 1, 2, 1));
	}
}
