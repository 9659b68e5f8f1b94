/*
 * Round-trip test for VariantStored: the constructor sets the position, and each setter's value
 * must come back unchanged from its matching getter.
 */
package genetics.tests.localTests.beans;

import genetics.lib.data.variants.VariantStored;

import org.junit.Assert;
import org.junit.Test;

public class VariantStoredTest {

	@Test
	public void testStoreAndLoad() {
		VariantStored variant = new VariantStored(10);
		Assert.assertEquals(10, variant.getPosition());
		variant.setCodingHGVS("asdf");
		variant.setChromosome("chrX");
		variant.setComment("ooo");
		variant.setCustomKnownName("pppp");
		variant.setFrequency(0.33);
		variant.setID("aaa");
		variant.setGene("gene");
		variant.setTranscript("trans");
		Assert.assertEquals("asdf", variant.getCodingHGVS());
		// setChromosome is read back through getChromosomeName rather than a same-named getter.
		Assert.assertEquals("chrX", variant.getChromosomeName());
		Assert.assertEquals("ooo", variant.getComment());
		Assert.assertEquals("pppp", variant.getCustomKnownName());
		// The frequency is a double, so it is compared with a tolerance of 0.0001.
		Assert.assertEquals(0.33, variant.getFrequency(), 0.0001);
		Assert.assertEquals("aaa", variant.getID());
		Assert.assertEquals("gene", variant.getGene());
		Assert.assertEquals("trans", variant.getTranscript());
		
	}

}
