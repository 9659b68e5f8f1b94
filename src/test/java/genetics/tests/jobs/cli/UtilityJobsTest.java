/*
 * Runs the small tools of genetics.apps.utilities through their main methods and checks what they
 * produce. Some results are printed output, captured through GnatyJobsTest.stdout. Others are
 * files the tools write, which are read back with the library's own readers. Inputs are either
 * TestData's FASTA, FASTQ, BAM and VCF, or tiny files written into the temporary folder so the
 * expected numbers can be counted by hand. The vcfArt test draws its image directly with ArtImage,
 * then finds each variant's pixel through a layout set up the same way.
 */
package genetics.tests.jobs.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import genetics.apps.utilities.FastqGrep;
import genetics.apps.utilities.alignmentTester.SimulatedAlignmentTester;
import genetics.apps.utilities.dbnsfp.DBNSFPCompressor;
import genetics.apps.utilities.fastq.FastqCounter;
import genetics.apps.utilities.kmer.KMerCounter;
import genetics.apps.utilities.kmer.KMerFasta;
import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.variants.VariantListReader;
import genetics.lib.data.variants.VariantReader;
import genetics.lib.data.variants.VariantsReaderFactory;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.info.dbnsfp.DbnsfpCollection;
import genetics.lib.resources.variants.info.dbnsfp.DbnsfpEntry;
import genetics.lib.tools.art.ArtColorFactory;
import genetics.lib.tools.art.ArtImage;
import genetics.lib.tools.art.ArtLayoutFactory;
import genetics.lib.tools.art.layouts.ArtLayout;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;
import genetics.tests.jobs.TestData;

/**
 * The small command-line tools of genetics.apps.utilities, run through their mains.
 */
public class UtilityJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void dbnsfpCompressorWritesRecordsTheAnnotationFindsByPositionAndAllele() throws Exception {
		// Each row holds position, ref, alt, SIFT score, SIFT prediction, PolyPhen2 score and
		// PolyPhen2 prediction. 1200 A>T appears twice with different scores, 1800 has only NA,
		// and the last row has '.' as its position.
		String[][] rows = { { "500", "G", "T", "0.01", "D", "0.998", "D" }, { "1200", "A", "T", "0.45", "T", "0.120", "B" },
				{ "1200", "A", "T", "0.03", "D", "0.700", "P" }, { "1800", "G", "T", "NA", "NA", "NA", "NA" }, { ".", "C", "G", "0.2", "T", "0.3", "B" } };
		// The header names the first seven columns, then c7 to c21, which makes 22 columns.
		StringBuilder text = new StringBuilder("#chr\tpos(1-coor)\tref\talt\taaref\taaalt\thg19_pos(1-coor)");
		for (int i = 7; i < 22; i++)
			text.append("\tc").append(i);
		text.append('\n');
		for (String[] row : rows) {
			// Column layout: chromosome 1, position, ref, alt, two amino-acid placeholders and the
			// position again fill columns 0 to 6. The loop below then adds eleven '.' for columns
			// 7 to 17, and the four scores fill columns 18 to 21.
			text.append("1\t").append(row[0]).append('\t').append(row[1]).append('\t').append(row[2]).append("\tX\tY\t").append(row[0]);
			for (int i = 7; i < 18; i++)
				text.append("\t.");
			text.append('\t').append(String.join("\t", row[3], row[4], row[5], row[6])).append('\n');
		}
		File table = new File(folder.getRoot(), "dbNSFP.chr1");
		Files.writeString(table.toPath(), text);
		// The compressor writes its result beside the input, and the collection below opens that
		// file.
		DBNSFPCompressor.main(new String[] { table.getPath() });

