/*
 * Resolves human chromosomes by three routes: a "chr"-prefixed name to an id and back to the bare
 * name "1", an NCBI accession to species, name and version name, and a name plus version id to the
 * NCBI accession.
 */
package genetics.tests.localTests;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;

import org.junit.Assert;
import org.junit.Test;

public class SpeciesTest {

   @Test
   public void testHumanChromosomes() {
   final Human human = new Human();

     final int chrId = human.getChromosomeId("chr1");

     Assert.assertEquals("1", human.getChromosome(chrId).getName());
   }

   @Test
   public void testNCBIId() {
     // getChromosomeNCBI is static on Species, so the lookup needs no Human instance and finds the
     // species from the accession alone.
     final Chromosome chr = Species.getChromosomeNCBI("NC_000019.9");
     Assert.assertNotNull(chr);

     Assert.assertEquals(Species.getSpecies("Human"), chr.getSpecies());
     Assert.assertEquals("19", chr.getName());
     Assert.assertEquals("hg19", chr.getVersionName());

   }

   @Test
   public void testHG18NCBIName() {
     // hg18 accessions carry a version per chromosome; chromosome 7's is 12.
     Assert.assertEquals("NC_000007.12", new Human().getChromosome("7", Human.Version.HG18.id).getNCBIName());
   }
}
