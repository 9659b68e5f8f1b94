package genetics.tests.localTests.framework.references;

import genetics.lib.data.reference.meta.ReferenceMetaExtractorFactory;
import genetics.lib.resources.genome.species.Human;

import static org.junit.Assert.*;
import org.junit.Ignore;
import org.junit.Test;

public class ReferenceMetaTest {
	/**
	 * Ignored. When enabled, it expects "chr12" to resolve to the same chromosome as id "12".
	 */
	@Ignore
	@Test
	public void testChromosomeIdentifier() {
		Human human = new Human();
		assertEquals(human.getChromosome(human.getChromosomeId("12")), ReferenceMetaExtractorFactory.getChromosomeDescription(human, "chr12"));
	}
}
