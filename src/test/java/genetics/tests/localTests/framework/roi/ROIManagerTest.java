/*
 * Tests RegionsOfInterest.getChromosome, which reads a chromosome from two space-separated
 * numbers: the first is the chromosome id and the second the version, as the "4 1" case checks
 * directly.
 */
package genetics.tests.localTests.framework.roi;

import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;

import static org.junit.Assert.*;
import org.junit.Test;

public class ROIManagerTest {
	@Test
	public void testChromosomeParsing(){
		// Empty input and a single number both give null.
		assertNull(RegionsOfInterest.getChromosome(""));
		assertNull(RegionsOfInterest.getChromosome("1"));
		Human human = new Human();
		// "0 1" is expected to equal chr1 under HG19, and "1 0" below to equal chr2 under HG18.
		Chromosome test = human.getChromosome("chr1", Human.Version.HG19.id);
		Chromosome read = RegionsOfInterest.getChromosome("0 1");
		assertTrue( test.equals(read) );
		
		test = human.getChromosome("chr2", Human.Version.HG18.id);
		read = RegionsOfInterest.getChromosome("1 0");
		assertTrue( test.equals(read) );
		
		read = RegionsOfInterest.getChromosome("4 1");
		assertEquals(4, read.getId());
		assertEquals(1, read.getVersion());
	}
}
