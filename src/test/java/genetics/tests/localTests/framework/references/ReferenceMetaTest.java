package genetics.tests.localTests.framework.references;

import genetics.lib.data.reference.meta.ReferenceMetaExtractorFactory;
import genetics.lib.resources.genome.species.Human;

import static org.junit.Assert.*;
import org.junit.Test;

public class ReferenceMetaTest {
	/**
	 * "chr12" resolves to the same chromosome as id "12", not to chromosome 1.
	 */
	@Test
	public void testChromosomeIdentifier() {
		Human human = new Human();
		assertEquals(human.getChromosome(human.getChromosomeId("12")), ReferenceMetaExtractorFactory.getChromosomeDescription(human, "chr12"));
	}
}
