/*
 * Builds all test files in the constructor, in a fixed order: random references from a seeded
 * generator, a deletion start moved until it has only one place, sample sequences derived from the
 * references, then the FASTA, read files, VCF, BED and BAM. Read names join the contig, the
 * 1-based reference start and the 0-based sample offset with underscores. The tests parse these
 * names to check where aligners placed each read.
 */
package genetics.tests.jobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import genetics.lib.tools.Utils;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.TextCigarCodec;

/**
 * Small data for the job tests, made anew in a folder: a reference of two contigs, a sample that
 * differs from it by known substitutions and one deletion, reads drawn from the sample (single, and
 * paired with the second file gzipped), a sorted and indexed BAM of the single reads at their true
 * places, a VCF of the known variants and a BED of regions.
 */
public final class TestData {
	public static final String[] CONTIGS = { "chr1", "chr2" };
	/**
	 * Reference lengths, also written to the BAM header; chr1's sample is DELETION_LENGTH shorter,
	 * at 3995 bases.
	 */
	private static final int[] LENGTHS = { 4000, 2500 };
	public static final int READ_LENGTH = 100;
	/** 1-based positions of the substitutions on chr1 and chr2. */
	public static final int[][] SUBSTITUTIONS = { { 500, 1200, 3300 }, { 700, 1500 } };
	/** The deletion on chr1: its first deleted base (1-based) and its length. */
	public final int deletionStart;
	public static final int DELETION_LENGTH = 5;

	public final File dir, fasta, single, pair1, pair2, bam, vcf, bed;
	public final String[] reference = new String[2];
	private final String[] sample = new String[2];

	public TestData(File dir) throws IOException {
		this.dir = dir;
		// The fixed seed makes the references, and therefore deletionStart, the same on every run.
		Random random = new Random(20240607);
		for (int c = 0; c < 2; c++) {
			StringBuilder seq = new StringBuilder();
			for (int i = 0; i < LENGTHS[c]; i++)
				seq.append("ACGT".charAt(random.nextInt(4)));
			reference[c] = seq.toString();
		}
		// The deletion is placed where it can't shift left or right, so every caller names it alike.
		String r = reference[0];
		int start = 2602;
		// The first test compares the base before the deletion with its last deleted base; if they
		// are equal, the deletion could move one place left. The second compares its first deleted
		// base with the base after it, for a move right. If the bases at 1-based 2601 and 2606
		// match, start becomes 2603 and both tests run again.
		while (r.charAt(start - 2) == r.charAt(start + DELETION_LENGTH - 2) || r.charAt(start - 1) == r.charAt(start + DELETION_LENGTH - 1))
			start++;
		deletionStart = start;
		for (int c = 0; c < 2; c++) {
			char[] bases = reference[c].toCharArray();
			for (int pos : SUBSTITUTIONS[c])
				bases[pos - 1] = alternative(bases[pos - 1]);
			String s = new String(bases);
			if (c == 0)
				s = s.substring(0, deletionStart - 1) + s.substring(deletionStart - 1 + DELETION_LENGTH);
			sample[c] = s;
		}
		fasta = write("ref.fasta", fastaText());
		single = new File(dir, "single.fastq");
		pair1 = new File(dir, "pair_1.fastq");
		pair2 = new File(dir, "pair_2.fastq.gz");
		writeReads();
		vcf = write("variants.vcf", vcfText());
		// BED coordinates are 0-based and half open; the regions enclose the chr1 substitutions at
		// 500 and 1200, the area where the deletion search begins, and both chr2 substitutions.
		bed = write("regions.bed", "chr1\t400\t1300\tfirst\nchr1\t2500\t2700\tdeletion\nchr2\t600\t1600\tsecond\n");
		bam = new File(dir, "single.bam");
		writeBam();
	}

	public static char alternative(char base) {
		// Moves two places along ACGT, swapping A with G and C with T, so the result always
		// differs from an ACGT base.
		return "ACGT".charAt(("ACGT".indexOf(base) + 2) % 4);
	}

	/** 1-based reference position of a 0-based sample position. */
	private int toReference(int contig, int samplePos) {
		// Offsets whose 1-based position reaches deletionStart lie after the cut: with
		// deletionStart 2602, offset 2601 maps to 2607, the first base after the deleted ones.
		return samplePos + 1 + (contig == 0 && samplePos + 1 >= deletionStart ? DELETION_LENGTH : 0);
	}

	private String fastaText() {
		StringBuilder text = new StringBuilder();
		for (int c = 0; c < 2; c++) {
			text.append('>').append(CONTIGS[c]).append('\n');
			// Each FASTA line holds 60 bases, and the last line holds the remainder.
			for (int i = 0; i < reference[c].length(); i += 60)
				text.append(reference[c], i, Math.min(i + 60, reference[c].length())).append('\n');
		}
		return text.toString();
	}

