/*
 * Runs as a job over one FASTQ file, or a pair read in step, and routes each read to an output.
 * For each record it guesses the quality encoding once and converts qualities to Sanger, then
 * looks for the first tag pair that sits at the ends of the read or fragment, falling back to the
 * header barcode. Tags and fixed trims are then cut, and the read goes to that tag's output if it
 * passes the filters. All output files are opened at the start under unique names; on an I/O error
 * or a stop they are closed and deleted and the job fails. Per-output counts and the discarded
 * count are kept in fields that the Preprocessor methods report, and checkRecord applies the same
 * tag and trim rules to a single read without any files.
 */
package genetics.apps.framework.data.external.preprocess;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.tasks.Preprocessor;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Trims and filters a FASTQ file or pair and splits the reads by tags (barcodes or primers).
 * 
 * A read (or the fragment of a pair: the start of the first read and the reverse complement of
 * the second) belongs to a tag when its start carries the start tag and its end the end tag, or
 * the other way round; each tag may also appear reverse complemented. Found tags are removed,
 * with forced removal also the unmatched ones. Reads matching no tag in the sequence are assigned
 * by the barcode of an Illumina header. Then the fixed trims are applied and the read is checked
 * for length and average quality. Qualities of old Illumina/Solexa files are converted to Sanger
 * first. There is one output per tag, or a single one without tags.
 */
public class PreprocessFastq extends AbstractJob implements Preprocessor {

	/**
	 * Casava 1.8 header, e.g. "EAS139:136:FC706VJ:2:2104:15343:197393 1:Y:18:ATCACG".
	 */
	private static final Pattern ILLUMINA_18_HEADER = Pattern.compile("\\S+:\\d+:\\S+:\\d+:\\d+:\\d+:\\d+\\s+[12]:[YN]:\\d+:.*");
	/**
	 * Older Illumina header, e.g. "HWUSI-EAS100R:6:73:941:1973#0/1".
	 */
	private static final Pattern ILLUMINA_OLD_HEADER = Pattern.compile("\\S+:\\d+:\\d+:\\d+:\\d+#\\S*(\\s.*)?");
	/**
	 * Captures the barcode at the end of a Casava 1.8 header; for example, "1:Y:18:ATCACG" gives
	 * "ATCACG".
	 */
	private static final Pattern ILLUMINA_18_TAG = Pattern.compile("\\s[12]:[YN]:\\d+:([ACGTN]+)\\s*$");
	/**
	 * Captures the bases after '#'; the numeric "#0/1" of the example above has none, so no
	 * barcode is found there.
	 */
	private static final Pattern ILLUMINA_OLD_TAG = Pattern.compile("#([ACGTN]+)(/[12])?(\\s.*)?$");

	/**
	 * Removes no bases at either end.
	 */
	private static final int[] NO_TRIM = new int[] {0, 0};

	private final String outFolder;
	private final String src;
	private final String srcPair;
	private final String[] tagsStart;
	private final String[] tagsEnd;
	private final int tagErrors;
	private final int leftTrim;
	private final int rightTrim;
	private final int minLen;
	private final int maxLen;
	private final int minQual;
	private final int maxLengthTrim;
	private final boolean bothTagsNeeded;
	private final boolean forceTagRemoval;

	/**
	 * Output file names, "" until runJob opens them; resultPairs stays "" for single-end data.
	 */
	private final String[] results;
	private final String[] resultPairs;
	private final int[] sequences;
	private int discarded = 0;

