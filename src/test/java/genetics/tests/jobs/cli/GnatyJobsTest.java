/*
 * Runs the GNATY command-line entry points (caller, coverage, variant_stats, index, the converter
 * and the BAM merger) on data that TestData writes into a fresh temporary folder. It then reads
 * the files or standard output they produce and compares them with values rebuilt from TestData's
 * reference, substitutions and deletion. The merger tests either build their own name-sorted BAM
 * from TestData's alignment or go through mergeTwoNameSortedCopies. stdout captures what a job
 * prints by swapping System.out for the length of the call.
 */
package genetics.tests.jobs.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import genetics.apps.gnaty.bin.Converter;
import genetics.apps.gnaty.bin.Gnaty;
import genetics.apps.gnaty.merger.BAMMerger;
import genetics.tests.jobs.TestData;
import genetics.tests.jobs.framework.Framework;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

/**
 * The GNATY command-line tools run through their mains as a user starts them.
 */
public class GnatyJobsTest {

	/**
	 * JUnit makes a new empty folder for each test and deletes it afterwards, so every test builds
	 * its own TestData and outputs without seeing another test's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void callerFindsTheSubstitutionsAndTheDeletion() throws Exception {
		TestData data = new TestData(folder.getRoot());
		File out = new File(folder.getRoot(), "calls.vcf");
		Gnaty.main(new String[] { "caller", "-bam", data.bam.getPath(), "-ref", data.fasta.getPath(), "-out", out.getPath(), "--no-track" });

		// Expected calls are keyed contig:pos:REF>ALT, the same key built below from VCF columns
		// 0, 1, 3 and 4, so comparing TreeSets ignores the order in which the caller writes its
		// lines.
		Set<String> expected = new TreeSet<>();
		for (int c = 0; c < 2; c++)
			for (int pos : TestData.SUBSTITUTIONS[c]) {
				// Substitution positions are 1-based, hence the pos - 1 into the reference string.
				char ref = data.reference[c].charAt(pos - 1);
				expected.add(TestData.CONTIGS[c] + ":" + pos + ":" + ref + ">" + TestData.alternative(ref));
			}
		// The deletion is expected in VCF's anchored form: POS is the base before the deletion,
		// REF spans that base plus the deleted ones, and ALT is the anchor alone; with
		// deletionStart 2000 and length 3, POS is 1999, REF is substring(1998, 2002) and ALT is
		// the base at index 1998.
		int before = data.deletionStart - 1;
		expected.add("chr1:" + before + ":" + data.reference[0].substring(before - 1, before + TestData.DELETION_LENGTH) + ">" + data.reference[0].charAt(before - 1));
		Set<String> calls = new TreeSet<>();
		for (String line : Files.readAllLines(out.toPath()))
			if (!line.startsWith("#")) {
				String[] f = line.split("\t");
				calls.add(f[0] + ":" + f[1] + ":" + f[3] + ">" + f[4]);
			}
		assertEquals(expected, calls);
	}

	@Test
	public void coverageLeavesTheDeletionUncovered() throws Exception {
		TestData data = new TestData(folder.getRoot());
		File out = new File(folder.getRoot(), "coverage.bed");
		Gnaty.main(new String[] { "coverage", "-bam", data.bam.getPath(), "-out", out.getPath(), "--no-track" });

		List<String[]> bed = new ArrayList<>();
		for (String line : Files.readAllLines(out.toPath()))
			bed.add(line.split("\t"));
		// Away from the deletion both contigs have depth 20 at 0-based position 1000.
		assertEquals(20, coverage(bed, "chr1", 1000));
		assertEquals(20, coverage(bed, "chr2", 1000));
		// Walks the deleted bases as 0-based positions, from deletionStart - 1 up to but excluding
		// deletionStart - 1 + DELETION_LENGTH; each must have depth 0, which a position absent
		// from the BED also yields.
		for (int pos = data.deletionStart - 1; pos < data.deletionStart - 1 + TestData.DELETION_LENGTH; pos++)
			assertEquals(0, coverage(bed, "chr1", pos));
		// deletionStart - 2 is the 0-based anchor base just before the gap and still has full
		// depth, so the uncovered stretch starts exactly at the deletion.
		assertEquals(20, coverage(bed, "chr1", data.deletionStart - 2));
	}

	/** Depth the BED gives at a 0-based position. */
	private static int coverage(List<String[]> bed, String contig, int pos) {
		// Rows are half-open [start, end) as in BED; the first row covering pos gives the depth
		// from column 3, and a position no row covers yields 0.
		for (String[] f : bed)
			if (f[0].equals(contig) && Integer.parseInt(f[1]) <= pos && pos < Integer.parseInt(f[2]))
				return Integer.parseInt(f[3]);
		return 0;
	}