	private String vcfText() {
		StringBuilder text = new StringBuilder("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
		for (int c = 0; c < 2; c++) {
			for (int pos : SUBSTITUTIONS[c]) {
				// The deletion record is placed just before the first chr1 substitution past it,
				// 3300, so the VCF stays sorted by position.
				if (c == 0 && pos > deletionStart)
					appendDeletion(text);
				char ref = reference[c].charAt(pos - 1);
				text.append(CONTIGS[c]).append('\t').append(pos).append("\t.\t").append(ref).append('\t').append(alternative(ref)).append("\t50\tPASS\t.\n");
			}
		}
		return text.toString();
	}

	private void appendDeletion(StringBuilder text) {
		int pos = deletionStart - 1;
		// The deletion is anchored on the base before it: for deletionStart 2602 the record has
		// POS 2601, a six-base REF covering 2601 to 2606, and that anchor base alone as ALT.
		text.append("chr1\t").append(pos).append("\t.\t").append(reference[0], pos - 1, pos + DELETION_LENGTH).append('\t').append(reference[0].charAt(pos - 1)).append("\t50\tPASS\t.\n");
	}

	private void writeReads() throws IOException {
		// Closing the writers through try-with-resources also finishes the gzip stream; without
		// the gzip trailer, pair_2.fastq.gz would be incomplete.
		try (PrintWriter one = new PrintWriter(single, "UTF-8");
				PrintWriter first = new PrintWriter(pair1, "UTF-8");
				Writer second = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(pair2)), StandardCharsets.UTF_8)) {
			for (int c = 0; c < 2; c++) {
				String s = sample[c];
				// Single reads start every 5 sample bases: chr1 gives 780 reads (offsets 0 to
				// 3895) and chr2 gives 481, 1261 in all.
				for (int i = 0; i + READ_LENGTH <= s.length(); i += 5)
					fastq(one, CONTIGS[c] + "_" + toReference(c, i) + "_" + i, read(c, i));
				// Pairs come from 300-base fragments every 10 bases: the first mate is the first
				// 100 bases, the second mate is the last 100 reverse complemented, and the name
				// carries both mates' reference starts.
				for (int i = 0; i + 300 <= s.length(); i += 10) {
					String name = CONTIGS[c] + "_" + toReference(c, i) + "_" + toReference(c, i + 200) + "_" + i;
					fastq(first, name + "/1", read(c, i));
					fastq(second, name + "/2", Utils.reverseComplement(s.substring(i + 200, i + 300)));
				}
			}
		}
	}

	private String read(int contig, int start) {
		return sample[contig].substring(start, start + READ_LENGTH);
	}

	private static void fastq(Appendable out, String name, String bases) throws IOException {
		// Each base gets the quality character I.
		out.append('@').append(name).append('\n').append(bases).append("\n+\n").append("I".repeat(bases.length())).append('\n');
	}

	private void writeBam() {
		SAMFileHeader header = new SAMFileHeader();
		for (int c = 0; c < 2; c++)
			header.addSequence(new SAMSequenceRecord(CONTIGS[c], LENGTHS[c]));
		// Records are collected in contig and offset order; the writer is told they are not
		// presorted, so it sorts them itself.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		List<SAMRecord> records = new ArrayList<>();
		for (int c = 0; c < 2; c++) {
			for (int i = 0; i + READ_LENGTH <= sample[c].length(); i += 5) {
				SAMRecord record = new SAMRecord(header);
				record.setReadName(CONTIGS[c] + "_" + toReference(c, i) + "_" + i);
				record.setReferenceIndex(c);
				record.setAlignmentStart(toReference(c, i));
				// A read that runs over the deletion's sample position gets it in its CIGAR.
				int before = deletionStart - 1 - i;
				// before counts the read bases ahead of the deletion: a read at offset 2550 with
				// deletionStart 2602 has 51, giving 51M5D49M. Reads that start at or after the cut
				// are plain 100M at their shifted start.
				String cigar = c == 0 && before > 0 && before < READ_LENGTH ? before + "M" + DELETION_LENGTH + "D" + (READ_LENGTH - before) + "M" : READ_LENGTH + "M";
				record.setCigar(TextCigarCodec.decode(cigar));
				record.setReadString(read(c, i));
				record.setBaseQualityString("I".repeat(READ_LENGTH));
				record.setMappingQuality(60);
				records.add(record);
			}
		}
		// setCreateIndex writes an index next to the BAM, which relies on the coordinate order
		// declared in the header.
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
		records.forEach(writer::addAlignment);
		writer.close();
	}

	private File write(String name, String text) throws IOException {
		File file = new File(dir, name);
		// Files.writeString writes UTF-8 and replaces any existing file.
		Files.writeString(file.toPath(), text);
		return file;
	}
}
