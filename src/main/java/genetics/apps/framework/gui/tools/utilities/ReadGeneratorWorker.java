/*
 * Background job that simulates sequencing reads from one chromosome or gene of a FASTA file and
 * attaches the result to a patient as raw data. runJob calls generateReads, which loads the whole
 * sequence into two copies, named forward and reverse. If a VCF path is given, it plants random
 * variants into those copies and writes them out. It then samples reads until the requested count
 * is written. Each read is copied from a random copy at a random position and is rejected if it
 * holds anything but A, C, G or T or misses every region of interest. It then gets random
 * substitutions and indels, may be reverse-complemented, and is written with random qualities. In
 * paired mode a mate is drawn further along.
 */
package genetics.apps.framework.gui.tools.utilities;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.data.variants.writer.VariantsWriterFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.generator.GeneratorTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ReadGeneratorWorker extends AbstractJob {
	/**
	 * Prefix of every generated FASTQ header.
	 */
	public static final String SIMULATED_READ_NAME = "GNGS";
	/**
	 * Gap in bases between the end of a read and the start of its mate.
	 */
	public static final int PAIR_DISTANCE = 500;
	private final Patient patient;

	private final File fasta, outputFastq, outputFastqPair, vcfOutput;
	private final Random random = new Random();
	private final int maxReads, length;
	private final double errorRate, indelRate;
	/**
	 * Fraction of the target length turned into planted variants, e.g. 1% of 100000 bases gives
	 * 1000.
	 */
	private final double refErrorRate = 0.01;

	private final Chromosome chromosome;
	private final String geneName;
	private final RegionsOfInterest roi;

	public ReadGeneratorWorker(Patient patient, File fasta, Chromosome chromosome, String gene, File outputFastq,
			File outputFastqPair, File vcfOutput, int reads, int length, double errorRate, double indelRate,
			RegionsOfInterest roi) {
		this.patient = patient;
		this.fasta = fasta;
		this.outputFastq = outputFastq;
		this.outputFastqPair = outputFastqPair;
		this.vcfOutput = vcfOutput;
		this.maxReads = reads;
		this.length = length;
		this.errorRate = errorRate;
		this.indelRate = indelRate;
		this.chromosome = chromosome;
		this.geneName = gene;
		this.roi = roi;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		// The job needs nothing from the configuration, so it is always offered.
		return true;
	}

	@Override
	public void runJob() {
		// IOExceptions from opening the FASTA and from writing reads or variants reach this
		// catch.
		setProgress(0);

		int reads = 0;
		try {
			reads = generateReads();
		} catch (IOException e) {
			Utils.logException(e);
			failed("Could not find file");
			return;
		}

		// The new raw-data entry points to the written FASTQ files and stores the count that
		// generateReads returned.
		PatientRawData read = new PatientRawData("Generated");
		read.setReads(reads);
		read.setRawSourceFile(outputFastq.getAbsolutePath());

		if (outputFastqPair != null)
			read.setRawSourceFilePair(outputFastqPair.getAbsolutePath());

		// Minimum, maximum and medium lengths all take the requested length.
		read.setMediumReadLength(length);
		read.setMaxReadLength(length);
		read.setMinReadLength(length);

		patient.addRead(read);

		finished();
	}

	/**
	 * 
	 * @return reads amount
	 * @throws IOException
	 */
	private int generateReads() throws IOException {
		FastaSequential fastaFile = new FastaSequential(fasta, chromosome.getName(), geneName);

		int total = 0;

		List<RegionOfInterest<? extends Region>> rois = null;
		if (roi != null)
			rois = roi.getRegionsOnChromosome(chromosome);

		try {
			FastqWriter writer = new FastqWriter(outputFastq);
			FastqWriter writerPair = null;

			if (outputFastqPair != null)
				writerPair = new FastqWriter(outputFastqPair);

			// The whole sequence is read into memory and the file closed. Reverse starts as an
			// exact copy, so the two differ only where mutateReference changes one of them.
			final byte[] forward = fastaFile.getNextBasesArray(fastaFile.getLength());
			fastaFile.close();
			byte[] reverse = Arrays.copyOf(forward, forward.length);

			// Without a VCF path no variants are planted, and both copies stay equal to the
			// reference.
			if (vcfOutput != null) {
				VariantsWriter writerVariants = VariantsWriterFactory.createWriter(vcfOutput, chromosome.getSpecies(),
						chromosome.getVersion(), "Generated " + maxReads + " of length " + length, new String[] { "Sample" });
				mutateReference(chromosome.getName(), forward, reverse, writerVariants, rois);
				writerVariants.close();
			}

			// Only written reads count towards maxReads; draws that give no usable read are
			// repeated inside the do loop.
			while (total < maxReads) {
				FastqRecord record = null;
				FastqRecord pair = null;
				boolean found = false;

				do {
					byte[] reference = Math.random() > 0.5 ? forward : reverse;
					// The bound keeps position + length inside the array; e.g. a 10000-base
					// reference with 150-base reads draws from 0 to 9848. A reference no longer
					// than length + 1 makes nextInt throw IllegalArgumentException.
					int position = random.nextInt(reference.length - length - 1);

					// With ROIs, only windows that overlap a region qualify; without them, every
					// window does.
					if (isPositionInRoi(rois, position, position + length)) {
						record = createRandomRecord(total,
								chromosome.getName(), reference, length, position);

						if (record != null && writerPair != null
								&& position + PAIR_DISTANCE + record.getRead().length() + length <= reference.length) {
							reference = Math.random() > 0.5 ? forward : reverse;
							// The mate starts past the first read plus the gap, e.g. 1000 + 500 +
							// 150 = 1650. A pair whose mate would pass the reference's end is
							// drawn again.
							pair = createRandomRecord(
									total, chromosome.getName(), reference, length, position + PAIR_DISTANCE + record.getRead().
											length());
						}

						// In paired mode a draw counts only when both reads were made, while
						// single-end output needs just the first read. Otherwise a new copy and
						// position are drawn.
						if (pair != null || (writerPair == null && record != null))
							found = true;
					}

				} while (!found);

				if (record != null) {
					writer.write(record);
					total++;

					if (pair != null && writerPair != null)
						writerPair.write(pair);
				}
			}

			writer.close();

			if (writerPair != null)
				writerPair.close();
		} catch (IOException e) {
			// Rethrown so that runJob reports the job as failed.
			e.printStackTrace();
			throw e;
		}

		return total;
	}

	/**
	 * Returns true when no ROI list is given, and otherwise whether any region overlaps start to
	 * end. mutateReference passes the same value twice to test a single base.
	 */
	private boolean isPositionInRoi(List<RegionOfInterest<? extends Region>> rois, int start, int end) {
		if (rois != null) {
			boolean onRoi = false;
			for (RegionOfInterest<? extends Region> region : rois) {
				if (region.isOverlappingSubregion(start, end)) {
					onRoi = true;
					break;
				}
			}

			return onRoi;
		}
		return true;
	}

	/**
	 * Plants distinct single-base variants into the two copies, then writes them in position
	 * order. The target count is 1% of the whole sequence, or of the summed ROI subregion lengths
	 * when ROIs are set.
	 */
	private void mutateReference(String chromosome, byte[] forward, byte[] reverse, VariantsWriter writerVariants,
			List<RegionOfInterest<? extends Region>> rois) throws IOException {
		int refLength = forward.length;

		if (rois != null) {
			refLength = 0;
			for (RegionOfInterest<? extends Region> roi : rois)
				refLength += roi.getSubRegionsLength();
		}

		// e.g. ROIs summing 5000 bases give 50 variants, all placed inside the regions by the
		// check below.
		int mutations = (int) (refLength * refErrorRate);
		List<VariantGensearch> variants = new ArrayList<>();
		Set<Integer> positions = new HashSet<>();

		while (variants.size() < mutations) {
			final int position = random.nextInt(forward.length);

			if (!positions.contains(position) && isPositionInRoi(rois, position, position)) {
				final byte base = GeneratorTools.getRandomBase();

				// A drawn base equal to the current one, or a position holding N, is skipped, so
				// each variant changes a known base.
				if (base != forward[position] && forward[position] != 'N') {
					VariantGensearch variant = new VariantGensearch(position);
					variant.setReality("" + (char) base);
					variant.setReference("" + (char) forward[position]);

					// About 30% of variants go into both copies with frequency 1. The rest go into
					// one copy with frequency 0.5: forward for about 30% of those and reverse
					// otherwise.
					if (Math.random() < 0.3) {
						forward[position] = base;
						reverse[position] = base;
						variant.setFrequency(1);
					} else {
						variant.setFrequency(0.5);
						if (Math.random() < 0.3)
							forward[position] = base;
						else
							reverse[position] = base;
					}

					positions.add(position);
					variants.add(variant);
				}
			}
		}

		// Sorting puts variants in position order for writing. The subtraction cannot overflow,
		// since both positions are non-negative array indices.
		Collections.sort(variants, new Comparator<VariantGensearch>() {
			@Override
			public int compare(VariantGensearch o1, VariantGensearch o2) {
				return o1.getPosition() - o2.getPosition();
			}
		});

		for (VariantGensearch variant : variants)
			writerVariants.write(chromosome, variant);
	}

	/**
	 * Any other byte, including N or lower-case letters, rejects the read.
	 */
	private static boolean isReadValid(byte[] readRaw) {
		for (byte c : readRaw) {
			if (c != 'A' &&
					c != 'C' &&
					c != 'G' &&
					c != 'T')
				return false;
		}
		return true;
	}

	private FastqRecord createRandomRecord(int id, String refName, byte[] reference, int length, int position) {
		// Working on a copy keeps the read's errors out of the shared reference arrays.
		byte[] readRaw = Arrays.copyOfRange(reference, position, position + length);

		if (!isReadValid(readRaw))
			return null;

		FastqRecord record = new FastqRecord();

		int snps = 0;
		int deletions = 0;
		int insertions = 0;
		// e.g. errorRate 0.04 on 150 bases gives a cap of 6.
		int maxErrors = (int) (errorRate * readRaw.length);

		// readRaw.length is re-read each step, because indels change the array's length.
		for (int i = 0; i < readRaw.length && (snps + deletions + insertions) <= maxErrors; i++) {
			if (Math.random() <= errorRate) {
				// Of the errors, a share of indelRate becomes a 1- or 2-base deletion or random
				// insertion at i, and the rest become substitutions.
				if (Math.random() <= indelRate) {
					int indelLength = random.nextInt(2) + 1;

					if (random.nextBoolean()) {
						readRaw = Utils.deleteSection(readRaw, i, i + indelLength);
						deletions += indelLength;
					} else {
						byte[] ins = GeneratorTools.getRandomDNA(indelLength);
						readRaw = Utils.insertSection(readRaw, i, ins);
						insertions += indelLength;
					}
				} else {
					byte base = GeneratorTools.getRandomBase();

					// A drawn base equal to the current one counts as no error.
					if (readRaw[i] != base) {
						snps++;
						readRaw[i] = base;
					}
				}
			}
		}
		// Only substitutions appear in the header; indels are counted but not recorded. E.g.
		// GNGS_name:1000_SNPs:3_ID:42.
		record.setHeader(SIMULATED_READ_NAME + "_" + refName + ":" + position + "_SNPs:" + snps + "_ID:" + id);

		// Half of the reads are reverse-complemented after the header is built, so the header
		// position always refers to the start on the stored copy.
		if (random.nextBoolean())
			readRaw = Utils.reverseComplement(readRaw);

		record.setRead(new String(readRaw));
		// Quality length follows the final read, including any indel changes.
		record.setQuality(GeneratorTools.getRandomQuality(readRaw.length));

		return record;
	}

	@Override
	public String getName() {
		return "Reads generator";
	}

	@Override
	public String getContextName() {
		return "";
	}

}