	@Test
	public void variantStatisticsCountsABedOfVariants() throws Exception {
		TestData data = new TestData(folder.getRoot());
		// The BED lists each substitution and then the deletion; the assertions expect three
		// substitutions on chr1, two on chr2 and the one indel.
		StringBuilder bed = new StringBuilder();
		for (int c = 0; c < 2; c++)
			for (int pos : TestData.SUBSTITUTIONS[c]) {
				char ref = data.reference[c].charAt(pos - 1);
				bed.append(TestData.CONTIGS[c]).append('\t').append(pos).append('\t').append(pos + 1).append("\tGENE:c.").append(pos).append(ref).append('>').append(TestData.alternative(ref)).append('\n');
			}
		int start = data.deletionStart;
		// The deletion row uses 0-based half-open bounds while its name gives 1-based inclusive
		// ones: with start 2000 and length 3 the row spans 1999 to 2002 and the name reads
		// c.(2000_2002)del.
		bed.append("chr1\t").append(start - 1).append('\t').append(start - 1 + TestData.DELETION_LENGTH).append("\tGENE:c.(").append(start).append('_').append(start + TestData.DELETION_LENGTH - 1).append(")del\n");
		File file = new File(folder.getRoot(), "variants.bed");
		Files.writeString(file.toPath(), bed);

		// variant_stats prints its counts to standard output, so the text is captured; the
		// expected lines name the contigs without the chr prefix.
		String out = stdout(() -> Gnaty.main(new String[] { "variant_stats", "-var", file.getPath(), "--no-track" }));
		assertTrue(out, out.contains("Total variants 6\nSNPs 5\nIndels 1\n"));
		assertTrue(out, out.contains("Total variants on 1: 4\nSNPs on 1: 3\nIndels on 1: 1\n"));
		assertTrue(out, out.contains("Total variants on 2: 2\nSNPs on 2: 2\nIndels on 2: 0\n"));
	}

	@Test
	public void indexWithoutTrackingWritesTheFastaIndex() throws Exception {
		TestData data = new TestData(folder.getRoot());
		Gnaty.main(new String[] { "index", data.fasta.getPath(), "--no-track" });
		// Each .fai row holds the name, length, offset of the first base, bases per line and bytes
		// per line; chr1's 4000 bases start at offset 6 and fill 67 lines of 60 with 67 newlines,
		// so 6 + 4067 + 6 for the chr2 header gives 4079.
		assertEquals("chr1\t4000\t6\t60\t61\nchr2\t2500\t4079\t60\t61\n", Framework.read(new File(data.fasta.getPath() + ".fai")));
	}