	/**
	 * @param outFolder folder for the output files, empty for the folder of the source
	 * @param src FASTQ file (.gz allowed)
	 * @param srcPair pair FASTQ file, null or empty for single-end data
	 * @param tagsStart start tag of each output, null or empty for no tag splitting
	 * @param tagsEnd end tag of each output (parallel to tagsStart)
	 * @param tagErrors mismatches allowed per tag
	 * @param leftTrim bases removed at the 5' end after tag removal
	 * @param rightTrim bases removed at the 3' end after tag removal
	 * @param minLen minimum read length after trimming
	 * @param maxLen maximum read length after trimming
	 * @param minQual minimum average phred quality after trimming
	 * @param maxLengthTrim reads longer than this are cut to this length
	 * @param bothTagsNeeded both tags of a pair of tags must be found
	 * @param forceTagRemoval removes the tag length even at an end where the tag was not found
	 */
	public PreprocessFastq(String outFolder, String src, String srcPair, String[] tagsStart, String[] tagsEnd,
			int tagErrors, int leftTrim, int rightTrim, int minLen, int maxLen, int minQual, int maxLengthTrim,
			boolean bothTagsNeeded, boolean forceTagRemoval) {
		this.outFolder = outFolder;
		this.src = src;
		this.srcPair = srcPair;
		this.tagsStart = tagsStart;
		this.tagsEnd = tagsEnd;
		this.tagErrors = tagErrors;
		this.leftTrim = leftTrim;
		this.rightTrim = rightTrim;
		this.minLen = minLen;
		this.maxLen = maxLen;
		this.minQual = minQual;
		this.maxLengthTrim = maxLengthTrim;
		this.bothTagsNeeded = bothTagsNeeded;
		this.forceTagRemoval = forceTagRemoval;

		// Without tags there is still one output, index 0.
		int outputs = Math.max(1, getTagCount());
		results = new String[outputs];
		resultPairs = new String[outputs];
		Arrays.fill(results, "");
		Arrays.fill(resultPairs, "");
		sequences = new int[outputs];
	}

	/**
	 * Preprocessor without input files, no quality filter and no length cut; for checkRecord.
	 */
	public PreprocessFastq(String outFolder, String[] tagsStart, String[] tagsEnd, int tagErrors, int leftTrim,
			int rightTrim, int minLen, int maxLen, boolean bothTagsNeeded, boolean forceTagRemoval) {
		// With minQual 0 and maxLengthTrim Integer.MAX_VALUE, only the tags, the fixed trims and
		// the length limits decide.
		this(outFolder, null, null, tagsStart, tagsEnd, tagErrors, leftTrim, rightTrim, minLen, maxLen, 0,
				Integer.MAX_VALUE, bothTagsNeeded, forceTagRemoval);
	}

	/* #############################################
	 * 
	 * Tag matching
	 * 
	 * #############################################
	 */

	/**
	 * Mismatches between the tag and the start of the read. Counting stops at maxErrors + 1; a read
	 * shorter than the tag gives Integer.MAX_VALUE.
	 */
	public static int differenceStart(String tag, String read, int maxErrors) {
		return difference(tag, read, 0, maxErrors);
	}

	/**
	 * Mismatches between the tag and the end of the read, as differenceStart.
	 */
	public static int differenceEnd(String tag, String read, int maxErrors) {
		// A read shorter than the tag gives a negative offset, but difference returns
		// Integer.MAX_VALUE before using it.
		return difference(tag, read, read.length() - tag.length(), maxErrors);
	}

	private static int difference(String tag, String read, int offset, int maxErrors) {
		if (read.length() < tag.length()) {
			return Integer.MAX_VALUE;
		}
		// For example, tag "ACGT" against "ACTTGG" with maxErrors 0 stops after the mismatch at
		// index 2 and returns 1.
		int differences = 0;
		for (int i = 0; i < tag.length() && differences <= maxErrors; i++) {
			if (tag.charAt(i) != read.charAt(offset + i)) {
				differences++;
			}
		}
		return differences;
	}

	private int getTagCount() {
		return tagsStart == null ? 0 : tagsStart.length;
	}

	private static String getTag(String[] tags, int index) {
		if (tags == null || index >= tags.length || tags[index] == null) {
			return "";
		}
		return tags[index];
	}

