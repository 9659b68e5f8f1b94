/*
 * Drives ViewerController's navigation with a real BAM alignment and FASTA reference plus fake
 * variants, genes, primers and metadata. Each test sets a region start and length, selects a base,
 * and then checks that zoom and gotoBase recompute the region so the selected base sits in its
 * middle. The new start is the selected base minus half the new length. Setup opens the reference
 * before each test and finish closes it afterwards.
 */
package genetics.tests.localTests;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.data.dataSources.fake.GenesFake;
import genetics.apps.visualization.viewer.data.dataSources.fake.PrimersFake;
import genetics.apps.visualization.viewer.data.interfaces.Primers;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.alignments.meta.MetaDataFake;
import genetics.lib.data.annotations.wiggle.WiggleFile;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.variants.VariantsFake;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class GuiControllerTest {

	private ViewerController cont;
	private FastaRandomAccess reference;

	@Before
	public void setUpBefore() throws IOException {

		String samFile = "data/elegans/c_elegans_test.bam";
		String samIndexFile = "data/elegans/c_elegans_test.bam.bai";
		String fastaFile = "data/elegans/c.elegans_chr2.fasta";

		// assume test files exist
		Assume.assumeTrue(new File(samFile).exists());
		// Missing data files skip the tests instead of failing them, and reference then stays
		// null, which is why finish checks it.
		Assume.assumeTrue(new File(samIndexFile).exists());
		Assume.assumeTrue(new File(fastaFile).exists());

		VariantsFake mutations = new VariantsFake();
		Genes genes = new GenesFake(Chromosome.FAKE_CHROMOSOME);

		reference = new FastaRandomAccess(0);
		reference.setup(fastaFile, null, null);
		SequenceBAM sequence = new SequenceBAM(samFile,samIndexFile);
		Primers amplicons = new PrimersFake();
		AlignmentMetaData metadata = new MetaDataFake();
		WiggleFile wiggle = new WiggleFile();
		
		cont = new ViewerController (
				reference, sequence, mutations, genes, amplicons, metadata, null, wiggle, null, null, null, null, null);

	}

	@After
	public void finish() {
		if ( reference != null ) {
			reference.close();
		}
	}


	@Test
	public void testZoom() {

		// test basic easy zooms
		cont.loadRegion(100);
		cont.setRegionLength(400);

		Assert.assertEquals(100, cont.getRegionStart());
		Assert.assertEquals(400, cont.getRegionLength());

		// zoom centres on the selected base, so the selection has to be set before zooming.
		cont.setSelected(null, 200);

		Assert.assertEquals(200, cont.getSelectedBase());

		// 200 - 200 / 2 = 100, so the start stays at 100 while the length halves.
		cont.zoom(200);

		Assert.assertEquals(100, cont.getRegionStart());
		Assert.assertEquals(200, cont.getRegionLength());
		Assert.assertEquals(200, cont.getSelectedBase());

		cont.setSelected(null, 1000);

		// The new selection 1000 lies outside the current region, and zoom recentres on it anyway:
		// 1000 - 500 / 2 = 750, then 900, 950 and 975 for lengths 200, 100 and 50.
		cont.zoom(500);

		Assert.assertEquals(750, cont.getRegionStart());
		Assert.assertEquals(500, cont.getRegionLength());
		Assert.assertEquals(1000, cont.getSelectedBase());

		cont.zoom(200);

		Assert.assertEquals(900, cont.getRegionStart());
		Assert.assertEquals(200, cont.getRegionLength());
		Assert.assertEquals(1000, cont.getSelectedBase());

		cont.zoom(100);

		Assert.assertEquals(950, cont.getRegionStart());
		Assert.assertEquals(100, cont.getRegionLength());
		Assert.assertEquals(1000, cont.getSelectedBase());

		cont.zoom(50);

		Assert.assertEquals(975, cont.getRegionStart());
		Assert.assertEquals(50, cont.getRegionLength());
		Assert.assertEquals(1000, cont.getSelectedBase());

		// a series of zooms that must stay centred on the selected base
		cont.setRegionLength(81);
		cont.setSelected(null, 50840);
		// The loaded start 50823 does not centre 50840 in 81 bases, yet each zoom must still place
		// the selection at start + length / 2. Odd lengths work too: length 129 gives start 50840
		// - 64 = 50776, because integer division rounds down.
		cont.loadRegion(50823);

		cont.zoom(92);

		Assert.assertEquals(50840, cont.getSelectedBase());
		Assert.assertEquals(cont.getSelectedBase(), cont.getRegionStart() + cont.getRegionLength() / 2 );

		cont.zoom(108);

		Assert.assertEquals(50840, cont.getSelectedBase());
		Assert.assertEquals(cont.getSelectedBase(), cont.getRegionStart() + cont.getRegionLength() / 2 );

		cont.zoom(129);

		Assert.assertEquals(50840, cont.getSelectedBase());
		Assert.assertEquals(cont.getSelectedBase(), cont.getRegionStart() + cont.getRegionLength() / 2 );

		cont.zoom(162);

		Assert.assertEquals(50840, cont.getSelectedBase());
		Assert.assertEquals(cont.getSelectedBase(), cont.getRegionStart() + cont.getRegionLength() / 2 );

	}

	@Test
	public void testGoto() {

		// test basic goto
		cont.loadRegion(200);
		cont.setRegionLength(300);

		Assert.assertEquals(200, cont.getRegionStart());
		Assert.assertEquals(300, cont.getRegionLength());

		// gotoBase both moves the region and sets the selected base.
		cont.gotoBase(500);

		// 500 - 300 / 2 = 350
		Assert.assertEquals(350, cont.getRegionStart());
		Assert.assertEquals(500, cont.getSelectedBase());

	}

}
