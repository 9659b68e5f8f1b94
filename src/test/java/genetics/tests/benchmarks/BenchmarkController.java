/*
 * Benchmarks the viewer controller against the same C. elegans test data read in two ways, from
 * local files and over HTTP. The constructor builds one controller per source, combining the
 * reference and BAM reads with VariantsFake, GenesFake, PrimersFake and MetaDataFake instances,
 * and stores them in the fields the tests read. Each public test hands one controller to a shared
 * private routine, so local and HTTP timings come from identical call sequences.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.data.dataSources.fake.GenesFake;
import genetics.apps.visualization.viewer.data.dataSources.fake.PrimersFake;
import genetics.apps.visualization.viewer.data.dataSources.http.ReferenceHttp;
import genetics.apps.visualization.viewer.data.interfaces.Primers;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.alignments.meta.MetaDataFake;
import genetics.lib.data.annotations.wiggle.WiggleFile;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.variants.VariantsFake;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphReader;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphSource;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-controller")
@BenchmarkHistoryChart(filePrefix = "benchmark-controller-history", maxRuns = 10)
public class BenchmarkController extends AbstractBenchmark {

	/**
	 * JUnit builds a fresh instance for every test method, so both controllers, including the HTTP
	 * one, are rebuilt even when a test uses only one of them.
	 */
	ViewerController local, http;

	public BenchmarkController() throws IOException {
		createLocal();
		createHttp();
	}

	private void createLocal() throws IOException {
		String samFile = "data/elegans/c_elegans_test.bam";
		String samIndexFile = "data/elegans/c_elegans_test.bam.bai";
		String fastaFile = "data/elegans/c.elegans_chr2.fasta";

		VariantsFake mutations = new VariantsFake();
		Genes genes = new GenesFake(Chromosome.FAKE_CHROMOSOME);
		FastaRandomAccess reference = new FastaRandomAccess(0);
		reference.setup(fastaFile, null, null);
		SequenceBAM sequence = new SequenceBAM(samFile, samIndexFile);
		Primers amplicons = new PrimersFake();
		AlignmentMetaData metadata = new MetaDataFake();
		WiggleFile wiggle = new WiggleFile();
		BinaryGraphSource coverage = new BinaryGraphReader(null, metadata.getOffset());
		// The null arguments are sources this benchmark does not supply to the controller.
		this.local = new ViewerController(reference, sequence, mutations, genes, amplicons, metadata, null, wiggle,
				null, coverage, null, null, null);
	}

	private void createHttp() throws IOException {
		String samFile = "http://www.data.example/genetics/c_elegans_test.bam";
		// No index path is given for the remote BAM file, unlike the local setup.
		String samIndexFile = null;
		String fastaFile = "http://www.data.example/genetics/c.elegans_chr2.fasta";
		VariantsFake mutations = new VariantsFake();
		Genes genes = new GenesFake(Chromosome.FAKE_CHROMOSOME);
		ReferenceHttp reference = new ReferenceHttp(0);
		reference.setup(fastaFile, null, null);
		SequenceBAM sequence = new SequenceBAM(samFile, samIndexFile);
		Primers amplicons = new PrimersFake();
		AlignmentMetaData metadata = new MetaDataFake();
		WiggleFile wiggle = new WiggleFile();
		BinaryGraphSource coverage = new BinaryGraphReader(null, metadata.getOffset());
		this.http = new ViewerController(reference, sequence, mutations, genes, amplicons, metadata, null, wiggle,
				null,
				coverage, null, null, null);
	}

	@Test
	public void testLocalSimpleLoad() {
		testSimpleLoad(this.local);
	}

	@Test
	public void testHttpSimpleLoad() {
		testSimpleLoad(this.http);
	}

	@Test
	public void testLocalGoto() {
		testGoto(this.local);
	}

	@Test
	public void testHttpGoto() {
		testGoto(this.http);
	}

	@Test
	public void testLocalScroll() {
		testScroll(this.local);
	}

	@Test
	public void testHttpScroll() {
		testScroll(this.http);
	}

	@Test
	public void testBigGeneLocal() {
		testBigGene(this.local);
	}

	/**
	 * Test loading a gene that is bigger than the screen width
	 */
	private void testBigGene(ViewerController cont) {
		// The region is made five bases long before the gene is selected, while the gene's last
		// two constructor arguments are 10000 and 1000000, a span far wider than the visible
		// region.
		cont.setRegionLength(5);
		cont.loadRegion(0);

		Gene test = new Gene(null, null, "Test", "Test", 10000, (int) 1e6);
		cont.selectGene(test);
		System.out.println("Finished testBigGene");
	}

	private void testScroll(ViewerController cont) {
		// The loop alternates loadRegion and setRegionLength; the assert checks that changing the
		// length after a load leaves the start at the loaded position, for every start from 0 up
		// to 100.
		cont.setRegionLength(0);
		for (int i = 0; i <= 100; i++) {
			cont.loadRegion(i);
			cont.setRegionLength(300);
			Assert.assertEquals(i, cont.getRegionStart());
		}
		// The backward pass keeps the 300-base length set in the first loop and checks that
		// scrolling left also lands exactly on each requested start down to 0.
		for (int i = 100; i >= 0; i--) {
			cont.loadRegion(i);
			Assert.assertEquals(i, cont.getRegionStart());
		}
	}

	private void testGoto(ViewerController cont) {
		// Two jumps far apart check that the selected base follows every gotoBase call, not just
		// the first one.
		cont.gotoBase(1000);
		Assert.assertEquals(1000, cont.getSelectedBase());
		cont.gotoBase(5000);
		Assert.assertEquals(5000, cont.getSelectedBase());
	}

	private void testSimpleLoad(ViewerController cont) {
		// Loading at length zero and then setting 800 checks that the length change refreshes the
		// loaded data: the reference string and the quality list must both cover all 800 bases.
		cont.setRegionLength(0);
		Assert.assertEquals(0, cont.getRegionLength());
		cont.loadRegion(200);
		cont.setRegionLength(800);
		Assert.assertEquals(800, cont.getRegionLength());
		Assert.assertEquals(800, cont.getReferenceSequence().length());
		Assert.assertEquals(800, cont.getSequence().getRegionQuality().size());
	}
}
