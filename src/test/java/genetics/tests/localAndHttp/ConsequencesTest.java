/*
 * Checks how VariantTools classifies single-base variants against expected consequence types. The
 * first two tests read genes, reference and sequence from a local UCSC-style config, build a
 * ViewerController and select the gene. For each variant they move the controller to its position
 * and ask for the consequence in one chosen transcript. Through Assume they are skipped, not
 * failed, when the reference or sequence is not ready. The other tests take genes from a human
 * chromosome's gene source and a per-gene FASTA reference from RestGeneReference. They check both
 * the base codon and the type, and one checks the worst consequence over a whole gene.
 */
package genetics.tests.localAndHttp;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.data.factories.ConfigReferenceFactory;
import genetics.apps.visualization.viewer.data.factories.GeneFactory;
import genetics.apps.visualization.viewer.data.factories.SequenceFactory;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.resources.ensembl.rest.RestGeneReference;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Cache;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.ProteinTools;
import genetics.lib.tools.variants.VariantTools;

import java.io.File;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Ignore;
import org.junit.Test;

public class ConsequencesTest {

	/**
	 * Walks several SOD1 variants through transcript SOD1-001, plus one through SOD1-003, each
	 * with one expected type.
	 */
	@Test
	public void test() {
		ConfigReader config = new ConfigReader("dataConfigs/ucscExample.xml");
		Genes genes = GeneFactory.createGene(config);
		// Linear search by name; sod1 stays null when the gene is absent, and the assertNotNull
		// below turns that into a failure before any details are loaded.
		Gene sod1 = null;
		for (int i = 0; i < genes.getSize(); i++) {
			Gene gene = genes.getGene(i);
			if (gene.getName().equals("SOD1")) {
				sod1 = gene;
				break;
			}
		}
		Assert.assertNotNull(sod1);
		// Transcripts are read only after this call has loaded the gene's details.
		genes.loadGeneDetails(sod1);
		Reference reference = ConfigReferenceFactory.createReference(config, 0);
		Sequence sequence = SequenceFactory.createSequence(config, 0, SequencingType.DNA);
		// Assume rather than Assert: a null or unready reference or sequence marks the test
		// skipped.
		Assume.assumeNotNull(reference);
		Assume.assumeTrue(reference.isReady());
		Assume.assumeTrue(sequence.isReady());
		// Only reference, sequence and genes are supplied; the other ten arguments are null.
		ViewerController controller = new ViewerController(reference, sequence, null, genes, null, null, null, null, null, null, null, null, null);

		// The gene is selected once, before any gotoBase call.
		controller.selectGene(sod1);
		VariantGensearch variant = new VariantGensearch(33032082);
		// Each variant is built from a position, a reality base and a reference base: here reality
		// C, reference T.
		variant.setReality("C");
		variant.setReference("T");

		// Every check first moves the controller to the variant's position, then reads the
		// reference back from the controller.
		controller.gotoBase(variant.getPosition());
		// Defaults to 0, so if no transcript is named SOD1-001 the first transcript is used.
		int transcriptId = 0;
		for (int i = 0; i < sod1.getTranscripts(); i++) {
			if (sod1.getTranscript(i).getName().equals("SOD1-001")) {
				transcriptId = i;
				break;
			}
		}
		// An empty string goes where the RYR1, LRP2 and BRAF tests pass the chromosome name.
		VariantTools.ConsequenceType consequence = VariantTools.getConsequence(controller.getReference(), sod1.getTranscript(transcriptId), "", variant).getType();
		// Missense SNP
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, consequence);
		variant = new VariantGensearch(33032084);
		variant.setReality("C");
		variant.setReference("T");
		// Synonymous SNP
		controller.gotoBase(variant.getPosition());
		consequence = VariantTools.getConsequence(controller.getReference(), sod1.getTranscript(transcriptId), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.SYNONYMOUS, consequence);
		variant = new VariantGensearch(33032087);
		variant.setReality("G");
		variant.setReference("T");
		// Stop Codon SNP
		controller.gotoBase(variant.getPosition());
		consequence = VariantTools.getConsequence(controller.getReference(), sod1.getTranscript(transcriptId), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.STOP_GAINED, consequence);
		variant = new VariantGensearch(33040890);
		variant.setReality("C");
		variant.setReference("A");
		// Synonymous SNP
		controller.gotoBase(variant.getPosition());
		consequence = VariantTools.getConsequence(controller.getReference(), sod1.getTranscript(transcriptId), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.SYNONYMOUS, consequence);
		variant = new VariantGensearch(33040891);
		// Only the reality base is set for this variant.
		variant.setReality("C");
		// Utr 3 Variation Variant
		controller.gotoBase(variant.getPosition());
		consequence = VariantTools.getConsequence(controller.getReference(), sod1.getTranscript(transcriptId), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.UTR3_VARIATION, consequence);
		// Same search with the same fallback to transcript 0 when the name is not found.
		int transcriptId2 = 0;
		for (int i = 0; i < sod1.getTranscripts(); i++) {
			if (sod1.getTranscript(i).getName().equals("SOD1-003")) {
				transcriptId2 = i;
				break;
			}
		}
		// Non-Coding Gene Variant
		consequence = VariantTools.getConsequence(controller.getReference(), sod1.getTranscript(transcriptId2), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.NON_CODING_GENE, consequence);
		variant = new VariantGensearch(33036114);
		variant.setReality("A");
		variant.setReference("T");
		// Stop Lost Variant
		controller.gotoBase(variant.getPosition());
		consequence = VariantTools.getConsequence(controller.getReference(), sod1.getTranscript(transcriptId), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.STOP_LOST, consequence);
		// Same position as the stop-lost case, but with the ambiguous reality base N the expected
		// type becomes missense.
		variant = new VariantGensearch(33036114);
		variant.setReality("N");
		variant.setReference("T");
		// Ambiguous base (N) variant
		controller.gotoBase(variant.getPosition());
		consequence = VariantTools.getConsequence(controller.getReference(), sod1.getTranscript(transcriptId), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, consequence);
	}

	/**
	 * Same controller setup for C21orf54, always using transcript 0, at three adjacent positions:
	 * 34542471 is expected to gain a stop, 34542472 and 34542470 to be missense.
	 */
	@Test
	public void testReverse() {
		ConfigReader config = new ConfigReader("dataConfigs/ucscExample.xml");
		Genes genes = GeneFactory.createGene(config);
		Gene c21 = null;
		for (int i = 0; i < genes.getSize(); i++) {
			Gene gene = genes.getGene(i);
			if (gene.getName().equals("C21orf54")) {
				c21 = gene;
				break;
			}
		}
		Assert.assertNotNull(c21);
		genes.loadGeneDetails(c21);
		Reference reference = ConfigReferenceFactory.createReference(config, 0);
		Sequence sequence = SequenceFactory.createSequence(config, 0, SequencingType.DNA);
		Assume.assumeNotNull(reference);
		Assume.assumeTrue(reference.isReady());
		Assume.assumeTrue(sequence.isReady());
		ViewerController controller = new ViewerController(reference, sequence, null, genes, null, null, null, null, null, null, null, null, null);
		controller.selectGene(c21);
		VariantGensearch variant = new VariantGensearch(34542471);
		variant.setReality("T");
		variant.setReference("C");
		controller.gotoBase(variant.getPosition());
		VariantTools.ConsequenceType consequence = VariantTools.getConsequence(controller.getReference(), c21.getTranscript(0), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.STOP_GAINED, consequence);
		variant = new VariantGensearch(34542472);
		variant.setReality("A");
		variant.setReference("G");
		controller.gotoBase(variant.getPosition());
		consequence = VariantTools.getConsequence(controller.getReference(), c21.getTranscript(0), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, consequence);
		variant = new VariantGensearch(34542470);
		variant.setReality("A");
		variant.setReference("C");
		controller.gotoBase(variant.getPosition());
		consequence = VariantTools.getConsequence(controller.getReference(), c21.getTranscript(0), "", variant).getType();
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, consequence);
	}

	/**
	 * Genes come from the chromosome's gene source instead of a config file, and all gene details
	 * are loaded before the lookup by name.
	 */
	@Test
	public void testSplitExonsRight() {
		Species human = Species.getSpecies("Human");
		Chromosome chr = human.getChromosome("chr19", human.getDefaultVersion());
		Genes genes = GenesFactory.createGeneSource(chr);
		genes.loadAllGeneDetails();
		Gene ryr1 = genes.getGeneByName("RYR1");
		Assert.assertNotNull(ryr1);
		VariantGensearch variant = new VariantGensearch(39057625);
		variant.setReality("C");
		variant.setReference("G");
		// Attaches RYR1 to the variant itself, which the controller-based tests never do.
		variant.setGenes(new Gene[] { ryr1 });
		// The cache file is named after the gene, so every test on RYR1 uses the same RYR1.fasta.
		File cachedReference = new File(Cache.getCacheFolder() + "/RYR1.fasta");
		Reference reference = RestGeneReference.downloadReference(cachedReference, chr, ryr1);
		
		Transcript ryr1T1 = ryr1.getTranscript(0);
		// Unlike the controller tests, the chromosome name is passed here.
		Consequence consequence = VariantTools.getConsequence(reference, ryr1T1, chr.getName(), variant);
		// The base codon is checked as a string as well as the consequence type.
		Assert.assertEquals("GAT", consequence.getBaseCodon());
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, consequence.getType());
	}

	/**
	 * Same RYR1 setup as testSplitExonsRight at position 39058412 with reality A and reference T;
	 * it expects the same codon GAT and prints the consequence.
	 */
	@Test
	public void testSplitExonLeft() {
		Species human = Species.getSpecies("Human");
		Chromosome chr = human.getChromosome("chr19", human.getDefaultVersion());
		Genes genes = GenesFactory.createGeneSource(chr);
		genes.loadAllGeneDetails();
		Gene ryr1 = genes.getGeneByName("RYR1");
		Assert.assertNotNull(ryr1);
		VariantGensearch variant = new VariantGensearch(39058412);
		variant.setReality("A");
		variant.setReference("T");
		variant.setGenes(new Gene[] { ryr1 });
		File cachedReference = new File(Cache.getCacheFolder() + "/RYR1.fasta");
		Reference reference = RestGeneReference.downloadReference(cachedReference, chr, ryr1);

		Transcript ryr1T1 = ryr1.getTranscript(0);
		Consequence consequence = VariantTools.getConsequence(reference, ryr1T1, chr.getName(), variant);
		System.out.println(consequence);
		Assert.assertEquals("GAT", consequence.getBaseCodon());
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, consequence.getType());
	}

	/**
	 * Same pattern on LRP2 from chr2, with its own LRP2.fasta cache file; expects codon TCC and
	 * missense.
	 */
	@Test
	public void testSplitExonLeftReverse() {
		Species human = Species.getSpecies("Human");
		Chromosome chr = human.getChromosome("chr2", human.getDefaultVersion());
		Genes genes = GenesFactory.createGeneSource(chr);
		genes.loadAllGeneDetails();
		Gene lrp2 = genes.getGeneByName("LRP2");
		Assert.assertNotNull(lrp2);
		VariantGensearch variant = new VariantGensearch(170088351);
		variant.setReality("A");
		variant.setReference("G");
		variant.setGenes(new Gene[] { lrp2 });
		File cachedReference = new File(Cache.getCacheFolder() + "/LRP2.fasta");
		Reference reference = RestGeneReference.downloadReference(cachedReference, chr, lrp2);

		Transcript lrp2T1 = lrp2.getTranscript(0);
		Consequence consequence = VariantTools.getConsequence(reference, lrp2T1, chr.getName(), variant);
		System.out.println(consequence);
		Assert.assertEquals("TCC", consequence.getBaseCodon());
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, consequence.getType());
	}

	/**
	 * Second LRP2 position, 170089920 with reality G and reference A, also expected to give codon
	 * TCC and missense.
	 */
	@Test
	public void testSplitExonRightReverse() {
		Species human = Species.getSpecies("Human");
		Chromosome chr = human.getChromosome("chr2", human.getDefaultVersion());
		Genes genes = GenesFactory.createGeneSource(chr);
		genes.loadAllGeneDetails();
		Gene lrp2 = genes.getGeneByName("LRP2");
		Assert.assertNotNull(lrp2);
		VariantGensearch variant = new VariantGensearch(170089920);
		variant.setReality("G");
		variant.setReference("A");
		variant.setGenes(new Gene[] { lrp2 });
		File cachedReference = new File(Cache.getCacheFolder() + "/LRP2.fasta");
		Reference reference = RestGeneReference.downloadReference(cachedReference, chr, lrp2);

		Transcript lrp2T1 = lrp2.getTranscript(0);
		Consequence consequence = VariantTools.getConsequence(reference, lrp2T1, chr.getName(), variant);
		System.out.println(consequence);
		Assert.assertEquals("TCC", consequence.getBaseCodon());
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, consequence.getType());
	}

	/**
	 * Prints the coding codon ProteinTools returns for RYR1 transcript 0 at the position used by
	 * testSplitExonLeft; nothing is asserted.
	 */
	@Ignore
	public void testRandomProteinRetrieval() {
		Species human = Species.getSpecies("Human");
		Chromosome chr = human.getChromosome("chr19", human.getDefaultVersion());
		Genes genes = GenesFactory.createGeneSource(chr);
		genes.loadAllGeneDetails();
		Gene ryr1 = genes.getGeneByName("RYR1");
		Assert.assertNotNull(ryr1);
		File cachedReference = new File(Cache.getCacheFolder() + "/RYR1.fasta");
		Reference reference = RestGeneReference.downloadReference(cachedReference, chr, ryr1);

		Transcript ryr1T1 = ryr1.getTranscript(0);
		String codon = ProteinTools.getCodingCodon(reference, ryr1T1, 39058412);
		System.out.println(codon);
	}

	/**
	 * Asks for the worst consequence over the whole BRAF gene rather than for one transcript, and
	 * expects missense for this variant.
	 */
	@Test
	public void testWrongConsequence() {
		Species human = Species.getSpecies("Human");
		Chromosome chr = human.getChromosome("chr7", human.getDefaultVersion());
		Genes genes = GenesFactory.createGeneSource(chr);
		genes.loadAllGeneDetails();
		Gene braf = genes.getGeneByName("BRAF");
		Assert.assertNotNull(braf);
		File cachedReference = new File(Cache.getCacheFolder() + "/BRAF.fasta");
		Reference reference = RestGeneReference.downloadReference(cachedReference, chr, braf);
		VariantGensearch variant = new VariantGensearch(140453135);
		variant.setReality("T");
		variant.setReference("A");
		variant.setGenes(new Gene[] { braf });
		// Here the gene is passed beside the reference and variant, and no transcript is chosen.
		Consequence worst = VariantTools.getWorstConsequence(braf, reference, variant);
		System.out.println(worst);
		Assert.assertEquals(VariantTools.ConsequenceType.MISSENSE, worst.getType());
	}
}
