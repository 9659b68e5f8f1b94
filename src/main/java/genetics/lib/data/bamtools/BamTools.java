/*
 * Static helpers built on htsjdk for BAM and SAM alignment files. They open readers with an
 * optional index, find index files beside a local path or URL, and pick a reference sequence by
 * gene name, chromosome name or highest indexed read count. They also count reads, build indexes,
 * read aligner names from program records, merge chosen sequences from several files into one
 * coordinate-sorted BAM, and convert SAM to BAM. findSequence is shared by countSequences and
 * mergeBAMFiles, and mergeBAMFiles calls countSequences to size its progress total. Many failures
 * are logged through Utils and answered with empty results, zero, -1 or null rather than thrown.
 */
package genetics.lib.data.bamtools;

import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.interfaces.BasicProgressListener;
import genetics.lib.tools.Cache;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;

import htsjdk.samtools.BAMIndex;
import htsjdk.samtools.BAMIndexMetaData;
import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BamTools {

	/**
	 * Reads with lenient validation; an index is attached only when the path is non-null and
	 * non-empty, which matches the empty string findIndexFile returns when nothing is found.
	 */
	public static SamReader openAlignment(String bam, String index) {
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);
		SamInputResource sam = SamInputResource.of(new File(bam));
		if (index != null && !index.isEmpty())
			sam.index(new File(index));
		return factory.open(sam);
	}

	/**
	 * Counts reads on the sequence chosen by findSequence, either by iterating an overlap query or
	 * by reading the aligned record count from the index metadata; any failure is logged and the
	 * count reached so far (usually 0) is returned, and the reader is always closed.
	 */
	public static int countSequences(String bam, String chromosome, String gene, int referenceStart,
			int referenceLength) {
		String index = BamTools.findIndexFile(bam, ".bai");
		SamReader reader = openAlignment(bam, index);

		int sequenceId = findSequence(reader, chromosome, gene);
		int count = 0;
		try {
			int alignmentLength = reader.getFileHeader().getSequence(sequenceId).getSequenceLength();

			// A window query is used only when a start is given (-1 means none) and the header
			// length differs from referenceLength by more than 5% of the header length; e.g.
			// header 10000 and referenceLength 9600 differ by 400 <= 500, so the whole-sequence
			// index count is used, while referenceLength 2000 differs by 8000 and triggers the
			// query.
			if (referenceStart != -1
					&& Math.abs(alignmentLength - referenceLength) > alignmentLength * 0.05) {
				// The query end is start plus length, so it covers
				// referenceStart..referenceStart+referenceLength in the sequence's own
				// coordinates.
				SAMRecordIterator iterator = reader.queryOverlapping(reader.getFileHeader().getSequence(sequenceId).getSequenceName(), referenceStart, referenceStart + referenceLength);

				while (iterator.hasNext()) {
					iterator.next();
					count++;
				}
				iterator.close();
			} else {
				// This branch needs an index; without one the exception is caught below and 0 is
				// returned.
				BAMIndexMetaData metaData = reader.indexing().getIndex().getMetaData(sequenceId);
				count = metaData.getAlignedRecordCount();
			}
		} catch (Exception e) {
			Utils.logException(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Utils.logException(e);
			}
		}
		return count;
	}

	/**
	 * Records are read with INCLUDE_SOURCE_IN_RECORDS because BAMIndexer takes each record's file
	 * position from its source; records without a source are skipped and a failure on a single
	 * record is logged without stopping the pass.
	 */
	public static boolean createIndex(File baseFile, File indexFile) {
		BAMIndexer indexer = null;
		Utils.info("create bam index");
		boolean valid = false;
		try {
			SamReaderFactory factory = SamReaderFactory.makeDefault()
					.validationStringency(ValidationStringency.LENIENT).enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS);
			SamReader reader = factory.open(baseFile);
			indexFile.createNewFile();
			indexer = new BAMIndexer(indexFile, reader.getFileHeader());
			SAMRecordIterator it = reader.iterator();
			while (it.hasNext()) {
				SAMRecord rec = it.next();
				if (rec.getFileSource() != null) {
					try {
						indexer.processAlignment(rec);
					} catch (Exception e) {
						Utils.logException(e);
					}
				}
			}
			// valid is set only after the whole file was iterated without an IOException; finish()
			// below still runs after a failure, writing whatever the indexer had gathered.
			valid = true;
			reader.close();
		} catch (IOException e) {
			Utils.logException(e);
		}
		if (indexer != null)
			indexer.finish();
		return valid;
	}


	@Deprecated
	public static String findIndexFile(String bam) {
		return BamTools.findIndexFile(bam, ".bai");
	}

	/**
	 * searches for an index file belonging to a bam file
	 * 
	 * @param bam
	 *            bam file path
	 * @param ending
	 *            index file ending
	 * @return returns full filepath of index or empty if not found
	 */
	public static String findIndexFile(String bam, String ending) {
		// Candidates are tried in order: bam plus ending, then the last extension replaced by
		// ending (e.g. x.bam gives x.bam.bai, then x.bai), and for local files also the
		// upper-cased ending (x.BAI); the empty string means none was found.
		String indexFile = bam + ending;

		if (indexFile.startsWith("http")) {
			try {
				URL temp = new URL(indexFile);
				// For URLs, existence is judged by an HTTP 200 response; exceptions are swallowed,
				// leaving indexFile at its last assigned value.
				if (((HttpURLConnection) temp.openConnection()).getResponseCode() != HttpURLConnection.HTTP_OK) {
					int pointIndex = bam.lastIndexOf(".");
					if (pointIndex >= 0) {
						// replace the bam extension with the index ending
						indexFile = bam.substring(0, pointIndex);
						indexFile += ending;
					}

					temp = new URL(indexFile);
					if (((HttpURLConnection) temp.openConnection()).getResponseCode() != HttpURLConnection.HTTP_OK)
						indexFile = "";
				}
			} catch (Exception e) {
			}
		} else {
			File temp = new File(indexFile);
			if (!FileTools.exists(temp)) {
				int pointIndex = bam.lastIndexOf(".");
				if (pointIndex >= 0) {
					// replace the bam extension with the index ending
					indexFile = bam.substring(0, pointIndex);
					indexFile += ending;

					temp = new File(indexFile);
					if (!FileTools.exists(temp)) {
						indexFile = bam.substring(0, pointIndex);
						indexFile += ending.toUpperCase();
						temp = new File(indexFile);
						if (!FileTools.exists(temp)) {
							indexFile = "";
						}
					}
				}

			}
		}
		return indexFile;
	}

	/**
	 * Case-insensitive; callers strip "chr" first, so "chrM" and "MT" both qualify.
	 */
	public static boolean isMT(String name) {
		return name.equalsIgnoreCase("mt") || name.equalsIgnoreCase("m");
	}

	/**
	 * Returns one (name, aligned record count) pair per dictionary entry in dictionary order, with
	 * -1 as the count when the file has no index; on an exception the pairs collected so far are
	 * returned.
	 */
	public static List<Pair<String, Integer>> getSequenceInfos(File source) {
		List<Pair<String, Integer>> sequences = new ArrayList<Pair<String, Integer>>();
		try {
			SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);
			SamReader reader = factory.open(source);
			SAMSequenceDictionary dictionary = reader.getFileHeader().getSequenceDictionary();
			BAMIndex index = null;
			if (reader.hasIndex()) {
				index = reader.indexing().getIndex();
			}
			for (int i = 0; i < dictionary.size(); i++) {
				int count = -1;
				if (index != null)
					count = index.getMetaData(i).getAlignedRecordCount();
				Pair<String, Integer> temp = new Pair<String, Integer>(dictionary.getSequence(i).getSequenceName(),
						count);
				sequences.add(temp);
			}
			if (index != null)
				index.close();
			reader.close();

		} catch (Exception e) {
			Utils.logException(e);
		}
		return sequences;
	}

	/**
	 * Walks sequences until getSequence returns null and logs name, length and indexed read count;
	 * without an index the first metadata lookup throws and is logged.
	 */
	public static void printBAMInfo(File source) {
		try {
			SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);
			SamReader reader = factory.open(source);
			Utils.log("BAM sequences info");

			int i = 0;
			while (reader.getFileHeader().getSequence(i) != null) {
				SAMSequenceRecord record = reader.getFileHeader().getSequence(i);
				BAMIndexMetaData metaData = reader.indexing().getIndex().getMetaData(i);
				int count = metaData.getAlignedRecordCount();
				Utils.info(record.getSequenceName() + " L: " + record.getSequenceLength() + " R: " + count);
				i++;
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	/**
	 * Uses each program record's name, falling back to its ID, and appends a non-empty version in
	 * parentheses, e.g. "bwa (0.7)"; the set removes duplicates, so the comma-joined result
	 * follows HashSet order, not header order, and is empty when no record has a name or ID.
	 */
	public static String getAlignerName(String file) {
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);
		SamReader reader = factory.open(new File(file));
		SAMFileHeader header = reader.getFileHeader();
		Set<String> programs = new HashSet<String>();
		for (SAMProgramRecord record : header.getProgramRecords()) {
			String pn = record.getProgramName();
			if (pn == null || pn.isEmpty()) {
				pn = record.getId();
			}
			if (pn != null && !pn.isEmpty()) {
				String name = pn;
				if (record.getProgramVersion() != null && !record.getProgramVersion().isEmpty()) {
					name += " (" + record.getProgramVersion() + ")";
				}
				programs.add(name);
			}
		}
		try {
			reader.close();
		} catch (IOException e) {
			Utils.logException(e);
		}
		String name = "";
		List<String> list = new ArrayList<String>(programs);
		for (int i = 0; i < list.size(); i++) {
			name += list.get(i);
			if (i != list.size() - 1)
				name += ", ";
		}
		return name;
	}

	/**
	 * Three stages: exact gene match, then shortest name containing the gene, then chromosome
	 * match; failing all, the sequence with the most indexed reads (index 0 if none) is returned.
	 * Both strings must be non-null, and the fallback needs an index.
	 */
	public static int findSequence(SamReader reader, String chromsome, String gene) {
		// replace removes "chr" anywhere in the string, not only as a prefix, and the same is done
		// to header names below so both sides compare alike.
		chromsome = chromsome.toLowerCase().replace("chr", "");
		gene = gene.toLowerCase();
		SAMFileHeader header = reader.getFileHeader();
		if (!gene.isEmpty()) {
			for (int i = 0; i < header.getSequenceDictionary().getSequences().size(); i++) {
				String name = header.getSequence(i).getSequenceName().toLowerCase();
				if (name.equals(gene)) {
					return i;
				}
			}
			int bestID = -1;
			int bestLength = Integer.MAX_VALUE;
			// Among names containing the gene, the shortest wins, e.g. gene "brca" with "BRCA1"
			// and "BRCA1_alt" picks BRCA1 (5 < 9); on equal lengths the earlier sequence stays
			// because the comparison is strict.
			for (int i = 0; i < header.getSequenceDictionary().getSequences().size(); i++) {
				String name = header.getSequence(i).getSequenceName().toLowerCase();
				if (name.contains(gene) && bestLength > name.length()) {
					bestLength = name.length();
					bestID = i;
				}
			}
			if (bestID != -1)
				return bestID;
		}
		if (!chromsome.isEmpty())
			for (int i = 0; i < header.getSequenceDictionary().getSequences().size(); i++) {
				String name = header.getSequence(i).getSequenceName().toLowerCase().replace("chr", "");
				if (name.equals(chromsome) || (BamTools.isMT(name) && BamTools.isMT(chromsome))) {
					return i;
				}
			}
		// Strict ">" keeps the earliest sequence on ties, and sequences with null metadata are
		// skipped.
		int maxId = 0;
		int max = 0;
		for (int i = 0; i < header.getSequenceDictionary().getSequences().size(); i++) {
			BAMIndexMetaData meta = reader.indexing().getIndex().getMetaData(i);
			if (meta != null) {
				int temp = meta.getAlignedRecordCount();
				if (temp > max) {
					maxId = i;
					max = temp;
				}
			}
		}
		return maxId;
	}

	/**
	 * Chromosome-only variant with logging; it stops scanning when getSequence returns null and
	 * uses the same most-reads fallback.
	 */
	@Deprecated
	public static int findSequence(SamReader reader, String name) {
		Utils.info("Search for " + name);
		name = name.replace("chr", "");
		name = name.toLowerCase();
		int i = 0;
		if (!name.isEmpty())
			while (reader.getFileHeader().getSequence(i) != null) {
				String sequence = reader.getFileHeader().getSequence(i).getSequenceName();
				sequence = sequence.replace("chr", "");
				sequence = sequence.toLowerCase();

				if (sequence.equalsIgnoreCase(name) || (BamTools.isMT(name) && BamTools.isMT(sequence))) {
					Utils.info("Found sequence at " + i);
					return i;
				}
				i++;
			}
		Utils.info("extended sequence search");
		i = 0;
		int maxId = 0;
		int max = 0;
		while (reader.getFileHeader().getSequence(i) != null) {
			BAMIndexMetaData meta = reader.indexing().getIndex().getMetaData(i);
			if (meta != null) {
				int temp = meta.getAlignedRecordCount();
				if (temp > max) {
					maxId = i;
					max = temp;
				}
			}
			i++;
		}
		return maxId;
	}

	/**
	 * Merges the sequence picked by findSequence from each entry into one new BAM, then builds a
	 * RawDataAlignment describing it with one ReferenceAlignment per merged sequence; returns null
	 * and deletes the output if the thread is interrupted.
	 */
	public static RawDataAlignment mergeBAMFiles(List<ReferenceAlignment> entries, BasicProgressListener progress)
			throws IOException {

		RawDataAlignment rawAlingment = new RawDataAlignment("Merged");

		double total = 0;

		HashMap<String, Integer> sequenceIndex = new HashMap<String, Integer>();
		List<SamReader> readers = new ArrayList<SamReader>();
		List<SAMRecordIterator> iterators = new ArrayList<SAMRecordIterator>();
		HashMap<String, SAMSequenceRecord> records = new HashMap<String, SAMSequenceRecord>();
		HashMap<String, ReferenceAlignment> baseAlignments = new HashMap<String, ReferenceAlignment>();
		HashMap<String, String> recordAlignmentLink = new HashMap<String, String>();
		for (ReferenceAlignment alignment : entries) {
			// The gene name, or the chromosome name when the gene is empty, keys records and
			// baseAlignments for the per-sequence metadata copied at the end.
			String name = alignment.getReferenceGene();
			if (name == null || name.isEmpty())
				name = alignment.getReferenceChromosomeName();
			sequenceIndex.put(alignment.getRawAlignment().getAlignmentFile(), readers.size());
			SamReaderFactory factory = SamReaderFactory.makeDefault()
					.validationStringency(ValidationStringency.SILENT);
			SamReader reader = factory.open(new File(alignment.getRawAlignment().getAlignmentFile()));
			readers.add(reader);
			int referenceIndex = BamTools.findSequence(reader, alignment.getReferenceChromosomeName(),
					alignment.getReferenceGene());
			SAMSequenceRecord record = reader.getFileHeader().getSequence(referenceIndex);
			if (record != null) {
				records.put(name, record);
				baseAlignments.put(name, alignment);
				// Each iterator covers the whole chosen sequence; total sums the indexed read
				// counts (start -1 forces the index path) and only scales progress.
				iterators.add(reader.queryContained(record.getSequenceName(), 0, record.getSequenceLength()));
				total += countSequences(alignment.getRawAlignment().getAlignmentFile(),
						alignment.getReferenceChromosomeName(), alignment.getReferenceGene(), -1, -1);
			}
		}

		SAMSequenceDictionary sequences = new SAMSequenceDictionary();
		// The new dictionary is filled in HashMap key order, and recordAlignmentLink maps each
		// sequence name back to the key its metadata lives under.
		for (String key : records.keySet()) {
			SAMSequenceRecord record = records.get(key);
			sequences.addSequence(record);
			recordAlignmentLink.put(record.getSequenceName(), key);
		}

		SAMFileHeader header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		HashSet<String> comments = new HashSet<String>();
		for (SamReader reader : readers) {
			comments.addAll(reader.getFileHeader().getComments());
		}
		header.setComments(comments);
		header.setSequenceDictionary(sequences);

		// The output name is derived from the first entry's file, so entries must not be empty.
		File outputFile = new File(
				FileTools.findUniqueFile(entries.get(0).getRawAlignment().getAlignmentFile(), ".merged.bam"));
		SAMFileWriterFactory factory = new SAMFileWriterFactory();
		factory.setCreateIndex(true);
		factory.setTempDirectory(getTempFolder(outputFile));
		getTempFolder(outputFile).mkdirs();
		// presorted is false, so the writer sorts records into the header's coordinate order
		// itself, using the temp folder set above.
		SAMFileWriter writer = factory.makeBAMWriter(header, false, outputFile, 1);

		// counter is indexed by position in the new dictionary and becomes each output alignment's
		// sequence count.
		int counter[] = new int[sequences.getSequences().size()];
		int counterTotal = 0;
		boolean hasMore = true;
		SAMRecord last[] = new SAMRecord[iterators.size()];
		Utils.log("Start merging");
		// Each pass refills empty slots from their iterators and writes the buffered record with
		// the smallest alignment start, ties going to the lowest slot; the loop ends when all
		// slots and iterators are exhausted or the thread is interrupted.
		while (hasMore && !Thread.currentThread().isInterrupted()) {
			hasMore = false;
			int coordinate = Integer.MAX_VALUE;
			int lowestCoordinate = -1;
			for (int i = 0; i < iterators.size(); i++) {
				if (last[i] == null) {
					SAMRecordIterator iterator = iterators.get(i);
					if (iterator.hasNext()) {
						last[i] = iterator.next();
					}
				}
				if (last[i] != null) {
					hasMore = true;
					if (coordinate > last[i].getAlignmentStart()) {
						coordinate = last[i].getAlignmentStart();
						lowestCoordinate = i;
					}
				}
			}
			if (hasMore) {
				// Reference and mate indices are remapped to the new dictionary before writing; a
				// mate reference that is absent gets -1, and a record whose own reference is
				// absent is dropped.
				int index = sequences.getSequenceIndex(last[lowestCoordinate].getReferenceName());
				if (index != -1) {
					int indexMate = sequences.getSequenceIndex(last[lowestCoordinate].getMateReferenceName());
					last[lowestCoordinate].setHeader(header);
					last[lowestCoordinate].setReferenceIndex(index);
					last[lowestCoordinate].setMateReferenceIndex(indexMate);
					writer.addAlignment(last[lowestCoordinate]);
					last[lowestCoordinate] = null;
					counter[index]++;
					counterTotal++;
					// Progress is reported every 500 written records as a fraction of the indexed
					// total.
					if (progress != null && counterTotal % 500 == 0)
						progress.setProgressChanged(counterTotal / total);
				} else
					last[lowestCoordinate] = null;
			}
		}
		for (SamReader reader : readers) {
			try {
				reader.close();
			} catch (IOException e) {
				Utils.logException(e);
			}
		}
		writer.close();
		getTempFolder(outputFile).delete();
		if (Thread.currentThread().isInterrupted()) {
			outputFile.delete();
			return null;
		}

		rawAlingment.setAlignmentFile(outputFile.getAbsolutePath());
		rawAlingment.setAlignerName("Merger");
		List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
		// Each output ReferenceAlignment copies reference, chromosome, gene, version and offset
		// from the entry its sequence came from, found through recordAlignmentLink and
		// baseAlignments.
		for (int i = 0; i < sequences.size(); i++) {
			SAMSequenceRecord sequence = sequences.getSequence(i);
			ReferenceAlignment baseAlignment = baseAlignments.get(recordAlignmentLink.get(sequence.getSequenceName()));
			ReferenceAlignment alignment = new ReferenceAlignment(sequence.getSequenceName());
			alignment.setReference(baseAlignment.getReference());
			alignment.setReferenceChromosomeName(baseAlignment.getReferenceChromosomeName());
			alignment.setReferenceGene(baseAlignment.getReferenceGene());
			alignment.setReferenceVersion(baseAlignment.getReferenceVersion());
			alignment.setReferenceOffset(baseAlignment.getReferenceOffset());
			alignment.setSequences(counter[i]);
			alignments.add(alignment);
		}
		rawAlingment.addAlignments(alignments);

		return rawAlingment;
	}

	/**
	 * A header with no read groups, no program records and no sequences counts as invalid.
	 */
	private static boolean isSAMHeaderInvalid(SAMFileHeader header) {
		if (header.getReadGroups().size() == 0 && header.getProgramRecords().size() == 0
				&& header.getSequenceDictionary().getSequences().size() == 0) {
			// invalid file with only @HD header
			return true;
		}
		return false;
	}

	/**
	 * Returns a "tmp" folder beside the BAM, or the cache folder when the BAM path has no parent.
	 */
	private static File getTempFolder(File bamFile) {
		File parent = bamFile.getParentFile();
		if (parent == null) {
			try {
				parent = File.createTempFile("asdf", "asdf").getParentFile();
			} catch (IOException e) {
				Utils.logException(e);
			}
			return new File(Cache.getCacheFolder());
		}
		return new File(parent.getAbsolutePath() + File.separatorChar + "tmp");
	}

	/**
	 * Returns the number of records that failed to write, or -1 for an invalid header, an empty
	 * file or any other failure; unmapped records and records that fail validation are left out.
	 */
	public static int convertSamToBam(File samFile, File bamFile, BasicProgressListener progress) {
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);

		SamReader reader = factory.open(SamInputResource.of(samFile));
		int errors = 0;
		SAMFileWriter writer = null;

		int size = 0;
		int i = 0;

		File tmpFolder = getTempFolder(bamFile);
		try {
			// The header is cloned so setting its sort order below does not touch the reader's
			// header.
			SAMFileHeader header = reader.getFileHeader().clone();
			if (isSAMHeaderInvalid(header)) {
				Utils.warning("SAM header invalid");
				if (reader != null)
					reader.close();
				return -1;
			}
			// estimate the average record size from the first records
			SAMRecordIterator iterator = reader.iterator();
			// Up to 200 records estimate the average record size; e.g. CIGAR length 1, a 100-base
			// read and a 20-character name give 1 + 200 + 20 + 30 = 251.
			while (i < 200 && iterator.hasNext()) {
				try {
					SAMRecord first = iterator.next();
					size += first.getCigarLength() + first.getReadString().length() * 2 + first.getReadNameLength()
							+ 30;
				} catch (Exception e) {
					Utils.logException(e);
				}
				i++;
			}

			if (i == 0) {
				Utils.warning("SAM file empty");
				if (reader != null)
					reader.close();
				return -1;
			}

			size /= i;
			i = 0;
			reader.close();

			// The first pass consumed the iterator, so the file is reopened for the full copy.
			reader = factory.open(SamInputResource.of(samFile));

			header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
			SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

			writerFactory.setUseAsyncIo(true);
			// mkdirs returns false also when the folder already exists, in which case the temp
			// directory is not set.
			if (tmpFolder.mkdirs()) {
				writerFactory.setTempDirectory(tmpFolder);
			} else
				Utils.warning("Could not create BAM temp folder " + tmpFolder.getAbsolutePath());
			writerFactory.setCreateIndex(true);
			writer = writerFactory.makeBAMWriter(header, false, bamFile, 1);
			// total estimates the record count as file length over average size; progress is
			// capped at 1.0 because the estimate can fall short.
			int total = (int) (samFile.length() / size);
			iterator = reader.iterator();
			while (iterator.hasNext()) {
				SAMRecord samRecord = iterator.next();
				try {
					// isValid() returns null when the record has no validation errors, so only
					// mapped, valid records are written.
					if (!samRecord.getReadUnmappedFlag() && null == samRecord.isValid())
						writer.addAlignment(samRecord);
				} catch (Exception e) {
					errors++;
					e.printStackTrace();
				}
				i++;
				if (i % 100 == 0 && progress != null && samRecord != null)
					progress.setProgressChanged(Math.min(1.0, (double) i / total));
			}
			System.out.println("Closing bam writer");

		} catch (Exception e) {
			Utils.logException(e);
			return -1;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (writer != null) {
				writer.close();
			}
			// File.delete removes only an empty directory.
			tmpFolder.delete();
		}

		return errors;
	}

}
