/*
 * Runs command-line mains and library classes that download data, with the JVM-wide proxy
 * properties pointed at a WebStandIn for the whole class. The WebStandIn and its cache folder are
 * created once in setUp and restored in tearDown, so every test shares the same cache. output
 * swaps System.out to capture what a main prints, then echoes the captured text. gene loads a
 * human hg19 gene with its details for the tests that annotate or write genes.
 */
package genetics.tests.jobs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genetics.lib.data.annotations.gtf.GTFWriter;
import genetics.lib.data.genes.Gene;
import genetics.lib.resources.ensembl.rest.RestMapping;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.ontology.GeneOntologyElement;
import genetics.lib.resources.ontology.GeneOntologyImpl;
import genetics.lib.resources.pathways.kegg.PathwaySourceKegg;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.clinvar.ClinVarService;
import genetics.lib.resources.phenotypes.hpo.HPOService;
import genetics.tests.jobs.framework.Framework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line mains that download, and the library parts of those that read or write fixed
 * paths, run against the stand-in through the JVM's http/ftp proxy properties.
 */
public class DownloadMainsTest {
	/**
	 * As a class rule, the folder lives for all tests, which keeps the shared cache between them.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static WebStandIn standIn;
	private static final Human HUMAN = new Human();

	@BeforeClass
	public static void setUp() throws Exception {
		// jvmProxy returns the same WebStandIn, which lets the construction and the proxy setup be
		// chained.
		standIn = new WebStandIn(folder.newFolder("cache")).jvmProxy();
	}

	@AfterClass
	public static void tearDown() {
		standIn.restore();
	}

	/** clinvar.Main: the ClinVar VCF in the download cache. */
	@Test
	public void clinvarMain() throws Exception {
		// Only the last printed line is used as the path: lastIndexOf gives -1 when there is no
		// newline, and -1 + 1 = 0 keeps the whole text, so "a\nb.vcf" yields "b.vcf" and "b.vcf"
		// stays "b.vcf".
		String path = output(() -> genetics.apps.utilities.clinvar.Main.main(new String[0])).trim();
		String vcf = Framework.read(new File(path.substring(path.lastIndexOf('\n') + 1)));
		assertTrue(vcf.startsWith("##fileformat=VCF"));
		assertTrue(vcf.contains("\trs80359550\t"));
	}

	/** ClinVarService: its main loads the gene to condition table; genes get their conditions. */
	@Test
	public void clinVarService() throws Exception {
		// The main runs first, so the gene to condition table is in place before annotateGene.
		ClinVarService.main(new String[0]);
		Gene brca1 = gene("17", "BRCA1");
		new ClinVarService().annotateGene(brca1);
		List<String> conditions = new ArrayList<>();
		for (Phenotype phenotype : brca1.getPhenotypesOMIM())
			conditions.add(phenotype.getName());
		// Passing the list as the message prints every condition found when the check fails.
		assertTrue(conditions.toString(), conditions.contains("BREAST-OVARIAN CANCER, FAMILIAL, 1"));
	}

	/** HPOService's main: the HPO phenotypes of BRCA2 with their roots. */
	@Test
	public void hpoService() throws Exception {
		String output = output(() -> HPOService.main(new String[0]));
		// The expected text includes newlines, so the term and its root must appear as whole
		// consecutive lines.
		assertTrue(output, output.contains("Breast carcinoma 3002\n----Phenotypic abnormality 118\n"));
		assertTrue(output, output.contains("Prostate cancer 12125\n"));
	}

	/** PathwaySourceKegg's main: the KEGG human pathways' genes, found among the genome's genes. */
	@Test
	public void pathwaySourceKegg() throws Exception {
		String output = output(() -> PathwaySourceKegg.main(new String[0]));
		assertTrue(output, output.contains("Unique gene ids 3\n"));
		assertTrue(output, output.contains("Annotated genes 3\n"));
	}

	/** GeneOntologyImpl's main (a benchmark), then its GO annotation of a gene. */
	@Test
	public void geneOntology() throws Exception {
		String output = output(() -> GeneOntologyImpl.main(new String[0]));
		assertTrue(output, output.contains("Loaded ontology"));
		Gene brca2 = gene("13", "BRCA2");
		List<Gene> genes = new ArrayList<>();
		genes.add(brca2);
		// A single-gene list is annotated, and the results are read back from that same Gene
		// object.
		new GeneOntologyImpl(HUMAN).annotateGenes(genes);
		List<String> terms = new ArrayList<>();
		for (GeneOntologyElement term : brca2.getOntologies())
			terms.add(term.getName());
		assertTrue(terms.toString(), terms.contains("DNA binding"));
	}

	/**
	 * GTFWriter (its main, like geneLister, GenesToBed and problemGenes, writes or reads a fixed
	 * path): genes with their transcripts and exons as GTF.
	 */
	@Test
	public void gtfWriter() throws Exception {
		File gtf = folder.newFile("genes.gtf");
		GTFWriter writer = new GTFWriter(gtf);
		writer.addGene(gene("17", "BRCA1"));
		// The writer is closed before the file is read back.
		writer.close();
		List<String> lines = Files.readAllLines(gtf.toPath());
		// The first line must be a gene feature on chr17 with the given coordinates, "." as score
		// and minus strand; any source and attributes are accepted.
		assertTrue(lines.get(0), lines.get(0).matches("chr17\t[^\t]+\tgene\t4201\t7700\t\\.\t-\t.*"));
		// The expected line count is written as the sum of four groups.
		assertEquals(1 + 2 + 5 + 4, lines.size());
	}

	/** johann.SNPConverter (fixed input path): its NCBI36 to GRCh37 liftover through Ensembl REST. */
	@Test
	public void snpConverterLiftover() {
		Chromosome chromosome = HUMAN.getChromosome(HUMAN.getChromosomeId("13"), HUMAN.getDefaultVersion());
		assertEquals(4650 - 1, RestMapping.convertHG18ToHG19(chromosome, 4350 - 1));
	}

	/** A gene of the stand-in with its transcripts, loaded as the mains' gene layer does. */
	private static Gene gene(String chromosome, String name) {
		// The gene source covers a single chromosome of hg19, and loadAllGeneDetails runs before
		// the search so that the genes returned carry their transcripts.
		Genes genes = GenesFactory.createGeneSource(Human.Version.HG19.id, HUMAN, chromosome);
		genes.loadAllGeneDetails();
		// The first gene with a matching name is returned.
		for (Gene gene : genes.getAll())
			if (gene.getName().equals(name))
				return gene;
		// Reaching here fails the test with the missing name instead of returning null.
		throw new AssertionError(name + " not found");
	}

	/**
	 * Unlike Runnable, this lets lambdas call mains that throw checked exceptions.
	 */
	private interface Main {
		void run() throws Exception;
	}

	private static String output(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8 on both the writer and the decoding keep the captured text intact.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			main.run();
		} finally {
			// The real stream is restored in finally even when the main throws; in that case the
			// exception propagates and nothing is echoed.
			System.setOut(out);
		}
		String text = bytes.toString("UTF-8");
		// Echoing the captured text keeps the main's output visible in the test log.
		out.print(text);
		return text;
	}
}
