/*
 * Checks protein-level HGVS names and protein translation for one FN1 transcript. Setup runs once:
 * it loads the gene through GenesEnsembl, picks the transcript by its ID, and downloads the gene's
 * reference into a cache file, keeping all three in static fields that every test reads. Each test
 * then builds a VariantGensearch at a genomic position with reference and reality bases, and
 * compares HGVSProtein.getName or the ProteinTools translation with an expected value.
 */
package genetics.tests.localTests;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.resources.ensembl.rest.RestGeneReference;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Cache;
import genetics.lib.tools.variants.HGVSProtein;
import genetics.lib.tools.variants.ProteinTools;

import java.io.File;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class HGVSProteinFN1Test {

	private static Gene gene;
	private static Transcript trans;
	private static Reference geneReference;
	
	private static final Human HUMAN = new Human();
	private static Chromosome chromosome17 = new Chromosome(HUMAN, 16, HUMAN.getDefaultVersion());
	
	@BeforeClass
	public static void setup() {

		GenesEnsembl genes = new GenesEnsembl(chromosome17);
		// FN1
		gene = genes.getGene("ENSG00000196712");
		genes.loadGeneDetails(gene);

		trans = null;

		// Transcripts are scanned by index, so if an ID appeared twice the later one would be
		// kept, and an ID that is absent fails setup at the assertion below.
		for ( int i = 0; i < gene.getTranscripts(); i++ ) {

			Transcript temp = gene.getTranscript(i);

			if ( temp.getId().equals("ENST00000356175") ) {
				trans = temp;
			}
		}
		Assert.assertNotNull(trans);

		File cachedReference = new File(Cache.getCacheFolder() + "/FN1.fasta");
		geneReference = RestGeneReference.downloadReference(cachedReference, chromosome17, gene);
		
	}


	@Test
	public void testBasicProtein() {
		VariantGensearch var = new VariantGensearch(29559190);
		// An empty reference with GGGG as reality is an insertion, and the expected name is a
		// frameshift starting at Ser1100.
		var.setReference("");
		var.setReality("GGGG");

		String name = HGVSProtein.getName(geneReference, trans, chromosome17.getName(), var);
		System.out.println(name);
		Assert.assertEquals("p.Ser1100Glyfs*7", name);
	}
	
	@Test
	public void testBasicProtein2() {
		Assert.assertNotNull(trans);

		VariantGensearch var = new VariantGensearch(29559190);
		var.setReference("");
		var.setReality("GGG");

		String name = HGVSProtein.getName(geneReference, trans, chromosome17.getName(), var);
		System.out.println(name);
		Assert.assertEquals("p.Ser1100Glyfs*1721", name);
		Assert.fail("This test is actually wrong, check http://www.hgvs.org/mutnomen/recs-prot.html#ins");
	}

	@Test
	public void testBasicProtein3() {

		Assert.assertNotNull(trans);

		VariantGensearch var = new VariantGensearch(29559190);
		// Reference NTCA against reality N keeps the leading base and removes TCA.
		var.setReference("NTCA");
		var.setReality("N");

		String name = HGVSProtein.getName(geneReference, trans, chromosome17.getName(), var);
		System.out.println(name);
		Assert.assertEquals("p.Ser1100Glnfs*1719", name);
		Assert.fail("This test is actually wrong, check http://www.hgvs.org/mutnomen/recs-prot.html#ins");
	}

	@Test
	public void testProteinExtraction() {

		String originalStart = "MAAHRPVEWVQAVVSRFDEQLPIKTGQQNTHTKVSTEHNKECLINISKYKFSLVISGLTTILKNVNNMRIFGEAAEKNLYLSQLIILDTLEKCLAGQPKDTMRLDETMLVKQLLPEICHF";

		String protein = ProteinTools.getProtein(geneReference, trans);

		// Only the start of the translated protein is checked, as a prefix.
		Assert.assertTrue(protein.startsWith(originalStart));

	}
}