	private boolean isStartTag(String tag, String head) {
		// An empty tag never matches; any other tag may appear as given or reverse-complemented,
		// each within tagErrors mismatches.
		return !tag.isEmpty() && (differenceStart(tag, head, tagErrors) <= tagErrors
				|| differenceStart(Utils.reverseComplement(tag), head, tagErrors) <= tagErrors);
	}

	private boolean isEndTag(String tag, String tail) {
		return !tag.isEmpty() && (differenceEnd(tag, tail, tagErrors) <= tagErrors
				|| differenceEnd(Utils.reverseComplement(tag), tail, tagErrors) <= tagErrors);
	}

	/**
	 * Checks one orientation: first at the start of head, last at the end of tail.
	 * 
	 * @return bases to remove at the start and at the end, or null if the tags do not fit
	 */
	private int[] matchOrientation(String first, String last, String head, String tail) {
		boolean firstFound = isStartTag(first, head);
		boolean lastFound = isEndTag(last, tail);
		boolean accepted;
		if (bothTagsNeeded) {
			// An empty tag counts as found here, so with both tags empty every read is accepted
			// with nothing removed; without bothTagsNeeded, empty tags can never match.
			accepted = (first.isEmpty() || firstFound) && (last.isEmpty() || lastFound);
		} else {
			accepted = firstFound || lastFound;
		}
		if (!accepted) {
			return null;
		}
		// For example, without bothTagsNeeded, start "ACGT" found and end "TTAA" not found give
		// {4, 0}, or {4, 4} with forced removal.
		return new int[] {firstFound || forceTagRemoval ? first.length() : 0,
				lastFound || forceTagRemoval ? last.length() : 0};
	}

	/**
	 * Tag match of a read (head = tail = read) or of a pair (head = first read, tail = reverse
	 * complement of the second), in both orientations.
	 */
	private int[] matchTag(int tag, String head, String tail) {
		String start = getTag(tagsStart, tag);
		String end = getTag(tagsEnd, tag);
		int[] trim = matchOrientation(start, end, head, tail);
		if (trim == null) {
			// A second try with the tags swapped, for a fragment read from the other end.
			trim = matchOrientation(end, start, head, tail);
		}
		return trim;
	}

	/**
	 * Removes the tags of the given tag index, trims and filters one read.
	 * 
	 * @param tag index of the tag pair
	 * @return null if the read does not carry the tag, else the trimmed record, invalid if it is
	 *         filtered out
	 */
	public FastqRecord checkRecord(int tag, String read, String quality) {
		// A single read serves as both head and tail, so the end tag is sought at the end of the
		// same read.
		int[] trim = getTagCount() > 0 ? matchTag(tag, read, read) : NO_TRIM;
		if (trim == null) {
			return null;
		}
		return trim(read, quality, trim[0], trim[1]);
	}

	/**
	 * Cuts start and end bases plus the fixed trims and the length cut, then applies the filters.
	 */
	private FastqRecord trim(String read, String quality, int start, int end) {
		FastqRecord record = new FastqRecord();
		// Read and quality of different lengths cannot be cut in step, so the record is returned
		// untrimmed and invalid.
		if (read.length() != quality.length()) {
			record.setRead(read);
			record.setQuality(quality);
			record.setValid(false);
			return record;
		}
		start = Math.min(read.length(), start + leftTrim);
		// Keeping stop at least equal to start turns overlapping trims into an empty read, which
		// the length check then rejects.
		int stop = Math.max(start, read.length() - end - rightTrim);
		if (stop - start > maxLengthTrim) {
			// For example, length 100, start tag 4, no end tag, leftTrim 2, rightTrim 5 and
			// maxLengthTrim 50 give start 6 and stop 95, then a cut to 56, leaving 50 bases.
			stop = start + maxLengthTrim;
		}
		String trimmedRead = read.substring(start, stop);
		String trimmedQuality = quality.substring(start, stop);
		record.setRead(trimmedRead);
		record.setQuality(trimmedQuality);

		int length = trimmedRead.length();
		// A read must also be non-empty, even when minLen is 0.
		record.setValid(length > 0 && length >= minLen && length <= maxLen
				&& getAverageQuality(trimmedQuality) >= minQual);
		return record;
	}