		DbnsfpCollection collection = new DbnsfpCollection(new File(table.getPath() + ".highlyCompressedFiltered"));
		// Entries are looked up by position and alternate allele. For 500 G>T, SIFT D and
		// PolyPhen2 D come back as Deleterious and Probably_damaging.
		DbnsfpEntry entry = collection.getEntry(500, "T");
		assertEquals(SIFT.Deleterious, entry.getSiftPrediction());
		assertEquals(PolyPhen2.Probably_damaging, entry.getPolyPhen2Prediction());
		// the worse of the two rows of 1200 A>T
		entry = collection.getEntry(1200, "T");
		assertEquals(SIFT.Deleterious, entry.getSiftPrediction());
		assertEquals(0.03, entry.getSiftScore(), 0.001);
		assertEquals(PolyPhen2.Possibly_damaging, entry.getPolyPhen2Prediction());
		// The all-NA row at 1800 yields no entry, and position 500 has none for G, its reference
		// base.
		assertNull(collection.getEntry(1800, "T"));
		assertNull(collection.getEntry(500, "G"));
	}

	@Test
	public void kmerCounterCountsEveryKmerOfTheFirstSequence() throws Exception {
		TestData data = new TestData(folder.getRoot());
		// With k = 8, the third space-separated field of each line starting with "Kmer " is read
		// as a count.
		String out = GnatyJobsTest.stdout(() -> KMerCounter.main(new String[] { "8", data.fasta.getPath() }));
		List<Integer> counts = new ArrayList<>();
		for (String line : out.split("\n"))
			if (line.startsWith("Kmer "))
				counts.add(Integer.parseInt(line.split(" ")[2]));
		Map<String, Integer> expected = new HashMap<>();
		// The expected counts come from every 8-base window of the first reference sequence. Only
		// the counts are compared, and sorting both lists removes any dependence on output or
		// HashMap order.
		for (int i = 0; i + 8 <= data.reference[0].length(); i++)
			expected.merge(data.reference[0].substring(i, i + 8), 1, Integer::sum);
		List<Integer> expectedCounts = new ArrayList<>(expected.values());
		Collections.sort(counts);
		Collections.sort(expectedCounts);
		assertEquals(expectedCounts, counts);
	}

	@Test
	public void kmerCounterTakesShortKmers() throws Exception {
		// With k = 3 there are fewer codes than bins.
		File fasta = new File(folder.getRoot(), "short.fa");
		// 16 bases give 16 - 3 + 1 = 14 windows of length 3, so the printed counts must sum to 14.
		Files.writeString(fasta.toPath(), ">s\nACGTACGTAACCGGTT\n");
		String out = GnatyJobsTest.stdout(() -> KMerCounter.main(new String[] { "3", fasta.getPath() }));
		int total = 0;
		for (String line : out.split("\n"))
			if (line.startsWith("Kmer "))
				total += Integer.parseInt(line.split(" ")[2]);
		assertEquals(14, total);
	}

	@Test
	public void kmerFastaFindsTheMostFrequentKmer() throws Exception {
		File reads = new File(folder.getRoot(), "reads.fna");
		// AAA ends all three reads, while TAA, CAA and GAA occur once each, so AAA must lead the
		// output with 3.
		Files.writeString(reads.toPath(), ">r1\nTAAA\n>r2\nCAAA\n>r3\nGAAA\n");
		String out = GnatyJobsTest.stdout(() -> KMerFasta.main("3", reads.getPath()));
		assertTrue(out, out.startsWith("3 times AAA"));
	}

	@Test
	public void fastqGrepPrintsTheMatchingRecordsAsFastq() throws Exception {
		TestData data = new TestData(folder.getRoot());
		// The output is saved to a file so that FastqReader can confirm it parses as FASTQ and
		// that every record name starts with chr2_.
		String out = GnatyJobsTest.stdout(() -> FastqGrep.main(new String[] { data.pair1.getPath(), "chr2_" }));
		File grep = new File(folder.getRoot(), "grep.fastq");
		Files.writeString(grep.toPath(), out);
		// The expected count is the number of pair1 header lines starting with @chr2_.
		long expected = Files.readAllLines(data.pair1.toPath()).stream().filter(l -> l.startsWith("@chr2_")).count();
		FastqReader reader = new FastqReader(grep);
		int records = 0;
		while (reader.hasNext()) {
			assertTrue(reader.next().getName().startsWith("chr2_"));
			records++;
		}
		reader.close();
		assertEquals(expected, records);
	}

	@Test
	public void fastqCounterCountsTheRecordsOfAGzippedFile() throws Exception {
		TestData data = new TestData(folder.getRoot());
		// pair1 has four lines per record. The gzipped pair2 must report the same number of
		// records.
		int expected = Files.readAllLines(data.pair1.toPath()).size() / 4;
		String out = GnatyJobsTest.stdout(() -> FastqCounter.main(new String[] { data.pair2.getPath() }));
		assertTrue(out, out.contains("Read " + expected + " in "));
	}

	@Test
	public void fastqCounterCountsTheRecordsAfterABrokenOne() throws Exception {
		// the second record's separator line lacks its '+': that record is lost, the third is read
		File reads = new File(folder.getRoot(), "reads.fastq");
		Files.writeString(reads.toPath(), "@r1\nACGT\n+\nIIII\n@r2\nACGT\n-\nIIII\n@r3\nACGT\n+\nIIII\n");
		String out = GnatyJobsTest.stdout(() -> FastqCounter.main(new String[] { reads.getPath() }));
		assertTrue(out, out.contains("Read 2 in "));
	}

	@Test
	public void simulatedAlignmentTesterFindsEveryReadAtItsPlace() throws Exception {
		TestData data = new TestData(folder.getRoot());
		String out = GnatyJobsTest.stdout(() -> SimulatedAlignmentTester.main(new String[] { data.bam.getPath() }));
		// All 1261 reads of the BAM must count both as aligned and as correctly aligned.
		assertTrue(out, out.contains("Aligned overall: 1261\n"));
		assertTrue(out, out.contains("Correctly aligned overall: 1261\n"));
	}

	/**
	 * vcfArt.Main's image without its gene layer (which needs BioMart): each variant is given a
	 * missense consequence where ArtAnnotator would set one.
	 */
	@Test
	public void vcfArtDrawsEachVariantAtItsPlace() throws Exception {
		TestData data = new TestData(folder.getRoot());
		Species species = Species.getDefaultSpecies();
		File png = new File(folder.getRoot(), "art.png");
		ArtImage image = new ArtImage(png, species, species.getDefaultVersion());
		VariantReader vcf = VariantsReaderFactory.createReader(data.vcf);
		List<VariantGensearch> variants = new ArrayList<>();
		while (vcf.hasNext()) {
			VariantGensearch variant = vcf.next();
			variant.setWorstConsequence(new Consequence(VariantTools.ConsequenceType.MISSENSE, null));
			variants.add(variant);
		}
		vcf.close();
		// The collected variants are handed to saveImage through a list reader, together with the
		// sample name.
		image.saveImage(new VariantListReader(variants), "Sample");

		BufferedImage drawn = ImageIO.read(png);
		assertEquals(ArtImage.DEFAULT_WIDTH, drawn.getWidth());
		assertEquals(ArtImage.DEFAULT_HEIGHT, drawn.getHeight());
		// The background colour of the default scheme: a drawn variant's pixel must differ from
		// it.
		int background = ArtColorFactory.createScheme(ArtImage.DEFAULT_COLORS).getBackground().getRGB();
		// The test VCF holds six variants, so six points are checked.
		assertEquals(6, variants.size());
		// the layout as ArtImage sets it up, with its step left at -1
		ArtLayout layout = ArtLayoutFactory.createLayout(ArtImage.DEFAULT_LAYOUT, species, ArtImage.DEFAULT_WIDTH, ArtImage.DEFAULT_HEIGHT, species.getDefaultVersion());
		// The step is set to -1 here to match the layout ArtImage sets up.
		layout.setStep(-1);
		for (VariantGensearch variant : variants) {
			// The chromosome name is turned into the species' chromosome id, and the layout maps
			// that id and the position to a pixel.
			Point p = layout.getVariantPosition(species.getChromosomeId(variant.getChromosomeName()), variant.getPosition());
			assertNotEquals(variant.toString(), background, drawn.getRGB(p.x, p.y));
		}
	}

	@Test
	public void verticalLinesLayoutPutsTheLastChromosomeOnTheImage() {
		Species species = Species.getDefaultSpecies();
		ArtLayout layout = ArtLayoutFactory.createLayout(ArtLayoutFactory.LayoutType.Matrix, species, ArtImage.DEFAULT_WIDTH, ArtImage.DEFAULT_HEIGHT, species.getDefaultVersion());
		// chrMT at position 3000 must map to an x inside the image width.
		assertTrue(layout.getVariantPosition(species.getChromosomeId("chrMT"), 3000).x < ArtImage.DEFAULT_WIDTH);
	}
}
