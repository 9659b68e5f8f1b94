/*
 * Checks a protein HGVS name and the full protein translation for one SPINK1 transcript. The gene,
 * transcript and cached reference are fetched once in setup and shared through static fields.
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
public class HGVSProteinSpink1Test {

	private static Gene gene;
	private static Transcript trans;
	private static Reference geneReference;
	
	private static final Human HUMAN = new Human();
	private static Chromosome chromosome5 = new Chromosome(HUMAN, 4, HUMAN.getDefaultVersion());
	
	@BeforeClass
	public static void setup() {

		GenesEnsembl genes = new GenesEnsembl(chromosome5);
		// Spink1
		gene = genes.getGene("ENSG00000164266");
		genes.loadGeneDetails(gene);

		trans = null;

		for ( int i = 0; i < gene.getTranscripts(); i++ ) {

			Transcript temp = gene.getTranscript(i);

			if ( temp.getId().equals("ENST00000296695") ) {
				trans = temp;
			}
		}
		// Setup stops here if the transcript ID is not among the gene's transcripts.
		Assert.assertNotNull(trans);

		File cachedReference = new File(Cache.getCacheFolder() + "/Spink1.fasta");
		geneReference = RestGeneReference.downloadReference(cachedReference, chromosome5, gene);
		
	}
	
	@Test
	public void testBasicProtein() {

		VariantGensearch var = new VariantGensearch(147204225);
		// NA to N keeps the first base and deletes the A. The expected name places a frameshift on
		// the stop codon at position 80, with the new stop given as unknown.
		var.setReference("NA");
		var.setReality("N");
        
        String name = HGVSProtein.getName(geneReference, trans, chromosome5.getName(), var);
		System.out.println(name);
		Assert.assertEquals("p.*80fs*?", name);
	}


	@Test
	public void testProteinExtraction() {

		String originalStart = "MKVTGIFLLSALALLSLSGNTGADSLGREAKCYNELNGCTKIYDPVCGTDGNTYPNECVLCFENRKRQTSILIQKSGPC*";

		String protein = ProteinTools.getProtein(geneReference, trans);

		// This compares the whole protein rather than a prefix, so getProtein must end with the
		// stop symbol '*'.
		Assert.assertEquals(originalStart, protein);

	}
}
