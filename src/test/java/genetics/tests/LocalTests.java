package genetics.tests;

import genetics.tests.localTests.AlignedReadTest;
import genetics.tests.localTests.CacheTest;
import genetics.tests.localTests.CigarTest;
import genetics.tests.localTests.ColorTest;
import genetics.tests.localTests.ConfigReaderTest;
import genetics.tests.localTests.ConfigTest;
import genetics.tests.localTests.ConsequenceTest;
import genetics.tests.localTests.CustomHeapSortTest;
import genetics.tests.localTests.DNACompressionTest;
import genetics.tests.localTests.DNAEncoderTests;
import genetics.tests.localTests.GuiControllerTest;
import genetics.tests.localTests.HGVSTest;
import genetics.tests.localTests.HumanGenomeTest;
import genetics.tests.localTests.PileSetTest;
import genetics.tests.localTests.QualityFastQTest;
import genetics.tests.localTests.QualityTest;
import genetics.tests.localTests.SpeciesTest;
import genetics.tests.localTests.SplicedReadTest;
import genetics.tests.localTests.UtilsTest;
import genetics.tests.localTests.VariantTest;
import genetics.tests.localTests.VariantToolstest;
import genetics.tests.localTests.algorithms.Bayestest;
import genetics.tests.localTests.algorithms.CircularRegionBufferTest;
import genetics.tests.localTests.algorithms.StatisticsTest;
import genetics.tests.localTests.algorithms.StringCounterTests;
import genetics.tests.localTests.algorithms.VariantScannerTest;
import genetics.tests.localTests.beans.QualityViewerTest;
import genetics.tests.localTests.beans.VariantStoredTest;
import genetics.tests.localTests.datasources.BedTest;
import genetics.tests.localTests.datasources.BinaryAmountTest;
import genetics.tests.localTests.datasources.BiomartMirrorsTest;
import genetics.tests.localTests.datasources.Data454Test;
import genetics.tests.localTests.datasources.GensearchVariantsTest;
import genetics.tests.localTests.datasources.NewBedTest;
import genetics.tests.localTests.datasources.SangerTests;
import genetics.tests.localTests.datasources.UCSCVariantsTest;
import genetics.tests.localTests.datasources.VCFTests;
import genetics.tests.localTests.datasources.VariantCacheTest;
import genetics.tests.localTests.datasources.VariantsWritingTest;
import genetics.tests.localTests.datasources.WiggleTest;
import genetics.tests.localTests.datasources.alamut.AlamutParsing;
import genetics.tests.localTests.datasources.fasta.FastaReadWriter;
import genetics.tests.localTests.datasources.fasta.FastzTest;
import genetics.tests.localTests.datasources.fasta.ReferenceFileTest;
import genetics.tests.localTests.framework.FrameworkWorkflowTest;
import genetics.tests.localTests.framework.PreprocessTest;
import genetics.tests.localTests.framework.VarscanTest;
import genetics.tests.localTests.framework.aligner.GotohFastTest;
import genetics.tests.localTests.framework.aligner.GotohTest;
import genetics.tests.localTests.framework.aligner.IndexedAlignerTest;
import genetics.tests.localTests.framework.aligner.NeedlemanWunschTest;
import genetics.tests.localTests.framework.aligner.SmithWatermanTest;
import genetics.tests.localTests.framework.aligner.SplicedAlignmentTest;
import genetics.tests.localTests.framework.data.XMLProjectTest;
import genetics.tests.localTests.framework.gui.JobWidgetTest;
import genetics.tests.localTests.framework.gui.VariantCellRendererTests;
import genetics.tests.localTests.framework.references.ReferenceMetaTest;
import genetics.tests.localTests.framework.roi.ROIManagerTest;
import genetics.tests.localTests.framework.roi.ROIToolsTest;
import genetics.tests.localTests.rnaSeq.ExpressionResultTests;
import genetics.tests.localTests.sanger.Primer3Tests;
import genetics.tests.localTests.utils.NumericalStringTest;
import genetics.tests.localTests.utils.PhenotypeTests;
import genetics.tests.localTests.utils.RegionTests;
import genetics.tests.localTests.utils.VariantFilterTest;
import genetics.tests.localTests.viewer.DNASearchTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Tests that only use local locations (no http tests)
 *
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ QualityViewerTest.class, ReferenceFileTest.class, UtilsTest.class, GuiControllerTest.class,
		HumanGenomeTest.class, ConfigReaderTest.class, CigarTest.class, WiggleTest.class, BedTest.class,
		DNACompressionTest.class, VarscanTest.class, VariantToolstest.class, HGVSTest.class, PreprocessTest.class,
		ColorTest.class, BinaryAmountTest.class, QualityFastQTest.class, ConfigTest.class, CacheTest.class,
		IndexedAlignerTest.class, AlignedReadTest.class, Data454Test.class, DNASearchTest.class, VariantCacheTest.class,
		FrameworkWorkflowTest.class, FastzTest.class, VariantTest.class, PileSetTest.class, CustomHeapSortTest.class,
		QualityTest.class, XMLProjectTest.class, VariantStoredTest.class, SmithWatermanTest.class,
		NeedlemanWunschTest.class, JobWidgetTest.class, GotohTest.class, ROIManagerTest.class, NewBedTest.class,
		ROIToolsTest.class, GotohFastTest.class, SplicedAlignmentTest.class, UCSCVariantsTest.class,
		ReferenceMetaTest.class, StatisticsTest.class, BiomartMirrorsTest.class, VariantsWritingTest.class,
		DNAEncoderTests.class, CircularRegionBufferTest.class, VariantScannerTest.class, GensearchVariantsTest.class,
		VCFTests.class, Bayestest.class, NumericalStringTest.class, QualityFastQTest.class, VarscanTest.class,
		VariantFilterTest.class, SangerTests.class, PhenotypeTests.class, RegionTests.class,
		ExpressionResultTests.class, SpeciesTest.class, Primer3Tests.class, VariantCellRendererTests.class,
		SplicedReadTest.class, FastaReadWriter.class, StringCounterTests.class, ConsequenceTest.class,
		AlamutParsing.class })
public class LocalTests {
}
