/*
 * Merges two or more BAM alignments of the same reads into one BAM holding a single record per
 * read mate. merge first makes queryname-ordered copies of any unsorted input, then opens a
 * random-access reader for every FASTA sequence, then walks all inputs in step by read name. When
 * the inputs place a mate identically, the first record is kept with the lowest mapping quality
 * among them. When they differ, each placement is scored against the reference and the best is
 * kept. Reference indices are remapped onto the first input's sequence dictionary, and the output
 * is written coordinate sorted with a BAM index.
 */
package genetics.lib.algos.merger;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.data.reference.fasta.FastaIndexReader;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.exceptions.InvalidParameterException;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMFlag;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SamFileHeaderMerger;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlignmentMerger {

    /**
     * Paths of the FASTA files whose sequences are used to score disagreeing alignments.
     */
    private final List<String> references;
    /**
     * Paths of the input BAM files, in the order their records are compared; the first one
     * supplies the output header and the sequence numbering.
     */
    private final List<String> bams;

    /**
     * When true, merge deletes the queryname-sorted copies it created once the output is written.
     */
    private boolean deleteCache = true;

    // Scoring weights used when alignments disagree
    public static final int MATCH = 2;
    private static final int MISMATCH = -3;
    private static final int SKIP = -1;
    /**
     * Charged once per base of soft clip, hard clip, skipped region or padding in the CIGAR.
     */
    private static final int INDEL_START = -5;
    /**
     * An insertion or deletion of length L costs INDEL_START + L * INDEL_EXT, so a 3-base deletion
     * scores -5 + 3 * -1 = -8.
     */
    private static final int INDEL_EXT = -1;

    // Minimum number of agreeing alignments required to write a read
    private int minAgreement = 0;

    /**
     * The lists are stored as given before being checked; one reference file and at least two BAM
     * files are required.
     */
    public AlignmentMerger(List<String> references, List<String> bams) throws InvalidParameterException{

        this.references = references;
        this.bams = bams;

        if (references == null || references.size() == 0)
            throw new InvalidParameterException("No references where specified.");

        if (bams == null || bams.size() <= 1)
            throw new InvalidParameterException("At least 2 alignment files have to be specified.");

    }

    /**
     * A chosen record is written only if its agreement count reaches this value; with the default
     * of 0, every chosen record is written.
     */
    public void setMinimumAlignments(int minAgreement) {
        this.minAgreement = minAgreement;
    }

    /**
     * Passing true keeps the cached queryname-sorted copies so that a later run can reuse them.
     */
    public void keepCache(boolean keepCache) {
        this.deleteCache = !keepCache;
    }

    /**
     * Builds a .fai index for each FASTA if needed and registers one random-access reader per
     * sequence name; if a name appears in several files, it is reported and the later file's
     * reader replaces the earlier one.
     */
    private Map<String, Reference> createReferenceMap() throws IOException{

        Map<String, Reference> referenceMap = new HashMap<>();

        for (String reference : this.references) {

            String index = FastaIndexGenerator.generateIndexIfNeeded(reference);

            FastaIndexReader indexReader = new FastaIndexReader(new File(index));

            for (int i = 0; i < indexReader.getSize(); i++) {

                String name = indexReader.getName(i);

                if (referenceMap.containsKey(name))
                    System.err.println("Reference " + name + " was found twice");

                FastaRandomAccess ref = new FastaRandomAccess(0);

                ref.setup(reference, name, "");

                referenceMap.put(name, ref);

            }

        }

        System.out.println("Found " + referenceMap.size() + " refs");

        return referenceMap;

    }

    /**
     * Sorting must come first because mergeBams depends on every input being in queryname order.
     */
    public void merge(String output) throws IOException{

        List<File> bamFiles = sortBams(this.bams);

        Map<String, Reference> refMap = createReferenceMap();

        mergeBams(refMap, bamFiles, output);

        // Deletes the sorted copies made by sortBams; inputs it returned unchanged are kept.
        if (deleteCache)
            for (File bam : bamFiles)
                if (!this.bams.contains(bam.getPath()))
                    bam.delete();

    }

    /**
     * Names count as equal when one is the other followed by a '/' suffix, so "r1" and "r1/1"
     * pair up; identical names are also equal.
     */
    private boolean readNameEquals(String a, String b) {

        // The longer name must continue with '/' exactly at the end of the shorter one: "r1/2"
        // against "r1" checks charAt(2) == '/' and matches, while "r10" against "r1" finds '0'
        // there and does not.
        if (a.length() > b.length())
            return a.startsWith(b) && a.charAt(b.length()) == '/';

        if (b.length() > a.length())
            return b.startsWith(a) && b.charAt(a.length()) == '/';

        return (a.equals(b));

    }

    /**
     * Keeps one head record per input and repeatedly takes the lexicographically lowest read name.
     * It collects every record of that mate from all inputs, chooses one record and writes it if
     * enough inputs agree. Summary counts are printed at the end.
     */
    private void mergeBams(Map<String, Reference> refMap, List<File> bams, String output) {

        // SILENT validation lets records that fail htsjdk checks pass through rather than stop the
        // merge.
        SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);

        List<SamReader> readers = new ArrayList<>();
        List<SAMRecordIterator> iterators = new ArrayList<>();
        List<SAMRecord> nextRecord = new ArrayList<>();

        // indexNames is the first input's sequence list, and indexMap[b][i] is the position in
        // that list of sequence i of input b.
        String[] indexNames = null;
        int[][] indexMap = new int[bams.size()][];

        // Number of records read from each input, printed per input at the end.
        int[] counter = new int[bams.size()];

        int bamIndex = 0;
        SAMFileHeader header = null;

        for (File bam : bams) {

            SamInputResource sam = SamInputResource.of(bam);

            SamReader reader = factory.open(sam);

            readers.add(reader);

            SAMRecordIterator iterator = reader.iterator();

            iterators.add(iterator);

            if (iterator.hasNext()) {

                // nextRecord gets exactly one entry per input, so its size here is the index of
                // the current input.
                counter[nextRecord.size()]++;
                nextRecord.add(iterator.next());


            } else
                nextRecord.add(null);

            System.out.println(BamTools.getAlignerName(bam.getAbsolutePath()));

            SAMSequenceDictionary dict = reader.getFileHeader().getSequenceDictionary();

            // The output header is the first input's header, set to coordinate order and given the
            // single read group "D" that every written record is tagged with.
            if (header == null) {
                header = reader.getFileHeader();
                header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
                SAMReadGroupRecord group = new SAMReadGroupRecord("D");
                group.setDescription("default");
                group.setAttribute("SM", "default");

                header.setReadGroups(Arrays.asList(group));

            }

            if (indexNames == null) {

                indexNames = new String[dict.getSequences().size()];

                for (int i = 0; i < indexNames.length; i++)
                    indexNames[i] = dict.getSequence(i).getSequenceName();

            }

            indexMap[bamIndex] = new int[dict.getSequences().size()];

            for (int i = 0; i < dict.getSequences().size(); i++) {

                int index = -1;

                String name = dict.getSequence(i).getSequenceName();

                // A sequence matches on identical names, or when BamTools.isMT accepts both names
                // after lowercasing and removing "chr"; if several entries match, the last one
                // wins.
                for (int loop = 0; loop < indexNames.length; loop++)
                    if (indexNames[loop].equals(name) || (BamTools.isMT(indexNames[loop].toLowerCase().replace("chr", "")) && BamTools.isMT(name.toLowerCase().replace("chr", ""))))
                        index = loop;

                // Any sequence with no counterpart in the first input aborts the merge.
                if (index == -1) // Make sure alignment files have the same genome
                    throw new RuntimeException("Alignment files do not have the same references, example " + name);

                indexMap[bamIndex][i] = index;

            }

            bamIndex++;

        }

        int cloned = 0;
        int single = 0;

        int match = 0;
        int mismatch = 0;

        int multiclone = 0;

        SAMFileWriterFactory factoryWriter = new SAMFileWriterFactory();
        factoryWriter.setCreateIndex(true);
        // With presorted set to false, the writer sorts records into the header's coordinate order
        // before writing, so the name-ordered stream below comes out position sorted; compression
        // level is 1.
        SAMFileWriter writer = factoryWriter.makeBAMWriter(header, false, new File(output), 1);

        // Runs until every input is exhausted, marked by a null head.
        while (hasNext(nextRecord)) {

            SAMRecord lowest = null;

            // String.compareTo picks the smallest name; on equal names the earliest input's record
            // stays lowest.
            for (int i = 0; i < nextRecord.size(); i++) {

                SAMRecord record = nextRecord.get(i);

                if (record != null && (lowest == null || lowest.getReadName().compareTo(record.getReadName()) > 0))
                    lowest = record;

            }

            if (lowest != null) {

                List<SAMRecord> clones = new ArrayList<>();
                List<Integer> cloneSource = new ArrayList<>();

                for (int i = 0; i < nextRecord.size(); i++) {

                    SAMRecord record = nextRecord.get(i);

                    // Records are in queryname order, so all of a read's records in one input are
                    // adjacent, first mates before second mates; this loop takes every one of them
                    // that is the same mate as the lowest, such as secondary hits, before moving to
                    // the next input. The other mate is taken in the next round.
                    while (record != null && readNameEquals(record.getReadName(), lowest.getReadName()) && SAMFlag.FIRST_OF_PAIR.isSet(record.getFlags()) == SAMFlag.FIRST_OF_PAIR.isSet(lowest.getFlags())) {

                        // Matches the read group the output header now defines.
                        record.setAttribute("RG", "D");

                        clones.add(record);
                        cloneSource.add(i);

                        // A null head marks this input as exhausted, which hasNext and the loops
                        // above check.
                        record = null;

                        if (iterators.get(i).hasNext()) {

                            record = iterators.get(i).next();

                            counter[i]++;

                        }

                        nextRecord.set(i, record);

                    }

                }

                SAMRecord record = null;

                int agreements = 0;

                // Only one record of this mate was found across all inputs, so it is kept as it
                // is, apart from index remapping and flag clearing.
                if (clones.size() == 1) {

                    record = clones.get(0);

                    int readerIndex = cloneSource.get(0);

                    record.setHeader(header);

                    if (record.getReferenceIndex() != SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
                        record.setReferenceIndex(indexMap[readerIndex][record.getReferenceIndex()]);

                    if (record.getMateReferenceIndex() != SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
                        record.setMateReferenceIndex(indexMap[readerIndex][record.getMateReferenceIndex()]);

                    single++;

                    record.setDuplicateReadFlag(false);
                    record.setNotPrimaryAlignmentFlag(false);

                    agreements = 1;

                } else if (clones.size() > 0) {

                    record = clones.get(0);
                    int readerIndex = cloneSource.get(0);

                    // All copies share start, reference and CIGAR, so the first is kept with the
                    // smallest mapping quality of the group, and every copy counts as agreeing.
                    if (areClonesUnique(clones)) {

                        match++;

                        for (SAMRecord recordTemp : clones)
                            record.setMappingQuality(Math.min(record.getMappingQuality(), recordTemp.getMappingQuality()));

                        agreements = clones.size();

                    } else {

                        // The placements differ. A strictly higher score takes the lead. On an
                        // equal score, bestCount rises, bestQuality drops to the minimum, and the
                        // copy with the higher mapping quality takes the lead; for scores 150 and
                        // 150 with qualities 60 and 20, the first stays best and bestCount becomes
                        // 1.
                        mismatch++;

                            List<Triplet<Integer, Integer, SAMRecord>> candidates = new ArrayList<>();

                            int best = Integer.MIN_VALUE;
                            int bestIndex = 0;
                            int bestCount = 0;
                            int bestQuality = Integer.MAX_VALUE;
                            SAMRecord recordBest = null;

                            boolean allCorrectChr = true;
                            boolean oneCorrectChr = false;

                            for (int i = 0; i < clones.size(); i++) {
                                SAMRecord recordTemp = clones.get(i);
                                int score = getRecordScore(refMap, recordTemp);

                                if (score > best) {

                                    best = score;
                                    bestIndex = i;
                                    bestCount = 0;

                                    recordBest = recordTemp;
                                    bestQuality = recordTemp.getMappingQuality();

                                } else if (score == best && recordBest != null) {

                                    bestCount++;

                                    bestQuality = Math.min(bestQuality, recordTemp.getMappingQuality());

                                    if (recordBest.getMappingQuality() < recordTemp.getMappingQuality()) {

                                        bestIndex = i;
                                        recordBest = recordTemp;
                                        bestQuality = recordTemp.getMappingQuality();

                                    }

                                }

                                // The source input index is kept with each candidate so that the
                                // winner's reference indices are remapped with its own dictionary.
                                Triplet<Integer, Integer, SAMRecord> candidate = new Triplet<>(cloneSource.get(i), score, recordTemp);

                                candidates.add(candidate);

                                if (recordTemp.getReferenceName().equals("chr19"))
                                    oneCorrectChr = true;
                                else
                                    allCorrectChr = false;

                            }

                            record = candidates.get(bestIndex).third;

                            // A tie in score means the placement is ambiguous, so the mapping
                            // quality is set to 0.
                            if (bestCount > 0) {

                                record.setMappingQuality(0);

                            } else {

                                // With no tie after the last strict improvement, bestQuality is
                                // the winner's own mapping quality.
                                record.setMappingQuality(bestQuality);

                                if (!record.getCigarString().equals("100M")) {
                                }

                            }

                            readerIndex = candidates.get(bestIndex).first;

                            // The winner counts itself, plus every copy whose start lies within
                            // 40% of its read length of the winner's start; for 100-base reads,
                            // that means fewer than 40 positions away.
                            for (SAMRecord temp : clones) {
                                if (Math.abs(temp.getAlignmentStart() - record.getAlignmentStart()) < temp.getReadLength() * 0.4) {
                                    agreements++;
                                }
                            }

                    }

                    // More records than inputs means at least one input held several records for
                    // this mate.
                    if (clones.size() > readers.size())
                        multiclone++;

                    record.setHeader(header);

                    // readerIndex is the first clone's input on a match, and the winner's input
                    // after scoring.
                    if (record.getReferenceIndex() != SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
                        record.setReferenceIndex(indexMap[readerIndex][record.getReferenceIndex()]);

                    if (record.getMateReferenceIndex() != SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
                        record.setMateReferenceIndex(indexMap[readerIndex][record.getMateReferenceIndex()]);

                    // The single written copy is marked primary and not a duplicate.
                    record.setDuplicateReadFlag(false);
                    record.setNotPrimaryAlignmentFlag(false);

                    cloned++;

                }

                if (record != null && agreements >= this.minAgreement)
                    writer.addAlignment(record);

            }

        }

        // Closing the writer completes the coordinate sort and writes the BAM index.
        writer.close();

        System.out.println("Found " + cloned + " clones, " + single + " singles, " + multiclone + " multiclones");
        System.out.println("Found " + match + " matches, " + mismatch + " mismatches");

        for (int i = 0; i < counter.length; i++)
            System.out.println(i + ": " + counter[i]);

        System.out.println("Result saved to " + output);

    }

    /**
     * Returns true when every record has the first record's start, reference name and CIGAR
     * string; one differing field gives false, and a single record gives true.
     */
    private boolean areClonesUnique(List<SAMRecord> clones) {

        SAMRecord test = clones.get(0);

        boolean unique = true;

        for (int i = 1; i < clones.size(); i++) {

            SAMRecord record = clones.get(i);

            if (test.getStart() != record.getStart() ||
                test.getReferenceName().equals(record.getReferenceName()) == false ||
                test.getCigarString().equals(record.getCigarString()) == false
            )
                unique = false;

        }

        return unique;

    }

    /**
     * Scores one placement against the FASTA. Unmapped records return -2, a reference name with no
     * reader returns -3, and a record that convertRecord cannot convert returns -1. Otherwise base
     * matches and mismatches are summed and CIGAR penalties are added.
     */
    private int getRecordScore(Map<String, Reference> refMap, SAMRecord record) {
        if (record.getReferenceIndex().equals(SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX))
            return -2;

        int score = 0;

        Reference ref = refMap.get(record.getReferenceName());

        if (ref == null) {
            System.err.println("Could not find ref " + record.getReferenceName());
            return -3;
        }

        AlignedRead aligned = SequenceBAM.convertRecord(record, true, false, false, false, false, false, false);

        if (aligned == null)
            return -1;

        byte[] refSeq = Utils.stringToBytesASCII(ref.getRandomSequence(aligned.getMappedStart(), aligned.getMappedStop() + 1));
        byte[] read = aligned.getAlignedSequenceArray();

        // Offset of the first reference-aligned base inside the aligned read sequence, so the
        // comparison skips bases before the mapped region.
        int start = aligned.getMappedStart() - aligned.getStart();
        int length = aligned.getMappedStop() - aligned.getMappedStart() + 1;

        int refIndex = 0;

        for (int i = start; i < start + length; i++) {

            char readBase = (char)read[i];
            char refBase = (char)refSeq[refIndex++];

            // A gap '-' in the read neither scores nor costs; for example, 100 aligned bases with
            // 2 mismatches give 98 * 2 - 2 * 3 = 190.
            if (readBase == refBase || readBase == '-') {

                if (readBase != '-')
                    score += MATCH;
            
            } else {

                score += MISMATCH;

            }

        }

        // M, = and X add nothing here; for example, a CIGAR of 5S95M costs -5, and 2D costs -5 - 2
        // = -7.
        for (CigarElement element : record.getCigar().getCigarElements()) {

            switch (element.getOperator()) {

                case S:
                case H:
                case N:
                case P: score += element.getLength() * SKIP; break;

                case I:
                case D: score += INDEL_START + element.getLength() * INDEL_EXT; break;

            }

        }

        return score;

    }

    /**
     * True while at least one input still has a head record.
     */
    private boolean hasNext(List<SAMRecord> nextRecord) {

        for (SAMRecord next : nextRecord)
            if (next != null)
                return true;

        return false;

    }

    /**
     * Inputs already in queryname order are used in place; every other input is replaced by a
     * sorted copy. Each reader is closed after its header is checked.
     */
    private List<File> sortBams(List<String> bams) throws IOException {

        List<File> files = new ArrayList<>();

        for (String bam : bams) {

            SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);
            SamInputResource sam = SamInputResource.of(new File(bam));
            SamReader reader = factory.open(sam);

            if (reader.getFileHeader().getSortOrder() != SAMFileHeader.SortOrder.queryname) {

                File sorted = sortBam(reader, bam);
                files.add(sorted);

            } else
                files.add(new File(bam));

            reader.close();

        }

        return files;

    }

    /**
     * Name of the cached sorted copy, placed next to the input.
     */
    public static String getTempFile(String input) throws IOException {
        return input + "_SBN_merge.bam";
    }

    /**
     * An existing cached file is reused without being rewritten. Otherwise the records are copied
     * through an unsorted-input writer whose header is set to queryname order, so the writer sorts
     * them by name.
     */
    private File sortBam(SamReader reader, String input) throws IOException {

        File outputFile = new File(getTempFile(input));

        if (!outputFile.exists()) {

            SamFileHeaderMerger headermerger = new SamFileHeaderMerger(SAMFileHeader.SortOrder.queryname, Arrays.asList(reader.getFileHeader()), true);

            SAMFileWriterFactory factory = new SAMFileWriterFactory();
            factory.setCreateIndex(false);
            SAMFileWriter writer = factory.makeBAMWriter(headermerger.getMergedHeader(), false, outputFile, 1);

            SAMRecordIterator iterator = reader.iterator();

            while (iterator.hasNext()) {

                SAMRecord record = iterator.next();

                writer.addAlignment(record);

            }

            iterator.close();

            writer.close();

        }

        return outputFile;

    }

}
