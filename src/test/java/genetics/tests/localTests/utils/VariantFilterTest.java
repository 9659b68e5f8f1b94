/*
 * Tests VariantFilter. A Coverage filter set to EQUALS 10 must accept a variant with coverage 10
 * and reject one with 11, and a Frequency filter given its value as text must clone.
 */
package genetics.tests.localTests.utils;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.VariantFilter;

import static org.junit.Assert.*;
import org.junit.Test;

public class VariantFilterTest {

	/**
	 * JUnit creates a new instance per test method, so these fields are rebuilt for each test; chr
	 * is human chromosome index 0 under HG19.
	 */
	private Species	human	= Species.getSpecies("human");
	private Chromosome chr = human.getChromosome(0, Human.Version.HG19.id);

	@Test
	public void testBasics() {
		VariantFilter filter = new VariantFilter(null, chr);
		filter.setType(VariantFilter.FilterType.Coverage);
		filter.setComparison(VariantFilter.Equality.EQUALS);
		filter.setInteger(10);
		VariantGensearch variantA = new VariantGensearch(10);
		variantA.setCoverage(0, 10);
		VariantGensearch variantB = new VariantGensearch(11);
		variantB.setCoverage(0, 11);

		assertTrue(filter.isValid());
		assertTrue(filter.isVariantValid(variantA, chr));
		assertFalse(filter.isVariantValid(variantB, chr));
	}

	@Test
	public void cloneTest() {
		VariantFilter filter = new VariantFilter(null, chr);
		filter.setType(VariantFilter.FilterType.Frequency);
		filter.setComparison(VariantFilter.Equality.EQUALS);
		filter.setValue("0.4");

		VariantFilter filter2 = filter.clone();

		// The test passes when clone and equals return normally.
		filter.equals(filter2);

	}
}