	private static double getAverageQuality(String quality) {
		if (quality.isEmpty()) {
			return 0;
		}
		long sum = 0;
		for (int i = 0; i < quality.length(); i++) {
			// Characters are phred+33, so 'I' counts 40 and '!' counts 0.
			sum += quality.charAt(i) - 33;
		}
		return (double) sum / quality.length();
	}

	/* #############################################
	 * 
	 * Quality encoding
	 * 
	 * #############################################
	 */

	/**
	 * Guesses the FASTQ type (FastqRecord.SANGER ... ILLUMINA_18) from a header and its quality
	 * string. Qualities below ';' exist only with Sanger encoding. Otherwise a Casava 1.8 header
	 * means Illumina 1.8, and an older Illumina header means Illumina 1.0 (lowest quality below
	 * '@'), 1.3 (below 'B') or 1.5. Any other header is taken as Sanger.
	 */
	public static int getSequenceType(String header, String quality) {
		// An empty quality leaves min at Integer.MAX_VALUE, so only the header decides, and an old
		// Illumina header then gives ILLUMINA_15.
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < quality.length(); i++) {
			min = Math.min(min, quality.charAt(i));
		}
		if (min < ';') {
			return FastqRecord.SANGER;
		}
		if (ILLUMINA_18_HEADER.matcher(header).matches()) {
			return FastqRecord.ILLUMINA_18;
		}
		if (ILLUMINA_OLD_HEADER.matcher(header).matches()) {
			if (min < '@') {
				return FastqRecord.ILLUMINA_10;
			} else if (min < 'B') {
				return FastqRecord.ILLUMINA_13;
			}
			return FastqRecord.ILLUMINA_15;
		}
		return FastqRecord.SANGER;
	}

	/**
	 * Converts a phred+64 quality string (types SOLEXA to ILLUMINA_15) to phred+33; values below 0
	 * become 0. Other types are returned unchanged.
	 */
	public static String convertToSangerQuality(String quality, int type) {
		if (type < FastqRecord.SOLEXA || type > FastqRecord.ILLUMINA_15) {
			return quality;
		}
		char[] converted = new char[quality.length()];
		for (int i = 0; i < converted.length; i++) {
			// Subtracting 31 moves phred+64 to phred+33; for example, 'h' (104) becomes 'I' (73),
			// and characters below '@' would fall under '!', so they are clamped to it.
			converted[i] = (char) Math.max('!', quality.charAt(i) - 31);
		}
		return new String(converted);
	}

	/**
	 * Barcode written in an Illumina header of the given type, or null if there is none.
	 */
	public static String getHeaderTag(String header, int type) {
		Matcher matcher;
		if (type == FastqRecord.ILLUMINA_18) {
			matcher = ILLUMINA_18_TAG.matcher(header);
		} else if (type >= FastqRecord.SOLEXA && type <= FastqRecord.ILLUMINA_15) {
			matcher = ILLUMINA_OLD_TAG.matcher(header);
		} else {
			return null;
		}
		// find is used because the patterns are anchored only at the end; the first group holds
		// the barcode.
		return matcher.find() ? matcher.group(1) : null;
	}

	/* #############################################
	 * 
	 * Job
	 * 
	 * #############################################
	 */

	/**
	 * Output name in the output folder (or beside the source) from the source name without its
	 * extensions, e.g. "reads.fastq.gz" gives "reads.tag1.fastq".
	 */
	private String createOutputName(String source, String suffix) throws IOException {
		File file = new File(source);
		String folder = outFolder == null || outFolder.isEmpty() ? file.getAbsoluteFile().getParent() : outFolder;
		// Creates the folder if it is missing.
		new File(folder).mkdirs();
		String name = file.getName();
		if (name.toLowerCase().endsWith(".gz")) {
			name = name.substring(0, name.length() - 3);
		}
		// A leading dot is not taken as an extension, so ".reads" keeps its name.
		if (name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return FileTools.findUniqueFile(folder + File.separatorChar + name + suffix, ".fastq");
	}

	private void deleteResults() {
		for (int i = 0; i < results.length; i++) {
			if (!results[i].isEmpty()) {
				// Outputs that were never opened still have an empty name and are skipped.
				new File(results[i]).delete();
			}
			if (!resultPairs[i].isEmpty()) {
				new File(resultPairs[i]).delete();
			}
		}
	}

	@Override
	public void runJob() {
		FastqWriter[] writers = new FastqWriter[results.length];
		FastqWriter[] pairWriters = new FastqWriter[results.length];
		FastqReader reader = null;
		FastqReader readerPair = null;
		try {
			reader = new FastqReader(src);
			if (isPairedEnd()) {
				readerPair = new FastqReader(srcPair);
			}
			for (int i = 0; i < results.length; i++) {
				// For example, three tags give ".tag1", ".tag2" and ".tag3", and no tags give the
				// single ".filtered".
				String suffix = getTagCount() > 0 ? ".tag" + (i + 1) : ".filtered";
				// Each writer is opened right away, so the next unique name differs from it.
				results[i] = createOutputName(src, suffix);
				writers[i] = new FastqWriter(results[i]);
				if (readerPair != null) {
					resultPairs[i] = createOutputName(srcPair, suffix);
					pairWriters[i] = new FastqWriter(resultPairs[i]);
				}
			}

			int type = -1;
			int count = 0;
			// stop is checked once per record, so a stop ends the job at the next record, and its
			// outputs are deleted below.
			while (!stop && reader.hasNext()) {
				startProcessStep();
				FastqRecord first = reader.next();
				FastqRecord second = null;
				if (readerPair != null) {
					if (!readerPair.hasNext()) {
						appendLog("Pair file has less sequences than the first file");
						// Ends the step opened above before leaving the loop, so every
						// startProcessStep has its endProcessStep.
						endProcessStep();
						break;
					}
					second = readerPair.next();
				}
				// The encoding is guessed from the first record.
				if (type == -1) {
					type = getSequenceType(first.getHeader(), first.getQuality());
					appendLog("Quality encoding type " + type);
				}
				process(first, second, type, writers, pairWriters);

				if (++count % 1000 == 0) {
					// Progress is updated every 1000 records, from the position in the first file.
					setProgress((int) (100 * reader.getAdvancement()));
				}
				endProcessStep();
			}
			appendLog(count + " sequences processed, " + discarded + " discarded");
		} catch (IOException e) {
			Utils.logException(e);
			// Partial outputs are closed before being deleted, and failed is reported in place of
			// finished.
			closeAll(reader, readerPair, writers, pairWriters);
			deleteResults();
			failed(e.getMessage());
			return;
		}
		closeAll(reader, readerPair, writers, pairWriters);
		if (stop) {
			deleteResults();
			failed("Preprocessing stopped");
			return;
		}
		// Reached only when the whole input, or the shorter file of a pair, was read without a
		// stop.
		valid = true;
		finished();
	}

	/**
	 * Assigns a read or pair to a tag and writes it there, or counts it as discarded.
	 */
	private void process(FastqRecord first, FastqRecord second, int type, FastqWriter[] writers,
			FastqWriter[] pairWriters) throws IOException {
		String read = first.getRead();
		// Conversion comes before trimming, so the quality filter always sees phred+33.
		String quality = convertToSangerQuality(first.getQuality(), type);
		String readPair = second != null ? second.getRead() : null;
		String qualityPair = second != null ? convertToSangerQuality(second.getQuality(), type) : null;
		// For a pair, the end of the fragment is the reverse complement of the second read, so end
		// tags are sought there.
		String tail = second != null ? Utils.reverseComplement(readPair) : read;

		int target = -1;
		int[] trim = null;
		// The first tag index that matches wins; target follows i, so it ends as that index.
		for (int i = 0; i < results.length && trim == null; i++) {
			trim = getTagCount() > 0 ? matchTag(i, read, tail) : NO_TRIM;
			target = i;
		}
		if (trim == null) {
			// Used only when no tag matched in the sequence; a header barcode puts no bases in the
			// read, so nothing is trimmed for tags.
			target = getHeaderTagIndex(first.getHeader(), type);
			trim = NO_TRIM;
		}

		FastqRecord outFirst = null;
		FastqRecord outSecond = null;
		// target -1 means that neither a tag nor a header barcode matched, and the read or pair is
		// discarded.
		if (target >= 0) {
			// For a pair the end of the fragment is the start of the second read.
			outFirst = trim(read, quality, trim[0], second != null ? 0 : trim[1]);
			if (second != null) {
				// trim[1] was measured on the reverse complement of the second read, so it is cut
				// from the start of that read.
				outSecond = trim(readPair, qualityPair, trim[1], 0);
			}
		}
		// A pair is written only if both mates pass; otherwise both are dropped and counted once.
		if (outFirst == null || !outFirst.isValid() || (outSecond != null && !outSecond.isValid())) {
			discarded++;
			return;
		}
		// The original header is kept, with no tag information added.
		outFirst.setHeader(first.getHeaderRaw());
		writers[target].write(outFirst);
		if (outSecond != null) {
			outSecond.setHeader(second.getHeaderRaw());
			pairWriters[target].write(outSecond);
		}
		sequences[target]++;
	}

	/**
	 * Index of the start tag equal (within the allowed errors) to the barcode in the header, or -1.
	 */
	private int getHeaderTagIndex(String header, int type) {
		String headerTag = getHeaderTag(header, type);
		if (headerTag == null) {
			return -1;
		}
		for (int i = 0; i < getTagCount(); i++) {
			String tag = getTag(tagsStart, i);
			// Only start tags of equal length are compared, as given; for example, header barcode
			// "ATCACG" with tagErrors 1 matches start tag "ATCACT".
			if (!tag.isEmpty() && tag.length() == headerTag.length()
					&& differenceStart(tag, headerTag, tagErrors) <= tagErrors) {
				return i;
			}
		}
		return -1;
	}

	private static void closeAll(FastqReader reader, FastqReader readerPair, FastqWriter[] writers,
			FastqWriter[] pairWriters) {
		try {
			// Close errors are logged and not passed on.
			if (reader != null) {
				reader.close();
			}
			if (readerPair != null) {
				readerPair.close();
			}
			for (int i = 0; i < writers.length; i++) {
				if (writers[i] != null) {
					writers[i].close();
				}
				if (pairWriters[i] != null) {
					pairWriters[i].close();
				}
			}
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	/* #############################################
	 * 
	 * Preprocessor
	 * 
	 * #############################################
	 */

	@Override
	public boolean isPairedEnd() {
		return srcPair != null && !srcPair.isEmpty();
	}

	@Override
	public int getResults() {
		return results.length;
	}

	@Override
	public String getResult(int index) {
		// An out-of-range index gives "" instead of an exception, and so does any output before
		// runJob has opened it.
		return index >= 0 && index < results.length ? results[index] : "";
	}

	@Override
	public String getResultPair(int index) {
		return index >= 0 && index < resultPairs.length ? resultPairs[index] : "";
	}

	/**
	 * Reads (pairs for paired-end data) written to the i-th output, -1 for an invalid index. Pairs
	 * are counted once, as the read count of the raw data is.
	 */
	@Override
	public int getSequences(int i) {
		return i >= 0 && i < sequences.length ? sequences[i] : -1;
	}

	@Override
	public int getDiscarded() {
		return discarded;
	}

	@Override
	public String getName() {
		return "Preprocess raw data";
	}

	@Override
	public String getContextName() {
		return new File(src).getName();
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}
}