	@Test
	public void converterTurnsFastaAndGzippedFastqPairsIntoFastq() throws Exception {
		TestData data = new TestData(folder.getRoot());
		List<String> pair1 = Files.readAllLines(data.pair1.toPath());
		StringBuilder fasta = new StringBuilder(), expected = new StringBuilder();
		// Pair 1's FASTQ is read four lines per record; each record becomes a FASTA entry with the
		// '@' dropped, and its expected output restores the header and adds '?' qualities.
		for (int i = 0; i < pair1.size(); i += 4) {
			fasta.append('>').append(pair1.get(i).substring(1)).append('\n').append(pair1.get(i + 1)).append('\n');
			// without qualities every base gets quality 30
			expected.append(pair1.get(i)).append('\n').append(pair1.get(i + 1)).append("\n+\n").append("?".repeat(pair1.get(i + 1).length())).append('\n');
		}
		File reads = new File(folder.getRoot(), "pair_1.fasta");
		Files.writeString(reads.toPath(), fasta);
		File out = new File(folder.getRoot(), "a.fastq"), outPair = new File(folder.getRoot(), "b.fastq");
		// Only the first input loses its qualities; the second stays gzipped FASTQ, so its output
		// must equal that file decompressed.
		Converter.main(new String[] { "-data", reads.getPath(), "-dataPair", data.pair2.getPath(), "-out", out.getPath(), "-outPair", outPair.getPath() });

		assertEquals(expected.toString(), Framework.read(out));
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(data.pair2))) {
			assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), Framework.read(outPair));
		}
	}

	@Test
	public void mergerKeepsTheRightPlaceOfEachReadAndItsInputs() throws Exception {
		TestData data = new TestData(folder.getRoot());
		// A second alignment of the same reads, sorted by name, with every tenth read 300 bases off.
		File other = new File(folder.getRoot(), "other.bam");
		// n counts every record of TestData's BAM and is later the number of reads the merged file
		// must hold.
		int n = 0;
		try (SamReader reader = SamReaderFactory.makeDefault().open(data.bam)) {
			SAMFileHeader header = reader.getFileHeader().clone();
			header.setSortOrder(SAMFileHeader.SortOrder.queryname);
			// presorted is false, so the writer sorts the records into the queryname order the
			// header declares.
			SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, false, other);
			for (SAMRecord record : reader) {
				// Every tenth record is moved 300 bases forward, or back when start + 400 would
				// reach past the contig end, and given mapping quality 3, so the two inputs
				// disagree on those reads.
				if (++n % 10 == 0) {
					int length = header.getSequence(record.getReferenceIndex()).getSequenceLength();
					record.setAlignmentStart(record.getAlignmentStart() + (record.getAlignmentStart() + 400 < length ? 300 : -300));
					record.setMappingQuality(3);
				}
				writer.addAlignment(record);
			}
			writer.close();
		}
		File merged = new File(folder.getRoot(), "merged.bam");
		BAMMerger.main(new String[] { "-bam", data.bam.getPath() + File.pathSeparator + other.getPath(), "-ref", data.fasta.getPath(), "-out", merged.getPath() });

		int reads = 0;
		try (SamReader reader = SamReaderFactory.makeDefault().open(merged)) {
			for (SAMRecord record : reader) {
				// The field after the first underscore of each read name is the start the merged
				// record must have, so every moved read must come out at its place in TestData's
				// alignment.
				assertEquals(record.getReadName(), record.getReadName().split("_")[1], "" + record.getAlignmentStart());
				reads++;
			}
		}
		assertEquals(n, reads);
		assertTrue("the name-sorted input is kept", other.exists());
	}

	@Test
	public void mergerKeepsReadsWhoseNamesShareAPrefix() throws Exception {
		TestData data = new TestData(folder.getRoot());
		// Two name-sorted inputs, each with the reads r1 and r10.
		File merged;
		try (SamReader reader = SamReaderFactory.makeDefault().open(data.bam)) {
			List<SAMRecord> records = new ArrayList<>();
			for (SAMRecord record : reader) {
				// Only the first two records are kept and renamed, so each input holds r1 then
				// r10, one name being a prefix of the other.
				if (records.size() == 2)
					break;
				record.setReadName(records.isEmpty() ? "r1" : "r10");
				records.add(record);
			}
			merged = mergeTwoNameSortedCopies(data, reader.getFileHeader(), records);
		}

		Set<String> names = new TreeSet<>();
		try (SamReader reader = SamReaderFactory.makeDefault().open(merged)) {
			for (SAMRecord record : reader)
				names.add(record.getReadName());
		}
		assertEquals("[r1, r10]", names.toString());
	}

	@Test
	public void mergerKeepsBothMatesOfAPair() throws Exception {
		TestData data = new TestData(folder.getRoot());
		// Two name-sorted inputs, each with the pair p: its first two reads made mates.
		File merged;
		try (SamReader reader = SamReaderFactory.makeDefault().open(data.bam)) {
			List<SAMRecord> records = new ArrayList<>();
			for (SAMRecord record : reader) {
				if (records.size() == 2)
					break;
				record.setReadName("p");
				record.setReadPairedFlag(true);
				record.setProperPairFlag(true);
				record.setFirstOfPairFlag(records.isEmpty());
				record.setSecondOfPairFlag(!records.isEmpty());
				records.add(record);
			}
			// Points each record at the other as its mate: i = 0 copies record 1's reference index
			// and start, and i = 1 copies record 0's.
			for (int i = 0; i < 2; i++) {
				SAMRecord mate = records.get(1 - i);
				records.get(i).setMateReferenceIndex(mate.getReferenceIndex());
				records.get(i).setMateAlignmentStart(mate.getAlignmentStart());
			}
			merged = mergeTwoNameSortedCopies(data, reader.getFileHeader(), records);
		}

		List<Boolean> firsts = new ArrayList<>();
		try (SamReader reader = SamReaderFactory.makeDefault().open(merged)) {
			for (SAMRecord record : reader)
				firsts.add(record.getFirstOfPairFlag());
		}
		// Both mates must come out, the first of the pair before the second.
		assertEquals("[true, false]", firsts.toString());
	}

	/** Writes the records to two name-sorted inputs and merges them as a user does. */
	private File mergeTwoNameSortedCopies(TestData data, SAMFileHeader header, List<SAMRecord> records) throws Exception {
		// The header is cloned so that setting queryname order leaves the reader's own header
		// untouched.
		header = header.clone();
		header.setSortOrder(SAMFileHeader.SortOrder.queryname);
		File[] inputs = { new File(folder.getRoot(), "a.bam"), new File(folder.getRoot(), "b.bam") };
		for (File input : inputs) {
			// presorted is true, so records are written in list order; callers pass them already
			// in name order.
			SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, input);
			records.forEach(writer::addAlignment);
			writer.close();
		}
		File merged = new File(folder.getRoot(), "merged.bam");
		// The two inputs are joined with the platform path separator into a single -bam argument.
		BAMMerger.main(new String[] { "-bam", inputs[0].getPath() + File.pathSeparator + inputs[1].getPath(), "-ref", data.fasta.getPath(), "-out", merged.getPath() });
		return merged;
	}

	static String stdout(Framework.Step job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on so everything the job prints reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			job.run();
		} finally {
			// System.out is restored in finally even when the job throws, so later tests print to
			// the console again.
			System.setOut(old);
		}
		// CRLF line ends become LF so the assertions' \n text matches on every platform.
		return out.toString("UTF-8").replace("\r\n", "\n");
	}
}
