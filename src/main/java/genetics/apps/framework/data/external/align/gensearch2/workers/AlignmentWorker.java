/*
 * Aligns batches of sequencing reads to in-memory reference sequences on a worker thread: run
 * takes Record batches from one queue and puts Alignment batches of the same size on another. Each
 * read and its reverse complement are cut into seed hashes, which are looked up in the
 * ReferenceIndex, and the hits become candidates ranked by how many consistent neighbouring seeds
 * they have. Reference-and-direction groups are searched best first, and each candidate goes
 * through an ungapped match count, a greedy gap-aware extension and, when needed, Gotoh-based
 * split alignment, all scored on a per-base CIGAR of M, X, I, D and S letters. The second read of
 * a record is searched on the first read's reference where possible, and accepted CIGARs are
 * refined, end-trimmed and compressed. Scratch tables for seeds and candidates are fields
 * overwritten on each read, so one instance must not be used from two threads at once.
 */
package genetics.apps.framework.data.external.align.gensearch2.workers;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.AlignerTools;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.AlignmentBean;
import genetics.apps.framework.data.external.align.gensearch2.data.RawRead;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.index.IndexGenerator;
import genetics.apps.framework.data.external.align.gensearch2.index.ReferenceIndex;
import genetics.lib.algos.alignment.Gotoh;
import genetics.lib.algos.alignment.GotohFast;
import genetics.lib.algos.alignment.SimpleAlignment;
import genetics.lib.tools.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;

/**
 * Every read is aligned in two directions: the read as given (direction 0, forward) and its
 * reverse complement (direction 1); alignments of the reverse complement carry their position
 * encoded as -(position + 1).
 */
public class AlignmentWorker implements Runnable {


    private static final boolean USE_BWA_SCORES = false;

    /**
     * Number of passes in improveCigar; each pass calls AlignerTools.improveIndel and then
     * AlignerTools.normalizeIndel on the result of the previous pass.
     */
    private static final int IMPROVEMENT_LOOPS = 2;

    // Scores

    public static final int SCORE_MATCH = 3;
    /**
     * Per-base CIGAR scores applied by getCigarScore and getCutoffStart: 'M' adds 3, 'X' adds -3,
     * the first base of an indel run adds SCORE_INDEL, each further base adds
     * SCORE_INDEL_EXTENSION, and 'S' adds -1; a 100-base read that matches fully scores 300.
     */
    public static final int SCORE_MISMATCH = -3;
    public static final int SCORE_INDEL = -9;
    public static final int SCORE_SKIP = -1;
    /**
     * Not final: the second constructor lowers it to -1 when more indels are allowed. Its value is
     * passed as an int into Gotoh and GotohFast at construction, so a later change reaches
     * getCigarScore and the greedy indel scoring but not those two aligners.
     */
    public int SCORE_INDEL_EXTENSION = -2;

    /**
     * Number of bases scored ahead by calculateScoreForward and calculateScoreBackward when a
     * mismatch is weighed against an indel.
     */
    public final int SCORE_STEPS;

    /**
     * Drop in per-base weight from one look-ahead base to the next, so bases nearer the mismatch
     * count more.
     */
    public final int SCORE_STEP;
    /**
     * Look-ahead score when every base matches, computed by getMaxScore; getBestAlignmentAtPos
     * skips an indel size when even this perfect look-ahead plus the indel penalty cannot beat the
     * current best.
     */
    private final double SCORE_MAX;


    /**
     * Weight of the first look-ahead base; look-ahead sums are divided by 100, so a first-base
     * match contributes 3.0, the same as SCORE_MATCH.
     */
    public static final int SCORE_START = 300;

    // Edit operation types

    private static final int MISMATCH = 0;

    /**
     * The values 0, 1 and 2 are the bestType codes in getBestAlignmentAtPos (mismatch, skip read
     * bases, skip reference bases).
     */
    private static final int INSERT = 1;

    private static final int DELETE = 2;

    /**
     * Multiplier in isScoreGoodEnough; at 1.0 the threshold is simply (1 - errorMargin) *
     * readLength * SCORE_MATCH.
     */
    private static final double ERROR_MARGIN_GOODENOUGH = 1.0;

    // read proterties

    private boolean removeBadReads = false;

    /**
     * When true, the pruning breaks guarded by !fullSearch in findAlignmentOnReferences and
     * findBestAlignmentOnReference are not taken.
     */
    private boolean fullSearch = false;

    /**
     * Fraction of read length tolerated as mismatches: findBestAlignmentOnReference uses
     * ceil(length * errorMargin), so 0.05 on a 100-base read allows 5; alignRecord also compares
     * it with a CIGAR's mismatch percentage when removeBadReads is set.
     */
    private double errorMargin = 0.05; // between 0-1

    /**
     * Indel budget as a fraction of read length, with a floor of one: 0.02 on 100 bases gives
     * maxIndel 2.
     */
    private double indelPercentage = 0.02; // between 0-1
    /**
     * End region as a fraction of read length, with a floor of two bases: 0.07 on 100 bases gives
     * 7; improveCigar uses the same value as the longest end it may cut.
     */
    private double borderSkipPercentage = 0.07; // between 0-1

    private double precision = 1.0; // between 0-1

    /**
     * When set, AlignerTools.replaceNs runs on a copy of the read bases before hashing, so the
     * record's own bases are left as they were.
     */
    private boolean nReplacement = false;

    /**
     * When set, a read that finds no alignment under pruning is searched again over all groups
     * with fullSearch forced on.
     */
    private boolean improved = false;

    /**
     * When set, each newly accepted alignment is passed through AlignerTools.splice, which may
     * rewrite its CIGAR and returns an offset added to the position.
     */
    private boolean splicedAlignment = false;

    private boolean isRNA = false;

    /**
     * Longest single indel run the greedy extender tries; it also fixes the look-ahead length
     * chosen in the second constructor.
     */
    private int maxIndelSize = 1;

    // Index

    private ReferenceIndex index;

    // Queues

    private final BlockingQueue<Record[]> inputQueue;
    /**
     * Receives one Alignment array per input batch, with the same length and order as the records
     * taken.
     */
    private final BlockingQueue<Alignment[]> outputQueue;

    // References

    private byte[][] references;

    // Statistics

    private long reads1 = 0;
    /**
     * reads1 counts reads searched over all references, reads2 counts calls of
     * alignOnOneReference; run prints both when it ends.
     */
    private long reads2 = 0;

    /**
     * seeds sums the seed hits found by single-reference searches; seedExpand counts candidates
     * that reach the match-counting step.
     */
    private long seeds = 0;
    private long seedExpand = 0;

    private final long correctPrediction = 0;

    /**
     * Counts single-reference searches where the direction tried second won.
     */
    private long secondChoice = 0;

    // Aligner

    private final Gotoh gotoh;
    /**
     * Both aligners receive the same extension, opening and match scores; gotoh serves
     * getBestAlignmentAtPosGotohSplit, gotohFast the Fast and Permissive variants.
     */
    private final GotohFast gotohFast;

    /**
     * Summary of the best candidate of one reference in one direction.
     *
     */
    private static class CandidateGroup implements Comparable<CandidateGroup> {

        /**
         * Position of the reference in the references array.
         */
        private short index;

        /**
         * True for the read as given, false for its reverse complement; selects direction 0 or 1
         * of candidatesFirst.
         */
        private boolean forward;

        /**
         * Copied from the top candidate of the list for this reference and direction, the one
         * countNeighbours sorted first.
         */
        private int neighbours;
        private short alternatives;

        /**
         * Sum of expanded and preExpanded of the top candidate.
         */
        private short expanded;
        private int score;

        /**
         * Orders groups by score descending, then expanded descending, then alternatives
         * ascending, so Arrays.sort puts the most promising group first; scores 5 and 3 give 3 - 5
         * = -2, placing the 5 first. Empty groups keep score and expanded 0 and get alternatives
         * 254, so they sort after any non-empty group that ties them on the first two keys.
         */
        @Override
        public int compareTo(CandidateGroup o) {
            int otherScore = o.score;

            if (otherScore == this.score) {
                if (this.expanded == o.expanded) {
                    return this.alternatives - o.alternatives;
                } else {
                    return o.expanded - this.expanded;
                }
            } else {
                return otherScore - this.score;
            }
        }

    }

    /**
     * Comparator for the neighbours.
     *
     */
    private static class NeighbourComparator implements Comparator {

        /**
         * Higher score first; on a tie, more seeds on the exact diagonal (expanded plus
         * preExpanded), then a seed nearer the middle of the read (smaller middleDistance), then
         * fewer alternatives.
         */
        public int compare(Object o1, Object o2) {
            int candidate1Score = ((Candidate) o1).score;
            int candidate2Score = ((Candidate) o2).score;

            if (candidate1Score == candidate2Score) {
                Candidate c1 = (Candidate) o1;
                Candidate c2 = (Candidate) o2;

                if (c1.expanded + c1.preExpanded == c2.expanded + c2.preExpanded) {
                    if (c1.middleDistance == c2.middleDistance) {
                        return c1.alternatives - c2.alternatives;
                    } else {
                        return c1.middleDistance - c2.middleDistance;
                    }
                } else {
                    return c2.expanded + c2.preExpanded - (c1.expanded + c1.preExpanded);
                }
            } else {
                return candidate2Score - candidate1Score;
            }
        }
    }
    /**
     * Shared by every worker; the comparator keeps no state between calls.
     */
    private static final NeighbourComparator neighbourSorter = new NeighbourComparator();
    /**
     * Orders candidates by ascending refPosition, computed as a plain difference of the two
     * positions.
     */
    private static final Comparator positionSorter = new Comparator() {
        public int compare(Object o1, Object o2) {
            return ((Candidate) o1).refPosition - ((Candidate) o2).refPosition;
        }
    };

    /**
     * Sums the look-ahead weights value, value - step, and so on over steps terms, as if every
     * base matched, and divides by 100 to match calculateScoreForward. With value 300, step 15 and
     * 16 steps: 16 * 300 - 15 * (0 + 1 + ... + 15) = 4800 - 1800 = 3000, giving 30.0.
     */
    private static double getMaxScore(int value, int step, int steps) {
        double score = 0;
        for (int i = 0; i < steps; i++) {
            score += value;
            value -= step;
        }
        return score / 100.f;
    }

    /**
     * Aligner factory.
     *
     */
    public AlignmentWorker() {
        // Builds a worker with no queues, references, index or scratch tables; only methods that
        // work purely on their arguments, such as getCigarScore, cutCigar and the
        // alignment-at-position routines, are usable on it.
        inputQueue = null;
        outputQueue = null;

        int steps = 20;

        // Fixed look-ahead of 16 bases falling by 15 each, so SCORE_MAX is 30.0.
        SCORE_STEP = 15;
        SCORE_STEPS = 16;

        SCORE_MAX = getMaxScore(SCORE_START, SCORE_STEP, SCORE_STEPS);

        gotoh = new Gotoh(SCORE_INDEL_EXTENSION, SCORE_INDEL, SCORE_MATCH);
        gotohFast = new GotohFast(SCORE_INDEL_EXTENSION, SCORE_INDEL, SCORE_MATCH);

        totalSeedsPerReference = null;
        totalSeedsPosition = null;
        candidates = null;
        positions = null;
        forwardPositions = null;
        backwardPositions = null;
        uniqueness = null;
    }

    /**
     * Aligner factory.
     * @param inputQueue queue to read records from
     * @param outputQueue queue to output the aligned results
     * @param refBuffer memory buffer containing the whole reference data
     * @param index the index descriptor
     * @param options alignment options for the process
     */
    public AlignmentWorker(BlockingQueue<Record[]> inputQueue, BlockingQueue<Alignment[]> outputQueue, byte[][] refBuffer, ReferenceIndex index, AlignerOptions options) {

        // The queues, reference buffer and index are kept as the very objects passed in, while
        // everything read from options is copied into fields here.
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;


        this.references = refBuffer;

        this.index = index;

        /* Read options */
        this.errorMargin = options.getErrorMargin();
        this.indelPercentage = options.getIndelPercentage();
        this.borderSkipPercentage = options.getBorderSkipPercentage();

        this.maxIndelSize = options.getMaxIndelSize();


        this.fullSearch = options.isFullSearch();
        this.splicedAlignment = options.isSplicedAlignment();
        this.isRNA = options.isRNA();


        this.precision = options.getPrecision();

        this.nReplacement = options.replaceN();

        this.improved = options.doImproved();

        this.removeBadReads = options.removeBadReads();


        // Look-ahead length grows with maxIndelSize: for 1, steps = 23 / 3 + 1 = 8, SCORE_STEP =
        // 300 / 8 = 37, SCORE_STEPS = (int) 6.4 = 6 and SCORE_MAX = (300 + 263 + 226 + 189 + 152 +
        // 115) / 100 = 12.45; for 3, steps = 12, SCORE_STEP = 25 and SCORE_STEPS = 9.
        int steps = (18 + 5 * (maxIndelSize)) / 3 + 1;

        this.SCORE_STEP = AlignmentWorker.SCORE_START / steps;
        this.SCORE_STEPS = (int) (steps * 0.8);

        this.SCORE_MAX = getMaxScore(AlignmentWorker.SCORE_START, this.SCORE_STEP, this.SCORE_STEPS);

        // Must run before the two aligners are built, since they receive the extension score by
        // value.
        if (options.allowMoreIndels()) {
            this.SCORE_INDEL_EXTENSION = -1;
        }

        gotoh = new Gotoh(this.SCORE_INDEL_EXTENSION, AlignmentWorker.SCORE_INDEL, AlignmentWorker.SCORE_MATCH);
        gotohFast = new GotohFast(this.SCORE_INDEL_EXTENSION, AlignmentWorker.SCORE_INDEL, AlignmentWorker.SCORE_MATCH);

        // Scratch tables sized by reference count: seed counts are [reference][direction],
        // position sums [direction][reference], candidate lists [reference][direction], and seed
        // hits [direction][reference][seed][hit]; inner seed arrays start empty and are resized in
        // getReadCandidates.
        this.totalSeedsPerReference = new int[this.references.length][2];
        this.totalSeedsPosition = new long[2][this.references.length];
        this.candidates = new Candidate[this.references.length][2][];
        this.positions = new int[2][this.references.length][0][];

        // Per-hash output buffers that index.getAllIndexes fills with one hit array per reference.
        this.forwardPositions = new int[this.references.length][0];
        this.backwardPositions = new int[this.references.length][0];
        this.uniqueness = new int[2][0];

        System.out.println("Aligner created");
    }

    /**
     * Takes a batch, aligns its records one by one in order, and puts the results; the loop ends
     * only through an interrupt, after which the references and index are dropped and the counters
     * printed.
     */
    public void run() {
        Alignment[] temp = null;

        while (!(Thread.currentThread().isInterrupted())) {

            try {
                Record[] records = this.inputQueue.take();

                // A fresh array per batch, because the previous one has been handed to the output
                // queue's consumer.
                temp = new Alignment[records.length];

                int i = 0;
                Alignment alignment;
                for (Record record : records) {
                    alignment = alignRecord(record);
                    temp[(i++)] = alignment;
                }
                this.outputQueue.put(temp);

                // An empty batch is put back after its empty result so it stays on the queue for
                // other threads taking from it; this worker then takes again on its next turn.
                if (records.length == 0) {
                    this.inputQueue.put(records);
                }
            } catch (InterruptedException ex) {
                break;
            }
        }
        // Drops this worker's links to the shared reference data once it stops.
        references = null;
        this.index = null;

        System.out.println(Thread.currentThread().getName() + " reads " + (this.reads1 + this.reads2) + " " + this.reads1 + " " + this.reads2 + " seeds " + this.seeds + " expanded " + this.seedExpand + " second " + this.secondChoice + " correct " + this.correctPrediction);
    }

    /**
     * Create the positions list for the reference.
     * @param index Reference index object
     * @param references number of references
     * @param hashes forward and backward seed hashes
     * @param hashCount number of hashes per direction
     */
    public void getCandidatePositions(ReferenceIndex index, int references, int[][] hashes, int hashCount, int[][] uniqueness, int[][][][] positions, int[][] totalSeedsPerReference, long[][] totalSeedsPosition) {

        // Create positions

        for (int loop = 0; loop < hashCount; loop++) {
            // When the next hash is identical, this seed's lookup is skipped and every reference
            // gets an empty hit list, so a run of equal seeds is looked up only at its last
            // offset.
            if ((loop + 1 < hashCount) && (hashes[0][loop] == hashes[0][(loop + 1)])) {
                Arrays.fill(this.forwardPositions, EMTPY_INT);
            } else {
                // getAllIndexes fills forwardPositions with this seed's hits per reference and
                // receives totalSeedsPosition[0] for per-reference updates; createCandidates later
                // divides those by the seed counts to get an average position. Its return value
                // becomes the seed's uniqueness.
                uniqueness[0][loop] = index.getAllIndexes(hashes[0][loop], this.forwardPositions, totalSeedsPosition[0]);
            }
            if ((loop + 1 < hashCount) && (hashes[1][loop] == hashes[1][(loop + 1)])) {
                Arrays.fill(this.backwardPositions, EMTPY_INT);
            } else {
                uniqueness[1][loop] = index.getAllIndexes(hashes[1][loop], this.backwardPositions, totalSeedsPosition[1]);
            }
            // Stores the hit arrays by [direction][reference][seed] and adds their lengths to the
            // per-reference totals, which the caller must have zeroed.
            for (int i = 0; i < references; i++) {
                positions[0][i][loop] = this.forwardPositions[i];
                positions[1][i][loop] = this.backwardPositions[i];
                totalSeedsPerReference[i][0] += this.forwardPositions[i].length;
                totalSeedsPerReference[i][1] += this.backwardPositions[i].length;
            }
        }
    }

    /**
     * @param readLength length of the read
     * @param totalSeeds size of seeds list
     * @param positionsSorted global seeds positioned sorted
     * @return neighbours count per seed
     */
    public int[] createNeighbourCounter(int readLength, int totalSeeds, int[] positionsSorted) {
        // For each seed in ascending position order, counts later seeds within 2 * readLength
        // whose position differs, crediting both seeds. With positions 100, 100, 150, 500 and
        // readLength 100 the margin is 200: each 100 pairs with 150, and 500 pairs with none,
        // giving 1, 1, 2, 0.
        int[] neighbours = new int[totalSeeds];

        int current;
        int counter;

        int neighbourMargin = readLength * 2;

        for (int i = 0; i < totalSeeds; i++) {
            current = positionsSorted[i];
            counter = 0;

            // Stopping at the first seed beyond the margin is valid only because positionsSorted
            // is ascending.
            for (int loop = i + 1; (loop < totalSeeds) && (positionsSorted[loop] - current < neighbourMargin); loop++) {
                if (positionsSorted[loop] != current) {
                    counter++;
                    neighbours[loop]++;
                }
            }
            neighbours[i] = (neighbours[i] + counter);
        }

        return neighbours;
    }

    /**
     * Merge all seeds position into one sorted array.
     * @param positions a table of seeds positions
     * @param totalSeeds number of seeds in the table positions
     * @return all positions merged sorted by the position
     */
    public int[] makeSortedPos(int[][] positions, int totalSeeds) {
        // totalSeeds must equal the summed row lengths: a smaller value makes arraycopy throw, a
        // larger one leaves zeros that sort to the front.
        int[] positionsSorted = new int[totalSeeds];
        int sortedIndex = 0;

        for (int i = 0; i < positions.length; i++) {
            System.arraycopy(positions[i], 0, positionsSorted, sortedIndex, positions[i].length);
            sortedIndex += positions[i].length;
        }
        Arrays.sort(positionsSorted);

        return positionsSorted;
    }

    /**
     * Create candidates with all scores counted.
     * @param readLength length of the read
     * @param positions positions list
     * @param uniqueness uniqueness of each candidate
     * @param totalSeeds number of seeds in the positions list
     * @param totalPositions total value of all positions
     * @param pieceLength length of each seed
     * @return sorted prepared candidates for the alignment
     */
    private Candidate[] createCandidates(int readLength, int[][] positions, int[] uniqueness, int totalSeeds, long totalPositions, int pieceLength) {
        // Zero seeds return the shared empty array, which also avoids dividing by zero in the
        // average below.
        if (totalSeeds == 0) {
            return EMPTY_CANDIDATE;
        } else {
            // The mean hit position, truncated to int, becomes the split value that
            // sortedCandidateList uses to place hits in two parts.
            return getProbableCandidates(positions, uniqueness, totalSeeds, readLength, (int) (totalPositions / totalSeeds), pieceLength);
        }
    }

    /**
     * Shared zero-length results for a seed without hits and a list without candidates; having no
     * elements, they cannot be changed by any caller.
     */
    private static final int[] EMTPY_INT = new int[0];

    private static final Candidate[] EMPTY_CANDIDATE = new Candidate[0];

    /**
     * Per-read seed counts [reference][direction] and position sums [direction][reference], zeroed
     * at the start of getReadCandidates and filled by getCandidatePositions.
     */
    private final int[][] totalSeedsPerReference;
    private final long[][] totalSeedsPosition;

    /**
     * Returned directly by getReadCandidates, so its lists are valid only until this worker
     * processes the next read.
     */
    private final Candidate[][][] candidates;

    /**
     * Seed hits by [direction][reference][seed offset]; each inner array is the hit list from the
     * index.
     */
    private final int[][][][] positions;

    final int[][] forwardPositions;
    final int[][] backwardPositions;
    /**
     * Per-direction uniqueness value for each seed offset, as returned by getAllIndexes.
     */
    final int[][] uniqueness;

    /**
     * maxTesting in findBestAlignmentOnReference is max(10, 0.75 * candidates): 40 candidates give
     * 30, 8 give 10.
     */
    private static final double MAX_TESTING_PERCENTAGE = 0.75;

    /**
     * Generate seeds list.
     * @param index Reference index object
     * @param references number of references
     * @param readLength length of the read
     * @param hashes forward and backward seed hashes
     * @param pieceLength length of each seed
     * @return possible seeds positions per reference per position forward and backward
     */
    private Candidate[][][] getReadCandidates(ReferenceIndex index, int references, int readLength, int[][] hashes, int pieceLength) {
        // One hash per seed offset; both directions have the same count.
        int hashCount = hashes[0].length;

        // The uniqueness rows are reallocated only when the hash count changes, so reads of equal
        // length reuse them.
        if (this.uniqueness[0].length != hashCount) {
            this.uniqueness[0] = new int[hashCount];
            this.uniqueness[1] = new int[hashCount];
        }

        // Totals are accumulated with += in getCandidatePositions, so they are reset here for
        // every read.
        for (int i = 0; i < references; i++) {
            this.totalSeedsPerReference[i][0] = 0;
            this.totalSeedsPerReference[i][1] = 0;
            this.totalSeedsPosition[0][i] = 0;
            this.totalSeedsPosition[1][i] = 0;
            // Seed tables for each reference follow the hash count too; for equal counts the old
            // rows are overwritten in place.
            if (hashCount != this.positions[0][i].length) {
                this.positions[0][i] = new int[hashCount][];
                this.positions[1][i] = new int[hashCount][];
            }
        }

        getCandidatePositions(index, references, hashes, hashCount, this.uniqueness, this.positions, this.totalSeedsPerReference, this.totalSeedsPosition);

        // Each reference and direction gets its own candidate list from that reference's seed rows
        // and the shared uniqueness row.
        for (int loop = 0; loop < references; loop++) {
            this.candidates[loop][0] = createCandidates(readLength, this.positions[0][loop], this.uniqueness[0], this.totalSeedsPerReference[loop][0], this.totalSeedsPosition[0][loop], pieceLength);
            this.candidates[loop][1] = createCandidates(readLength, this.positions[1][loop], this.uniqueness[1], this.totalSeedsPerReference[loop][1], this.totalSeedsPosition[1][loop], pieceLength);
        }

        return this.candidates;
    }

    /**
     * Generate seeds list for a reference.
     * @param index Reference index object
     * @param indexId the reference to search on
     * @param readLength length of the read
     * @param hashes seed hashes of the read
     * @param pieceLength length of each seed
     * @return possible seeds positions
     */
    private Candidate[] getReadCandidatesForReference(ReferenceIndex index, int indexId, int readLength, int[] hashes, int pieceLength) {
        // Works on freshly allocated arrays instead of the worker's scratch tables, looking up
        // each hash in one reference only.
        int loop = 0;
        int totalSeeds = 0;
        long totalPositions = 0L;

        int[][] positions = new int[hashes.length][];
        int[] uniqueness = new int[hashes.length];


        for (; loop < hashes.length; loop++) {

            positions[loop] = index.getIndexes(hashes[loop], indexId);

            for (int refIndex : positions[loop]) {
                totalPositions += (long) refIndex;
            }
            // Uniqueness here is the number of hits of the seed in this reference.
            uniqueness[loop] = positions[loop].length;
            totalSeeds += positions[loop].length;
        }


        if (totalSeeds == 0) {
            return EMPTY_CANDIDATE;
        }

        // Only reads with at least one hit add to the seeds counter.
        this.seeds += (long) totalSeeds;

        for (; loop < positions.length; loop++) {
            positions[loop] = EMTPY_INT;
        }

        // Average hit position, truncated, as in createCandidates.
        return getProbableCandidates(positions, uniqueness, totalSeeds, readLength, (int) (totalPositions / totalSeeds), pieceLength);
    }

    /**
     * Sort the array partially from the start until the max value using the given comparator.
     * @param array array to sort
     * @param start starting position of the array
     * @param max max position of the array
     * @param comp comparator to use
     */
    public static void insertionSrt(Candidate[] array, int start, int max, Comparator comp) {
        // Insertion sort of array[start, max) under comp; an item moves left only past elements
        // comp ranks strictly after it, so equal elements keep their order.
        for (int i = start + 1; i < max; i++) {
            int j = i;
            Candidate item = array[i];
            while (j > 0) {
                if (comp.compare(item,array[(j - 1)]) < 0) {
                    array[j] = array[(j - 1)];
                    j--;
                } else {
                    break;
                }
            }
            array[j] = item;
        }
    }

    /**
     * Sort the array partially from the start until the max value by position.
     * @param array array to sort
     * @param start starting position of the array
     * @param max max position of the array
     */
    public static void insertionSrtPos(Candidate[] array, int start, int max) {
        // The same insertion sort specialised to refPosition, avoiding comparator calls; equal
        // positions keep their order.
        for (int i = start + 1; i < max; i++) {
            int j = i;
            Candidate item = array[i];
            int iRefPos = item.refPosition;
            while (j > 0) {
                if (iRefPos < array[(j - 1)].refPosition) {
                    array[j] = array[(j - 1)];
                    j--;
                } else {
                    break;
                }
            }
            array[j] = item;
        }
    }

    /**
     * Ranges where high - low is under 50 go to insertion sort instead of being partitioned.
     */
    private static final int TINY_SIZE = 50;

    /**
     * Sort the array from low to high (inclusive) by position using quicksort, with insertion sort for small ranges.
     * @param array array to sort
     * @param low first position of the range
     * @param high last position of the range
     */
    public static void mixSortPos(Candidate[] array, int low, int high) {
        // Quicksort on refPosition over the inclusive range low..high, pivoting on the middle
        // element's position.
        if (low >= high) {
            return;
        }

        int length = high - low;

        if (length < TINY_SIZE) {
            // insertionSrtPos takes an exclusive end, hence high + 1.
            insertionSrtPos(array, low, high + 1);
            return;
        }

        int middle = low + length / 2;
        int pivot = array[middle].refPosition;

        int i = low, j = high;

        // Hoare-style partition: i skips elements below the pivot, j skips those above, and
        // out-of-place pairs are swapped; on exit, low..j holds positions no larger than the pivot
        // and i..high positions no smaller.
        while (i <= j) {
            while (array[i].refPosition < pivot) {
                i++;
            }
            while (array[j].refPosition > pivot) {
                j--;
            }
            if (i <= j) {
                Candidate temp = array[i];
                array[i] = array[j];
                array[j] = temp;
                i++;
                j--;
            }
        }

        // Each side is sorted only when it holds more than one element.
        if (low < j) {
            mixSortPos(array, low, j);
        }
        if (high > i) {
            mixSortPos(array, i, high);
        }
    }

    /**
     * Create and sort candidates.
     * @param positions list of all seeds positions
     * @param uniqueness the uniqueness for each seed
     * @param seeds number of seeds in the read
     * @param readLength size of the read
     * @param average average of all positions values
     * @param pieceLength size of the seed
     * @return a list of candidates sorted
     */
    private Candidate[] getProbableCandidates(int[][] positions, int[] uniqueness, int seeds, int readLength, int average, int pieceLength) {
        // Candidates must be in ascending position order before countNeighbours, whose inner loop
        // stops at the first candidate beyond the neighbour margin.
        Candidate[] canditates = sortedCandidateList(positions, uniqueness, seeds, average);

        return countNeighbours(canditates, readLength, pieceLength);
    }

    /**
     * Alternative method to merge positions with global sorting.
     * @param positions list of all seeds positions
     * @param uniqueness the uniqueness for each seed
     * @param seeds number of seeds in the read
     * @param readLength size of the read
     * @param average values of all positions values
     * @param pieceLength size of the seed
     * @return the list of candidates for the positions sorted
     */
    private Candidate[] getProbableCandidatesCompact(int[][] positions, int[] uniqueness, int seeds, int readLength, int average, int pieceLength) {
        // Builds candidates in seed order and, for each, scans the raw hit rows of seeds at least
        // pieceLength further in the read, finding the matching candidate object by a linear
        // search over later entries, so cost grows with seeds times hits.
        Candidate[] canditates = new Candidate[seeds];

        int cIndex = 0;
        int[] temp;
        int middleDistance;

        int loop;
        Candidate cand;
        Candidate neighbour;
        int basePos;
        int lowerIndex;
        int upperIndex;
        short maxNeighbours;

        for (int i = 0; i < positions.length; i++) {
            temp = positions[i];

            // middleDistance is the seed index's distance from the middle index: with 10 seeds,
            // seed 2 gets |2 - 5| = 3.
            middleDistance = Math.abs(i - (positions.length / 2));
            for (loop = 0; loop < temp.length; loop++) {
                canditates[(cIndex++)] = new Candidate(i, temp[loop], (short) uniqueness[i], middleDistance);
            }
        }


        cIndex = 0;

        int neighbourMargin = readLength * 2;
        // A neighbour may lie at most 60% of the read length further on the reference than in the
        // read: for a 100-base read and a read gap of 20, a reference gap up to 80 still counts.
        int maxIndelLength = (int) (readLength * 0.6);

        lowerIndex = 0;
        upperIndex = seeds - 1;
        int x;
        int tempCandIndex;
        int tempPos;
        int distance;
        Candidate[] canditatesPresorted = new Candidate[seeds];

        maxNeighbours = (short) (readLength / pieceLength);

        for (int i = 0; i < seeds; i++) {
            cand = canditates[i];
            basePos = cand.refPosition;
            int maxPosition = basePos + neighbourMargin;
            neighbour = null;

            for (loop = cand.readPosition + pieceLength; loop < positions.length; loop++) {
                temp = positions[loop];
                for (x = 0; x < temp.length; x++) {
                    tempPos = temp[x];

                    if (tempPos > maxPosition) {
                        continue;
                    }

                    distance = Math.abs(tempPos - basePos);

                    // Rejects hits beyond the margin, at the same reference position, not later in
                    // the read, or with a reference gap too large for the read gap.
                    if ((distance > neighbourMargin) || (tempPos == basePos) || (loop <= cand.readPosition) || (loop - cand.readPosition + maxIndelLength < distance)) {
                        continue;
                    }

                    neighbour = null;

                    for (tempCandIndex = i + 1; tempCandIndex < seeds; tempCandIndex++) {
                        if (canditates[tempCandIndex].readPosition == loop && canditates[tempCandIndex].refPosition == tempPos) {
                            neighbour = canditates[tempCandIndex];
                            break;
                        }
                    }

                    if (neighbour != null) {
                        neighbour.neighbours += 1;
                        cand.neighbours += 1;

                        cand.alternatives = (short) Math.min(uniqueness[loop], cand.alternatives);

                        // A neighbour extends the exact block only if it sits on the next piece
                        // along the same diagonal, that is, both its read and reference positions
                        // equal the candidate's plus (expanded + 1) * pieceLength.
                        if (((basePos + (cand.expanded + 1) * pieceLength) != tempPos) || ((cand.readPosition + (cand.expanded + 1) * pieceLength) != loop)) {
                            continue;
                        }

                        cand.expanded += 1;
                        neighbour.preExpanded += 1;

                    }
                }
            }

            // Neighbours are capped at the number of whole seeds that fit in the read: 100 / 12 =
            // 8.
            cand.neighbours = (short) Math.min(maxNeighbours, cand.neighbours);

            // Candidates with no neighbours fill the array from the back, so only the front part
            // up to lowerIndex needs sorting.
            if (cand.neighbours == 0) {
                canditatesPresorted[(upperIndex--)] = cand;
            } else {
                canditatesPresorted[(lowerIndex++)] = cand;
            }
        }


        // Up to 150 entries use insertionSrt; longer runs use Arrays.sort, which is stable for
        // objects, so equal candidates keep their order either way.
        if (lowerIndex <= 150) {
            insertionSrt(canditatesPresorted, 0, lowerIndex, neighbourSorter);
        } else {
            Arrays.sort(canditatesPresorted, 0, lowerIndex, neighbourSorter);
        }

        return canditatesPresorted;
    }

    /**
     * Old method to sort the canditate list by position, sorting each half with insertion sort.
     */
    public static void sortPositionOld(Candidate[] canditates, int middle) {
        // Each half becomes ascending by position on its own; the halves are not merged.
        insertionSrtPos(canditates, 0, middle);
        insertionSrtPos(canditates, middle, canditates.length);
    }

    /**
     * Old method to sort the canditate list by position, sorting each half with insertion sort.
     * @param canditates the candidates to sort
     * @param middle end of the first half
     * @return the sorted candidates
     */
    public static Candidate[] sortPositionOld(Candidate[] canditates, int middle, int lowerAverage, int upperAverage) {
        // The same two independent half sorts, returning the array it was given.
        insertionSrtPos(canditates, 0, middle);
        insertionSrtPos(canditates, middle, canditates.length);

        return canditates;
    }

    /**
     * Merge positions and return the sorted canditate list.
     * @param positions list of all seeds positions
     * @param seeds number of seeds in the read
     * @param average values of all positions values
     * @return the list of candidates for the positions sorted (uniqueness is the number of positions of the seed)
     */
    public static Candidate[] sortedCandidateListMerge(int[][] positions, int seeds, int average) {
        // k-way merge: each round takes the smallest head among the rows and advances that row, so
        // rows [5, 9] and [7] give 5, 7, 9. seeds must not exceed the total number of hits, since
        // every round needs a head to pick; exhausted rows are marked -1.
        Candidate[] canditates = new Candidate[seeds];

        int[] listPos = new int[positions.length];


        int bestIndex;
        int candidateIndex = 0;
        while (candidateIndex < seeds) {

            bestIndex = -1;
            int bestValue = Integer.MAX_VALUE;
            int tempPos;

            for (int i = 0; i < listPos.length; i++) {
                tempPos = listPos[i];

                if ((tempPos < 0) || (tempPos >= positions[i].length)) {
                    listPos[i] = -1;
                } else if (positions[i][tempPos] < bestValue) {
                    bestValue = positions[i][tempPos];
                    bestIndex = i;
                }
            }

            int middleDistance = Math.abs(bestIndex - (positions.length / 2));
            // Uniqueness here is the row length, the number of hits of that seed.
            canditates[(candidateIndex++)] = new Candidate(bestIndex, bestValue, (short) positions[bestIndex].length, middleDistance);

            listPos[bestIndex] += 1;
        }

        return canditates;
    }

    /**
     * Sort the canditate list by partially splitting the list in half and sort partially each half.
     * @param positions list of all positions
     * @param seeds number of seeds in the read
     * @param average values of all positions values
     * @return the list of candidates for the positions
     */
    public Candidate[] sortedCandidateList(int[][] positions, int[] uniqueness, int seeds, int average) {
        // Splits hits around the average position, then sorts each part by position. Rows are read
        // as ascending: the scan stops at the first hit not below the average and sends that hit
        // and all later ones to the back, so with average 500 the row 100, 400, 700, 900 puts 100
        // and 400 at the front and 900 then 700 at the back.
        Candidate[] canditates = new Candidate[seeds];

        int lowerIndex = 0;

        int upperIndex = canditates.length - 1;

        int positionsLength = positions.length;

        for (int i = 0; i < positionsLength; i++) {
            int[] tempList = positions[i];
            short count = (short) tempList.length;
            int middleDistance;
            short uniq;

            if (count > 0) {
                middleDistance = Math.abs(i - (positionsLength / 2));
                uniq = (short) uniqueness[i];

                int lowerLoop = 0;

                while (true) {
                    int refIndex = tempList[lowerLoop];
                    if (refIndex < average) {
                        canditates[(lowerIndex++)] = new Candidate(i, refIndex, uniq, middleDistance);
                        lowerLoop++;
                        if (lowerLoop < count) {
                            continue;
                        }
                    }
                    for (int loop = count - 1; loop >= lowerLoop; loop--) {
                        canditates[(upperIndex--)] = new Candidate(i, tempList[loop], uniq, middleDistance);
                    }
                    break;
                }
            }
        }

            // With ascending rows every front entry lies below every back entry, so sorting the
            // two parts separately yields a fully sorted array; an empty part gives low >= high
            // and returns at once.
            mixSortPos(canditates, 0, lowerIndex - 1);
            mixSortPos(canditates, lowerIndex, canditates.length - 1);

        return canditates;
    }

    /**
     * Count how many neighbours each seed candidate has.
     * @param canditates the candidates
     * @param readLength size of the read
     * @param pieceLength size of each seed
     * @return sorted candidates
     */
    private Candidate[] countNeighbours(Candidate[] canditates, int readLength, int pieceLength) {

        // Requires candidates in ascending reference position. For each base candidate it scans
        // forward while the reference gap stays within 2 * readLength, counting a later candidate
        // as a neighbour when it is at a different position, starts at least pieceLength later in
        // the read, differs in read position from the last one counted, and its reference gap
        // exceeds the read gap by no more than 60% of the read length; each pairing is credited to
        // both.
        int candidatesCount = canditates.length;

        Candidate[] canditatesPresorted = new Candidate[candidatesCount];

        int lowerIndex = 0;
        int upperIndex = candidatesCount - 1;
        int neighbourMargin = readLength * 2;
        int maxIndelLength = (int) (readLength * 0.6);// TODO: put in constants

        Candidate base;
        Candidate temp;

        int basePos;
        short neighbours;
        short uniqueness;
        short expanded;
        int lastPos;
        short maxNeighbours = (short) (readLength / pieceLength);

        for (int i = 0; i < candidatesCount; i++) {

            base = canditates[i];
            basePos = base.refPosition;
            // Starts from the neighbours that earlier base candidates already credited to this
            // one.
            neighbours = base.neighbours;
            uniqueness = base.alternatives;
            expanded = 0;

            lastPos = -1;

            for (int loop = i + 1; loop < candidatesCount; loop++) {
                temp = canditates[loop];

                if (temp.refPosition - basePos > neighbourMargin) {
                    break;
                }

                if (temp.refPosition == basePos || temp.readPosition <= base.readPosition) {
                    continue;
                }

                // The lastPos check keeps consecutive hits of one seed from being counted more
                // than once in a row.
                if (!((lastPos != temp.readPosition) && (temp.readPosition - base.readPosition + maxIndelLength >= temp.refPosition - basePos) && (base.readPosition + pieceLength <= temp.readPosition))) {
                    continue;
                }

                temp.neighbours += 1;

                neighbours += 1;
                // Counts an exact continuation on the same diagonal and marks it as preExpanded on
                // the later candidate. With pieceLength 10, a base at reference 1000 and read 0
                // followed by candidates at 1010/10 and 1020/20 gets expanded 2, adding 2 to its
                // score on top of its neighbours.
                if (((basePos + (expanded + 1) * pieceLength) == temp.refPosition) && ((base.readPosition + (expanded + 1) * pieceLength) == temp.readPosition)) {

                    temp.preExpanded += 1;
                    expanded += 1;
                }
                // The smallest alternatives value seen along the chain is passed to each neighbour
                // and kept for the base.
                uniqueness = (short) Math.min(uniqueness, temp.alternatives);
                temp.alternatives = uniqueness;

                lastPos = temp.readPosition;
            }

            // Capped at readLength / pieceLength, for example 100 / 10 = 10.
            if (neighbours > maxNeighbours) {
                neighbours = maxNeighbours;
            }

            base.neighbours = neighbours;
            base.alternatives = uniqueness;

            base.expanded = expanded;

            // The score combines neighbour support with the length of the exact diagonal block on
            // both sides.
            base.score = (short) (neighbours + (expanded + base.preExpanded));

            if (neighbours == 0) {
                canditatesPresorted[(upperIndex--)] = base;
            } else {
                canditatesPresorted[(lowerIndex++)] = base;
            }
        }

        if (lowerIndex <= 150) {
            insertionSrt(canditatesPresorted, 0, lowerIndex, neighbourSorter);
        } else {
            Arrays.sort(canditatesPresorted, 0, lowerIndex, neighbourSorter);
        }

        return canditatesPresorted;
    }

    /**
     * Is this score enough for this length?
     * @param score score of a target alignment
     * @param readLength size of the read
     * @return true enough to stop searching
     */
    private boolean isScoreGoodEnough(int score, int readLength) {
        // For errorMargin 0.05 and 100 bases the threshold is 0.95 * 100 * 3 = 285.
        return score >= ((1 - errorMargin) * readLength * AlignmentWorker.SCORE_MATCH * (ERROR_MARGIN_GOODENOUGH));
    }

    /**
     * Calculate all hashes for the given read.
     * @param forward read
     * @param backward reverse complement of the read
     * @param piecesLength size of the seeds
     * @return forward and backwards hashes
     */
    private int[][] getReadHashes(byte[] forward, byte[] backward, int piecesLength) {

        // One hash per offset from 0 to length - piecesLength - 1: a 100-base read with 12-base
        // seeds gives 88 hashes per direction, and offset i of the backward row hashes the reverse
        // complement.
        int length = forward.length - piecesLength;
        int[][] hashes = new int[2][length];

        for (int i = 0; i < length; i++) {
            hashes[0][i] = IndexGenerator.customhash(forward, i);
            hashes[1][i] = IndexGenerator.customhash(backward, i);
        }

        return hashes;
    }

    /**
     * Align the given read on all references.
     * @param read to align
     * @return AlignmentBean containing the alignment data for this target
     */
    private AlignmentBean alignOnAllReferences(RawRead read) {
        // Hashes both directions, collects candidates on every reference, ranks
        // reference-direction groups and searches them; a missing or too-short read, or no passing
        // alignment, gives null.
        int piecesLength = index.getIndexPiecesLength();

        if ((read == null) || (read.getDNAString().length < piecesLength)) {
            return null;
        }

        this.reads1 += 1L;
        // Copied so that N replacement does not change the record; improveCigar later works on the
        // record's own bases.
        byte[] forward = Arrays.copyOf(read.getDNAString(), read.getDNAString().length);

        if (this.nReplacement) {
            AlignerTools.replaceNs(forward);
        }

        byte[] backward = Utils.reverseComplement(forward);

        int[][] hashes = getReadHashes(forward, backward, piecesLength);

        // candidatesFirst is the worker's scratch table, so it stays valid only during this read.
        Candidate[][][] candidatesFirst = getReadCandidates(index, references.length, forward.length, hashes, piecesLength);

        // Two groups per reference: slot 2i for the read as given, 2i + 1 for its reverse
        // complement.
        CandidateGroup[] candidateGroups = new CandidateGroup[candidatesFirst.length * 2];

        long totalCandidates = 0;
        CandidateGroup group;
        for (int i = 0; i < candidatesFirst.length; i++) {

            // create forward

            group = new CandidateGroup();
            group.index = (short) i;
            group.forward = true;
            if (candidatesFirst[i][0].length > 0) {
                totalCandidates += candidatesFirst[i][0].length;
                group.score = candidatesFirst[i][0][0].score;
                group.neighbours = candidatesFirst[i][0][0].neighbours;
                group.alternatives = candidatesFirst[i][0][0].alternatives;
                group.expanded = (short) (candidatesFirst[i][0][0].expanded + candidatesFirst[i][0][0].preExpanded);
            } else {
                // An empty list keeps score 0 and gets alternatives 254, so it ranks behind
                // non-empty groups with the same score and expanded count.
                group.alternatives = 254;
            }
            candidateGroups[(i * 2)] = group;

            // create reverse

            group = new CandidateGroup();
            group.index = (short) i;
            group.forward = false;
            if (candidatesFirst[i][1].length > 0) {
                totalCandidates += candidatesFirst[i][1].length;
                group.score = candidatesFirst[i][1][0].score;
                group.neighbours = candidatesFirst[i][1][0].neighbours;
                group.alternatives = candidatesFirst[i][1][0].alternatives;
                group.expanded = (short) (candidatesFirst[i][1][0].expanded + candidatesFirst[i][1][0].preExpanded);
            } else {
                group.alternatives = 254;
            }
            candidateGroups[(i * 2 + 1)] = group;
        }

        Arrays.sort(candidateGroups);

        AlignmentBean best = null;

        // Only happens with no references at all.
        if (candidateGroups.length == 0) {
            return null;
        }

        // Negative while no alignment exists: the pruning rules read a negative value as the top
        // group's score with its sign flipped, so a top score of 8 gives -8.
        int bestNeighbours = -candidateGroups[0].score;

        // For 100 bases with 12-base seeds: 100 / 12 / 4 = 2.
        int requiredCandidates = Math.max(1, (forward.length / piecesLength / 4));


        best = findAlignmentOnReferences(piecesLength, forward, backward, candidatesFirst, candidateGroups,
                best, bestNeighbours, requiredCandidates, this.fullSearch);


        // With improved mode on, a pruned search that found nothing is repeated over every group.
        if (this.improved && !this.fullSearch && best == null) {
            best = findAlignmentOnReferences(piecesLength, forward, backward, candidatesFirst, candidateGroups,
                    best, bestNeighbours, requiredCandidates, true);
        }


        return best;
    }

         /**
          * Visits groups from best to worst, aligning each on its reference and direction and
          * keeping the highest score; a later equal score is not taken but marks the kept result
          * with alignment score 0. Reverse-complement results get position -(p + 1), so 250
          * becomes -251.
          */
         private  AlignmentBean findAlignmentOnReferences(final int piecesLength, final byte[] forward, final byte[] backward, final Candidate[][][] candidatesFirst, final CandidateGroup[] candidateGroups,
                                                         AlignmentBean best, int bestNeighbours, final int requiredCandidates, boolean fullSearch) {
             int tested = 0;
                int indexId;
                int direction;

                int bestScore = 0;

                for (int i = 0; i < candidateGroups.length; i++) {
                    indexId = candidateGroups[i].index;
                    direction = candidateGroups[i].forward ? 0 : 1;

                    if (!fullSearch) {

                            if (best == null) {
                                // Without a result yet, a group scoring under half the top score
                                // and with no exact diagonal block is skipped once more than
                                // max(4, groups / 4) have been tested: a top score of 8 skips
                                // groups scoring 3 or less.
                                if ((((-bestNeighbours * 1) /  2) > candidateGroups[i].score) && (candidateGroups[i].expanded == 0) && (tested > Math.max(4, (candidateGroups.length / 4)))) {
                                    continue;
                                }
                            } else if ((bestNeighbours >= requiredCandidates) && ((bestNeighbours - candidateGroups[i].score) > 1) && ((candidateGroups[i].score <= (2 * bestNeighbours / 3)) || ((candidateGroups[i].score == 0) && (bestNeighbours >= 0))) || (isScoreGoodEnough(best.getScore(), forward.length) && (((bestNeighbours >= candidateGroups[i].score * 2) && ((bestNeighbours - candidateGroups[i].score) >= 2)) || (tested > candidateGroups.length / 2)))) {
                                break;
                            }
                        }

                    // bestGroup is true when this group ties the top group's score; bestScore lets
                    // the reference search tighten its error limits.
                    AlignmentBean tempAlignment = findBestAlignmentOnReference(piecesLength, references[indexId], candidateGroups[i].forward ? forward : backward, candidatesFirst[indexId][direction], bestNeighbours, (candidateGroups[0].score == candidateGroups[i].score), bestScore, fullSearch);

                    // Counts every group actually aligned, found or not, for the pruning rules
                    // above.
                    tested++;
                    if (tempAlignment != null) {
                        if ((best == null) || (best.getScore() <= tempAlignment.getScore())) {
                            if ((best != null) && (tempAlignment.getScore() == best.getScore())) {
                                // An equal score marks the kept alignment as ambiguous with
                                // alignment score 0, and the search ends if that score is the
                                // maximum of 3 per base.
                                best.setAlignmentScore((byte) 0);
                                if (best.getScore() == forward.length * AlignmentWorker.SCORE_MATCH) {
                                    break;
                                }
                            } else {
                                best = tempAlignment;
                                // Taking the new result's neighbour count makes bestNeighbours
                                // non-negative, which moves the pruning above into its second
                                // branch.
                                bestNeighbours = best.getNeighbours();
                                best.setIndex(indexId);

                                if (!(candidateGroups[i]).forward) {
                                    best.setPos(-(best.getPosition() + 1));
                                }

                                bestScore = best.getScore();
                            }
                        }
                    }
                }
                return best;
    }

    /**
     * Aligns the first read on all references; if it aligns, the second read is tried on the same
     * reference, and on all references again when that fails and there is more than one. If the
     * first read fails, the second is searched everywhere and the first is then retried on the
     * second's reference.
     */
    private Alignment alignRecord(Record record) {
        int indexIdFirst = -1;
        int indexIdSecond = -1;

        AlignmentBean first = alignOnAllReferences(record.getFirst());

        // A bean without CIGAR is a rejected alignment, so only a CIGAR fixes the reference index.
        if ((first != null) && (first.getCigar() != null)) {
            indexIdFirst = first.getIndex();
        }

        AlignmentBean second = null;
        if (indexIdFirst < 0) {
            second = alignOnAllReferences(record.getSecond());
            if ((second != null) && (second.getCigar() != null) && ((first == null) || (first.getCigar() == null))) {
                first = alignOnOneReference(index, second.getIndex(), this.references[second.getIndex()], record.getFirst(), ((second != null) ? second.getPosition() : 0));
                if ((first != null) && (first.getCigar() != null)) {
                    indexIdFirst = first.getIndex();
                }
            }
        } else if (record.getSecond() != null) {
            second = alignOnOneReference(index, indexIdFirst, this.references[indexIdFirst], record.getSecond(), ((first != null) ? first.getPosition() : 0));
            if (((second == null) || (second.getCigar() == null)) && (references.length > 1)) {
                second = alignOnAllReferences(record.getSecond());
            }
        }

        if ((second != null) && (second.getCigar() != null)) {
            indexIdSecond = second.getIndex();
        }

        String cigarFirst = null;
        String cigarSecond = null;
        RawRead firstRead = record.getFirst();
        RawRead secondRead = record.getSecond();

        int positionFirst = 0;
        int positionPair = 0;

        byte scoreFirst = 0;
        byte scoreSecond = 0;

        // With removeBadReads on, a CIGAR whose mismatch percentage exceeds errorMargin is dropped
        // and the read is reported with a null CIGAR and position 0.
        if ((first != null) && (first.getCigar() != null) && (!(removeBadReads) || (AlignerTools.getMismatchPercentage(first.getCigar()) <= this.errorMargin))) {
            // improveCigar also rewrites the bean's position and score, so the position is read
            // after it.
            cigarFirst = improveCigar(this.references[indexIdFirst], first, record.getFirst().getDNAString());
            positionFirst = first.getPosition();
            scoreFirst = first.getAlignmentScore();
        }

        if ((second != null) && (second.getCigar() != null) && (!(removeBadReads) || (AlignerTools.getMismatchPercentage(second.getCigar()) <= this.errorMargin))) {
            // The second CIGAR is refined only when its position differs from the first read's;
            // otherwise cigarSecond stays null while its position and score are still taken.
            if (positionFirst != second.getPosition()) {
                cigarSecond = improveCigar(this.references[indexIdSecond], second, record.getSecond().getDNAString());
            }
            positionPair = second.getPosition();
            scoreSecond = second.getAlignmentScore();
        }

        // Reference indices stay -1 for reads without a CIGAR.
        return new Alignment(record.getId(), firstRead, positionFirst, Utils.stringToBytesASCII(cigarFirst), secondRead, positionPair, Utils.stringToBytesASCII(cigarSecond), indexIdFirst, indexIdSecond, scoreFirst, scoreSecond);
    }

    /**
     * Searches one reference for a read, trying first the direction whose top candidate ranks
     * higher under neighbourSorter.
     */
    private AlignmentBean alignOnOneReference(ReferenceIndex index, int indexId, byte[] refBuffer, RawRead read, int startPosition) {
        this.reads2 += 1L;

        int pieceLength = index.getIndexPiecesLength();
        // Copied, so N replacement leaves the record's bases unchanged.
        byte[] sequenceArray = Arrays.copyOf(read.getDNAString(), read.getDNAString().length);

        if (sequenceArray.length < pieceLength) {
            return null;
        }
        byte[] reverse;


        if (this.nReplacement) {
            AlignerTools.replaceNs(sequenceArray);
        }

        reverse = Utils.reverseComplement(sequenceArray);

        int[][] hashes = getReadHashes(sequenceArray, reverse, pieceLength);

        // Each direction gets its own candidate list from this reference only.
        Candidate[] forwardCandidates = getReadCandidatesForReference(index, indexId, sequenceArray.length, hashes[0], pieceLength);
        Candidate[] backwardCandidates = getReadCandidatesForReference(index, indexId, sequenceArray.length, hashes[1], pieceLength);

        boolean forwardBetter;

        if ((forwardCandidates.length == 0) && (backwardCandidates.length == 0)) {
            return null;
        }
        forwardBetter = true;

        // A tie under the comparator favours the reverse complement, since only a negative result
        // selects the forward list.
        if ((forwardCandidates.length > 0) && (backwardCandidates.length > 0)) {
            forwardBetter = neighbourSorter.compare(forwardCandidates[0], backwardCandidates[0]) < 0;
        } else if (backwardCandidates.length > 0) {
            forwardBetter = false;
        }


        if (forwardBetter) {
            // The preferred direction is searched without pruning and with bestNeighbours 0, which
            // sets both neighbour limits to zero.
            AlignmentBean forward = findBestAlignmentOnReference(pieceLength, refBuffer, sequenceArray, forwardCandidates, 0, false, 0, true);

            // A good enough result ends the search without trying the other direction.
            if ((forward != null) && (isScoreGoodEnough(forward.getScore(), sequenceArray.length))) {
                forward.setIndex(indexId);
                return forward;
            }

            // The other direction is pruned against the first result's neighbour count and uses
            // the configured full-search setting.
            AlignmentBean backward = findBestAlignmentOnReference(pieceLength, refBuffer, reverse, backwardCandidates, ((forward != null) ? forward.getNeighbours() : 0), false, 0, this.fullSearch);


            // The second direction wins only on a strictly higher score or when the first found
            // nothing; a reverse-complement winner gets its position encoded as -(p + 1).
            if ((forward == null) || ((backward != null) && (forward.getScore() < backward.getScore()))) {
                forward = backward;

                if (forward != null) {
                    forward.setPos(-(forward.getPosition() + 1));

                    this.secondChoice += 1L;
                }
            }

            if (forward != null) {
                forward.setIndex(indexId);
            }
            return forward;
        }

        // Mirror of the branch above with the reverse complement searched first.
        AlignmentBean backward = findBestAlignmentOnReference(pieceLength, refBuffer, reverse, backwardCandidates, 0, false, 0, true);

        if ((backward != null) && (isScoreGoodEnough(backward.getScore(), sequenceArray.length))) {
            backward.setPos(-(backward.getPosition() + 1));
            backward.setIndex(indexId);
            return backward;
        }

        AlignmentBean forward = findBestAlignmentOnReference(pieceLength, refBuffer, sequenceArray, forwardCandidates, ((backward != null) ? backward.getNeighbours() : 0), false, 0, this.fullSearch);


        if ((forward == null) || ((backward != null) && (forward.getScore() < backward.getScore()))) {
            forward = backward;

            if (forward != null) {
                forward.setPos(-(forward.getPosition() + 1));

                this.secondChoice += 1L;
            }
        }

        if (forward != null) {
            forward.setIndex(indexId);
        }
        return forward;
    }

    /**
     * Walks the candidates of one reference and direction in their sorted order, cutting the
     * search short by several pruning rules, and keeps the best-scoring alignment; a result under
     * minScore gives null. Each tested candidate goes through an ungapped match count, the greedy
     * extender and, when that fails, the Gotoh split aligners.
     */
    private AlignmentBean findBestAlignmentOnReference(int seedSize, byte[] refBuffer, byte[] read, Candidate[] candidates, int bestNeighbours, boolean bestGroup, int bestScore, boolean fullSearch) {
        int readLength = read.length;
        // For a 100-base read with default options: maxError 5, maxIndel 2, maxSkip 7 and maxScore
        // 300; maxIndelSize is also capped at 70% of the read.
        int maxError = (int) Math.ceil(read.length * this.errorMargin);
        int maxIndel = (int) Math.max(1.0, Math.ceil(read.length * this.indelPercentage));
        int maxSkip = Math.max(2, (int) Math.ceil(read.length * this.borderSkipPercentage));
        int maxScore = read.length * AlignmentWorker.SCORE_MATCH;
        int maxIndelSize = (int) Math.min(this.maxIndelSize, read.length * 0.7);


        // Worst acceptable score: matches on all bases outside the error, indel and end budgets
        // plus the penalty for each. For 100 bases: (100 - 5 - 2 - 14) * 3 - 14 - 15 - 18 = 190.
        int minScore = (read.length - maxError - maxIndel - 2 * maxSkip) * AlignmentWorker.SCORE_MATCH + 2 * maxSkip * AlignmentWorker.SCORE_SKIP + maxError * SCORE_MISMATCH + maxIndel * SCORE_INDEL;
        int candidateCount = candidates.length;

        // Neighbour limits of one half and one quarter of bestNeighbours; a negative value,
        // meaning no earlier result, makes both zero.
        int bestNeighboursLimit = (bestNeighbours < 0) ? 0 : bestNeighbours / 2;

        int minNeighboursLimit = (bestNeighbours < 0) ? 0 : bestNeighbours / 4;

        int maxTesting = (int) Math.max(10.0, (candidateCount * MAX_TESTING_PERCENTAGE));

        AlignmentBean best = null;

        int tested = 0;
        int bestIndex = -1;
        boolean improved = false;

        boolean spliced = false;

        int failedOn = -1;

        int matches;

        boolean accelerate = false;
        AlignmentBean temp;


        // Minimum matches scale with the seed length plus a quarter of the rest: for 100 bases and
        // 12-base seeds, 12 + 88 * 0.25 = 34, so minMatches = (int) (1.46 * 34) = 49 and
        // minAdvancedMatches = (int) (2.1 * 34) = 71, leaving maxMismatch 51.
        double minPercentage = 1.46 * (((read.length - seedSize) * 0.25) + seedSize) / read.length;

        double minAdvancedPercentage = 2.1 * (((read.length - seedSize) * 0.25) + seedSize) / read.length;

        int minMatches = (int) (minPercentage * read.length);
        int minAdvancedMatches = (int) (minAdvancedPercentage * read.length);

        int maxMismatch = read.length - minMatches;

        int pieceLengthRead;
        int candRefPosition;
        int readStart;


        // misMatchMargin is how far bestScore sits below a perfect score. With bestScore 0 it is
        // -300 and no limit tightens; with bestScore 291 it is -9, so maxError becomes min(5, 3) =
        // 3 and maxIndelSize (-9 + 9) / -2 = 0, which then caps maxMismatch at 3.
        int misMatchMargin = bestScore - maxScore;

        if (misMatchMargin > AlignmentWorker.SCORE_INDEL) {
            maxMismatch = misMatchMargin / AlignmentWorker.SCORE_MISMATCH;
        }

        maxError = Math.min(maxError, misMatchMargin / AlignmentWorker.SCORE_MISMATCH);

        maxIndelSize = Math.max(0, Math.min(maxIndelSize, (misMatchMargin - AlignmentWorker.SCORE_INDEL) / this.SCORE_INDEL_EXTENSION));

        if (maxIndelSize == 0) {
            maxMismatch = Math.min(maxError, maxMismatch);
        }

        for (int i = 0; i < candidateCount; i++) {
            pieceLengthRead = seedSize;

            // The exact block grows by whole seeds on each side: seed 12, expanded 2 and
            // preExpanded 1 at reference 500, read 24 give a 48-base block starting at reference
            // 488, read 12.
            pieceLengthRead += candidates[i].expanded * seedSize;

            pieceLengthRead += candidates[i].preExpanded * seedSize;

            candRefPosition = candidates[i].refPosition - candidates[i].preExpanded * seedSize;

            readStart = candidates[i].readPosition - candidates[i].preExpanded * seedSize;

            spliced = false;


            // accelerate records that a pruning rule fired: in pruned mode the loop ends, in
            // full-search mode the remaining candidates skip the match count and get maxIndel 0.
            if ((candidates[i].alternatives > 50) && (tested > 50)) {
                accelerate = true;
                if (!fullSearch) {
                    break;
                }
            }

            if (candidates[i].neighbours < minNeighboursLimit) {
                accelerate = true;
                if (!fullSearch) {
                    break;
                }
            }

            // Fires after the first test for a candidate with at most the limit in neighbours and
            // a short exact block ((expanded + preExpanded) * 12 under 30% of the read), or on the
            // first candidate when the limit exceeds 6 and the candidate has under half of it.
            if ((((tested >= 1) && (bestNeighboursLimit != 0) && (candidates[i].neighbours <= bestNeighboursLimit) && ((candidates[i].expanded + candidates[i].preExpanded) * 12 < read.length * 0.3)) || ((tested == 0) && (bestNeighboursLimit > 6) && ((candidates[i].neighbours < (bestNeighboursLimit / 2))))) != false) {
                accelerate = true;
                if (!fullSearch) {
                    break;
                }
            }


            if (best != null) {
                if (Math.abs(candRefPosition - best.getPosition()) <= readLength) {
                }

                // Past 60% of maxTesting a good enough result stops the search and is marked with
                // alignment score 20; past maxTesting the search stops regardless.
                if ((i > maxTesting * 0.6) && (isScoreGoodEnough(best.getScore(), readLength))) {
                    best.setAlignmentScore((byte) 20);
                    accelerate = true;
                    if (!fullSearch) {
                        break;
                    }
                } else if (i > (maxTesting)) {
                    accelerate = true;
                    if (!fullSearch) {
                        break;
                    }
                }
            } else if (bestNeighbours >= 0 && ((candidates[i].neighbours < bestNeighbours) && (i > maxTesting * 0.7))) {
                accelerate = true;
                if (!fullSearch) {
                    break;
                }
            } else if (bestNeighbours < 0 && (i > (maxTesting))) {
                accelerate = true;
                if (!fullSearch) {
                    break;
                }
            } else if ((bestNeighbours < 0) && (i > (maxTesting * 0.4))) {
                maxIndelSize = (int) (maxIndelSize * 0.9);

                if (maxIndelSize == 0) {
                    maxMismatch = Math.min(maxError, maxMismatch);
                }
            }

            // Without an earlier result, a candidate with fewer neighbours than a fifth of the top
            // group's score stops the search once one candidate has been tested.
            if ((tested >= 1) && (bestNeighbours < 0) && (((-bestNeighbours * 1) / 5) > candidates[i].neighbours)) {
                accelerate = true;
                if (!fullSearch) {
                    break;
                }
            }

            // A candidate with under a third of the first candidate's neighbours stops the search
            // after three tests.
            if ((tested > 2) && (candidates[0].neighbours > 3) && (candidates[i].neighbours < candidates[0].neighbours / 3)) {
                accelerate = true;
                if (!fullSearch) {
                    break;
                }
            }

            // Skips the candidate when its diagonal (refPosition - readPosition) lies within
            // maxIndelSize of the last failed diagonal (except in the best group while nothing is
            // found) or of the current best position, when it has over 50 alternatives and either
            // more than six tests have run without full search or it has over 100 alternatives and
            // no neighbours, or when it was already marked failed with score Short.MIN_VALUE.
            if (!(((bestGroup && ((!(bestGroup)) || (best == null))) || (failedOn == -1) || (Math.abs(failedOn - (candidates[i].refPosition - candidates[i].readPosition)) > maxIndelSize)) && ((best == null) || (Math.abs(best.getPosition() - (candidates[i].refPosition - candidates[i].readPosition)) > maxIndelSize)) && ((candidates[i].alternatives <= 50) || (((tested <= 6) || (fullSearch)) && ((candidates[i].alternatives <= 100) || (candidates[i].neighbours != 0)))) && (candidates[i].score != Short.MIN_VALUE))) {
                continue;
            }

            if (accelerate) {
                maxIndel = 0;
            }

            this.seedExpand += 1L;

            // Under accelerate the match count is taken as exactly minMatches, so the candidate
            // passes on to the greedy extender without scanning.
            matches = accelerate ? minMatches : fastExpand(refBuffer, candRefPosition, read, readStart, pieceLengthRead, maxMismatch);


            // Fewer matches than minMatches reject the candidate unless neighbours * 12 reaches
            // 40% of the read (4 or more neighbours for 100 bases); the rejected diagonal is
            // remembered and the candidate's score set to Short.MIN_VALUE, so any later pass over
            // the same array skips it.
            if ((matches < minMatches) && (!((candidates[i].neighbours * 12) >= (read.length * 0.4)))) {
                failedOn = candidates[i].refPosition - candidates[i].readPosition;
                candidates[i].score = Short.MIN_VALUE;
            } else {
                temp = getBestAlignmentAtPos(refBuffer, candRefPosition, read, readStart, pieceLengthRead, maxIndel, maxError, maxSkip, maxIndelSize);

                tested++;

                // When the greedy extender gives no CIGAR, indels are allowed, the candidate has
                // neighbours or is among the first five of the best group, and it had
                // minAdvancedMatches or strong neighbour support, the fast Gotoh split runs; if
                // that also fails and neighbours * 12 reaches 40% of the read, the full Gotoh
                // split retries with doubled error and indel limits and a tripled end allowance.
                if ((maxIndelSize > 0) && (!accelerate) && (temp != null) && (temp.getCigar() == null) && ((bestGroup && (i <= 4)) || (candidates[i].neighbours > 0)) && ((matches >= minAdvancedMatches) || ((candidates[i].neighbours * 12) >= (read.length * 0.4)))) {
                    temp = getBestAlignmentAtPosGotohSplitFast(refBuffer, candRefPosition, read, readStart, pieceLengthRead, Math.max(maxIndel, maxIndelSize), maxError, maxSkip, maxIndelSize);

                    if ((temp.getCigar() == null) && ((candidates[i].neighbours * 12) >= (read.length * 0.4))) {
                        temp = getBestAlignmentAtPosGotohSplit(refBuffer, candRefPosition, read, readStart, pieceLengthRead, Math.max(maxIndel * 2, (int) (maxIndelSize * 1.5)), maxError * 2, maxSkip * 3, maxIndelSize * 2);
                    }

                    // A result under 40% of a perfect score (120 for 100 bases) is treated as no
                    // alignment.
                    if ((temp != null) && (temp.getScore() < read.length * AlignmentWorker.SCORE_MATCH * 0.4)) {
                        temp.setCigar(null);
                    }

                    improved |= true;
                }

                // Accepts the first result with a CIGAR, or one scoring at least as high as the
                // current best.
                if (((best == null) && (temp != null) && (temp.getCigar() != null)) || ((best != null) && (temp != null) && (temp.getCigar() != null) && (best.getScore() <= temp.getScore()))) {
                    // An equal score more than a read length away marks the kept result ambiguous
                    // with alignment score 0 and keeps the earlier one; a perfect score then ends
                    // the search.
                    if ((best != null) && (temp != null) && (best.getScore() == temp.getScore()) && (Math.abs(temp.getPosition() - best.getPosition()) > readLength)) {
                        best.setAlignmentScore((byte) 0);

                        if (best.getScore() == maxScore) {
                            break;
                        }
                    }
                    else if (temp != null) {
                        if (this.splicedAlignment) {
                            int previousCigarLength = temp.getCigar().length();

                            StringBuilder cigarBuilder = new StringBuilder(temp.getCigar());

                            int offset = AlignerTools.splice(cigarBuilder, refBuffer, read, temp.getPosition(), this.isRNA);

                            int skipped = 0;

                            for (int loop = 0; loop < cigarBuilder.length(); loop++) {
                                if (cigarBuilder.charAt(loop) == 'S') {
                                    skipped++;
                                }
                            }

                            // Counts soft-clipped bases after splicing; above borderSkipPercentage
                            // / 8 of the read length (0.875 for 100 bases at 0.07, so any clip)
                            // the result is not taken.
                            if (read.length * this.borderSkipPercentage / 8.0 < skipped) {
                                continue;
                            }

                            temp.setPos(temp.getPosition() + offset);
                            temp.setCigar(cigarBuilder.toString());
                            temp.setScore(getCigarScore(temp.getCigar()));

                            spliced = previousCigarLength != temp.getCigar().length();
                        }

                        bestIndex = i;
                        best = temp;
                        best.setNeighbours(candidates[i].neighbours);

                        // Later candidates are measured against half of this candidate's score.
                        bestNeighboursLimit = candidates[i].score / 2;


                        misMatchMargin = bestScore - maxScore;

                        if (misMatchMargin > AlignmentWorker.SCORE_INDEL) {
                            maxMismatch = misMatchMargin / AlignmentWorker.SCORE_MISMATCH;
                        }

                        maxError = Math.min(maxError, misMatchMargin / AlignmentWorker.SCORE_MISMATCH);

                        maxIndelSize = Math.max(0, Math.min(maxIndelSize, (misMatchMargin - AlignmentWorker.SCORE_INDEL) / this.SCORE_INDEL_EXTENSION));

                        if (maxIndelSize == 0) {
                            maxMismatch = Math.min(maxError, maxMismatch);
                        }

                        // Alignment score 40 marks a newly accepted result.
                        best.setAlignmentScore((byte) 40);
                    }
                } else {
                    // A failed alignment remembers its diagonal for the skip rule above.
                    failedOn = candidates[i].refPosition - candidates[i].readPosition;
                }
            }
        }
        // A final permissive Gotoh pass around the best candidate runs when the result is not
        // perfect and either has indels or scores under 96% of the maximum, and not when a Gotoh
        // retry already ran and the best came from the first candidate; it replaces the result if
        // it scores above 80% of the current one.
        if ((bestIndex != -1) && ((!(improved)) || (bestIndex != 0)) && (best != null) && (best.getScore() < maxScore) && ((best.getIndels() > 0) || (best.getScore() < maxScore * 0.96))) {

            pieceLengthRead = seedSize;

            pieceLengthRead += candidates[bestIndex].expanded * seedSize;

            pieceLengthRead += candidates[bestIndex].preExpanded * seedSize;

            candRefPosition = candidates[bestIndex].refPosition - candidates[bestIndex].preExpanded * seedSize;

            readStart = candidates[bestIndex].readPosition - candidates[bestIndex].preExpanded * seedSize;

            AlignmentBean gotoh = getBestAlignmentAtPosGotohSplitFastPermissive(refBuffer, candRefPosition, read, readStart, pieceLengthRead, Math.max(maxIndel, maxIndelSize), maxError, maxSkip, maxIndelSize);

                if ((gotoh.getCigar() != null) && (gotoh.getScore() > best.getScore() * 0.80)) {
                    best = gotoh;
                    best.setNeighbours(candidates[bestIndex].neighbours);
                    if (best.getScore() == maxScore) {
                        best.setAlignmentScore((byte) 50);
                    }
                    best.setAlignmentScore((byte) 40);
                }

        }

        // Anything below minScore is reported as no alignment.
        if ((best != null) && (best.getScore() < minScore)) {
            return null;
        }

        return best;
    }

    /**
     * Refines the CIGAR against the reference, trims poor ends into soft clips, then updates the
     * bean's position and score and returns the compressed form. A reverse-complement position -(p
     * + 1) is decoded by incrementing, so -251 becomes -250 and Math.abs gives 250, and the read
     * is reverse-complemented to match.
     */
    public String improveCigar(byte[] refBuffer, AlignmentBean alignment, byte[] sequence) {
        String cigar = alignment.getCigar();

        int position = alignment.getPosition();

        if (position < 0) {
            sequence = Utils.reverseComplement(sequence);

            position++;
        }

        for (int i = 0; i < IMPROVEMENT_LOOPS; i++) {
            cigar = AlignerTools.improveIndel(cigar, sequence, refBuffer, Math.abs(position));
            cigar = AlignerTools.normalizeIndel(cigar, sequence, refBuffer, Math.abs(position));
        }

        StringBuilder cigarBuilder = new StringBuilder(cigar);

        // cutCigar returns how many reference bases were trimmed from the start; correctSideSkip
        // returns 1 when it turns a lone leading clip back into a mismatch, which consumes one
        // reference base again.
        int offset = cutCigar(cigarBuilder, Math.max(2, (int) Math.ceil(sequence.length * this.borderSkipPercentage)));

        offset -= correctSideSkip(cigarBuilder);

        cigar = cigarBuilder.toString();

        // The offset is re-encoded per direction: forward 250 with offset 3 becomes 253, and
        // reverse -250 becomes -(250 + 3 + 1) = -254, which decodes to 253.
        if (alignment.getPosition() >= 0) {
            position += offset;
        } else {
            position = -(-position + offset + 1);
        }

        alignment.setPos(position);
        // Scored on the uncompressed per-base string, which getCigarScore reads one letter at a
        // time.
        alignment.setScore(getCigarScore(cigar));

        return AlignerTools.compressCigar(cigar);
    }

    /**
     * A lone 'S' at either end is turned into 'X'; two or more stay. Only a change at the left end
     * returns 1, because that base now consumes reference before the old start: 'SMMM' becomes
     * 'XMMM' and returns 1, 'SSMM' is left as is and returns 0.
     */
    public static int correctSideSkip(StringBuilder cigarBuilder) {
        int skipsRight = 0;

        int index = cigarBuilder.length() - 1;

        while (index >= 0 && (skipsRight < 2)) {
            if (cigarBuilder.charAt(index) != 'S') {
                break;
            }
            skipsRight++;
            index--;
        }

        if (skipsRight == 1) {
            cigarBuilder.setCharAt(cigarBuilder.length() - 1, 'X');
        }

        int skipLeft = 0;

        while ((skipLeft < cigarBuilder.length()) && (skipLeft < 2)) {
            if (cigarBuilder.charAt(skipLeft) != 'S') {
                break;
            }
            skipLeft++;
        }

        if (skipLeft == 1) {
            cigarBuilder.setCharAt(0, 'X');

            return skipLeft;
        }

        return 0;
    }

    /**
     * Aligns the whole read around a seed: the exact match is extended outward, the rest of the
     * read on each side is aligned with Gotoh inside a reference window of the read span plus
     * maxIndel on both sides, and the pieces are joined. Failing the window, error or indel limits
     * returns a bean without CIGAR.
     */
    public AlignmentBean getBestAlignmentAtPosGotohSplit(byte[] ref, int refPos, byte[] read, int readPos, int pieceSize, int maxIndel, int maxErrors, int maxSkip, int maxIndelSize) {
        int subRefLeft = refPos - readPos - maxIndel;
        int subRefRight = refPos + (read.length - readPos) + maxIndel;

        AlignmentBean alignment = new AlignmentBean();

        if ((subRefRight >= ref.length) || (subRefLeft < 0)) {
            return alignment;
        }

        int misMatches = 0;

        SimpleAlignment right;
        int seedSize = pieceSize;

        int leftRefStart = refPos - 1;
        int readLeft = readPos - 1;
        // Extends the exact match leftward; the loop overshoots by one, so the increments below
        // point back at the first matched base.
        while ((leftRefStart >= 0) && (readLeft >= 0)) {
            if (ref[leftRefStart] != read[readLeft]) {
                break;
            }

            seedSize++;
            leftRefStart--;
            readLeft--;
        }
        leftRefStart++;
        readLeft++;

        SimpleAlignment left = this.gotoh.align(ref, subRefLeft, leftRefStart - subRefLeft, read, 0, readLeft, true, maxSkip);


        // Clips beyond maxSkip count as errors: skippedLeft 9 with maxSkip 7 adds 2.
        misMatches = left.misMatches + Math.max(0, left.skippedLeft - maxSkip);

        if ((misMatches > maxErrors) || (left.indels > maxIndel)) {
            return alignment;
        }

        int refRight = refPos + pieceSize;
        int readRight = readPos + pieceSize;
        // Extends the exact match rightward; the decrement leaves the last matched base in the
        // right part, which is why the middle block below holds seedSize - 1 'M's.
        while ((refRight <= subRefRight) && (readRight < read.length)) {
            if (ref[refRight] != read[readRight]) {
                break;
            }

            seedSize++;

            refRight++;
            readRight++;
        }
        refRight--;
        readRight--;

        // The right remainder of window and read is reversed so the aligner, anchored at its left
        // edge, grows outward from the seed; its CIGAR is reversed back when joined.
        byte[] invertedRefRight = Arrays.copyOfRange(ref, refRight, subRefRight);

        invertedRefRight = Utils.reverse(invertedRefRight);
        byte[] invertedReadRight = Arrays.copyOfRange(read, readRight, read.length);
        invertedReadRight = Utils.reverse(invertedReadRight);

        right = this.gotoh.align(invertedRefRight, 0, invertedRefRight.length, invertedReadRight, 0, invertedReadRight.length, true, maxSkip);

        misMatches = left.misMatches + right.misMatches + Math.max(0, left.skippedLeft - maxSkip) + Math.max(0, right.skippedLeft - maxSkip);


        if ((misMatches > maxErrors) || (right.indels + left.indels > maxIndel)) {
            return alignment;
        }

        StringBuilder cigar = new StringBuilder();
        cigar.append(left.cigar);

        for (int i = 0; i < seedSize - 1; i++) {
            cigar.append('M');
        }

        cigar.append(Utils.reverse(right.cigar));

        String cigarStr = cigar.toString();

        alignment.setCigar(cigarStr);
        alignment.setScore(getCigarScore(cigarStr));
        // The position is the aligner's start inside the window plus the window's left edge.
        alignment.setPos(left.refStart + subRefLeft);

        return alignment;
    }

    /**
     * Same plan as getBestAlignmentAtPosGotohSplit with the faster aligner, which also receives
     * the indel limit and seed size; the right side gets only the indel budget the left side left
     * over.
     */
    public AlignmentBean getBestAlignmentAtPosGotohSplitFast(byte[] ref, int refPos, byte[] read, int readPos, int pieceSize, int maxIndel, int maxErrors, int maxSkip, int maxIndelSize) {
        int subRefLeft = refPos - readPos - maxIndel;
        int subRefRight = refPos + (read.length - readPos) + maxIndel;

        AlignmentBean alignment = new AlignmentBean();

        if ((subRefRight >= ref.length) || (subRefLeft < 0)) {
            return alignment;
        }

        SimpleAlignment right;
        int seedSize = pieceSize;

        int misMatches = 0;

        int leftRefStart = refPos - 1;
        int readLeft = readPos - 1;
        while ((leftRefStart >= 0) && (readLeft >= 0)) {
            if (ref[leftRefStart] != read[readLeft]) {
                break;
            }

            seedSize++;
            leftRefStart--;
            readLeft--;
        }
        leftRefStart++;
        readLeft++;

        SimpleAlignment left = this.gotohFast.align(ref, subRefLeft, leftRefStart - subRefLeft, read, 0, readLeft, maxSkip, maxIndel, seedSize);

        misMatches = left.misMatches + Math.max(0, left.skippedLeft - maxSkip);

        if ((misMatches > maxErrors) || (left.indels > maxIndel)) {
            return alignment;
        }

        int refRight = refPos + pieceSize;
        int readRight = readPos + pieceSize;
        while ((refRight <= subRefRight) && (readRight < read.length)) {
            if (ref[refRight] != read[readRight]) {
                break;
            }

            seedSize++;

            refRight++;
            readRight++;
        }
        refRight--;
        readRight--;

        byte[] invertedRefRight = Arrays.copyOfRange(ref, refRight, subRefRight);

        invertedRefRight = Utils.reverse(invertedRefRight);
        byte[] invertedReadRight = Arrays.copyOfRange(read, readRight, read.length);
        invertedReadRight = Utils.reverse(invertedReadRight);

        right = this.gotohFast.align(invertedRefRight, 0, invertedRefRight.length, invertedReadRight, 0, invertedReadRight.length, maxSkip, Math.max(0, maxIndel - left.indels), seedSize);

        misMatches = left.misMatches + right.misMatches + Math.max(0, left.skippedLeft - maxSkip) + Math.max(0, right.skippedLeft - maxSkip);


        if ((misMatches > maxErrors) || (right.indels + left.indels > maxIndel)) {
            return alignment;
        }

        StringBuilder cigar = new StringBuilder();
        cigar.append(left.cigar);

        for (int i = 0; i < seedSize - 1; i++) {
            cigar.append('M');
        }

        cigar.append(Utils.reverse(right.cigar));

        String cigarStr = cigar.toString();

        alignment.setCigar(cigarStr);
        alignment.setScore(getCigarScore(cigarStr));
        alignment.setPos(left.refStart + subRefLeft);

        return alignment;
    }

    /**
     * Same construction as the fast split without any error or indel check, so a CIGAR is produced
     * whenever the window fits and the caller judges the score.
     */
    public AlignmentBean getBestAlignmentAtPosGotohSplitFastPermissive(byte[] ref, int refPos, byte[] read, int readPos, int pieceSize, int maxIndel, int maxErrors, int maxSkip, int maxIndelSize) {
        int subRefLeft = refPos - readPos - maxIndel;
        int subRefRight = refPos + (read.length - readPos) + maxIndel;

        AlignmentBean alignment = new AlignmentBean();

        if ((subRefRight >= ref.length) || (subRefLeft < 0)) {
            return alignment;
        }

        SimpleAlignment right;
        int seedSize = pieceSize;

        int leftRefStart = refPos - 1;
        int readLeft = readPos - 1;
        while ((leftRefStart >= 0) && (readLeft >= 0)) {
            if (ref[leftRefStart] != read[readLeft]) {
                break;
            }

            seedSize++;
            leftRefStart--;
            readLeft--;
        }
        leftRefStart++;
        readLeft++;

        SimpleAlignment left = this.gotohFast.align(ref, subRefLeft, leftRefStart - subRefLeft, read, 0, readLeft, maxSkip, maxIndel, seedSize);

            int refRight = refPos + pieceSize;
            int readRight = readPos + pieceSize;
            while ((refRight <= subRefRight) && (readRight < read.length)) {
                if (ref[refRight] != read[readRight]) {
                    break;
                }

                seedSize++;

                refRight++;
                readRight++;
            }
            refRight--;
            readRight--;

            byte[] invertedRefRight = Arrays.copyOfRange(ref, refRight, subRefRight);

            invertedRefRight = Utils.reverse(invertedRefRight);
            byte[] invertedReadRight = Arrays.copyOfRange(read, readRight, read.length);
            invertedReadRight = Utils.reverse(invertedReadRight);

            right = this.gotohFast.align(invertedRefRight, 0, invertedRefRight.length, invertedReadRight, 0, invertedReadRight.length, maxSkip, Math.max(0, maxIndel - left.indels), seedSize);

            StringBuilder cigar = new StringBuilder();
            cigar.append(left.cigar);

            for (int i = 0; i < seedSize - 1; i++) {
                cigar.append('M');
            }

            cigar.append(Utils.reverse(right.cigar));

            String cigarStr = cigar.toString();

            alignment.setCigar(cigarStr);
            alignment.setScore(getCigarScore(cigarStr));
            alignment.setPos(left.refStart + subRefLeft);

            return alignment;


    }

    /**
     * Counts matching bases outward from the seed block without gaps, stopping on each side at the
     * read or reference end or once mismatches exceed maxMismatch. The block itself counts as
     * matches: a 36-base block plus 60 further bases with 2 mismatches gives 94.
     */
    private int fastExpand(byte[] ref, int refPos, byte[] read, int readPos, int pieceSize, int maxMismatch) {
        int matches = pieceSize;
        int mismatches = 0;
        byte refChar;
        byte readChar;

        int leftRef = refPos - 1;
        int leftRead = readPos - 1;
        while ((leftRead >= 0) && (leftRef >= 0) && (mismatches <= maxMismatch)) {

            refChar = ref[(leftRef--)];

            readChar = read[(leftRead--)];


            if (refChar == readChar) {
                matches++;
            } else {
                mismatches++;
            }
        }
        int readLength = read.length;
        int refLength = ref.length;

        int rightRef = refPos + pieceSize;
        int rightRead = readPos + pieceSize;
        while ((rightRead < readLength) && (rightRef < refLength) && (mismatches <= maxMismatch)) {

            refChar = ref[(rightRef++)];

            readChar = read[(rightRead++)];


            if (refChar == readChar) {
                matches++;
            } else {
                mismatches++;
            }
        }

        return matches;
    }

    /**
     * Greedy extension from the seed block: at each mismatch it compares a plain mismatch with
     * inserting or deleting up to maxIndelSize bases, scoring each option by the look-ahead
     * functions, and takes the best. maxSpecial bounds the total indel bases and maxErrors the
     * counted mismatches; running out of errors returns a bean without CIGAR.
     */
    public AlignmentBean getBestAlignmentAtPos(byte[] ref, int refPos, byte[] read, int readPos, int pieceSize, int maxSpecial, int maxErrors, int maxSkip, int maxIndelSize) {
        AlignmentBean aln = new AlignmentBean();

        // The read must fit on the reference without gaps around the seed.
        if ((refPos + (read.length - readPos) > ref.length) || (refPos - readPos < 0)) {
            return aln;
        }

        byte readChar;
        byte refChar;
        int indels = 0;

        // The CIGAR is built in place in a char array with room for maxSpecial * maxIndelSize
        // indel letters on each side of the read; the left walk writes leftward from cigarLeft and
        // the right walk rightward from cigarRight.
        int cigarLeft = readPos - 1 + maxSpecial * maxIndelSize;
        int cigarRight = cigarLeft + 1 + pieceSize;

        int minCigarLength = maxSpecial * maxIndelSize + read.length + maxSpecial * maxIndelSize;
        char[] cigarArray = new char[minCigarLength];


        Arrays.fill(cigarArray, cigarLeft + 1, cigarRight, 'M');
        int bestType;
        int sizeModifier;
        double bestScore;
        int currentType;
        int rightRef = refPos + pieceSize;
        int rightRead = readPos + pieceSize;
        double tempScore;

        bestScore = 0;
        bestType = MISMATCH;

        sizeModifier = 1;




        int leftRef = refPos - 1;
        int leftRead = readPos - 1;
        while ((leftRead >= 0) && (maxErrors >= 0) && (leftRef >= 0)) {

            refChar = ref[(leftRef)];

            readChar = read[(leftRead)];


            if (refChar == readChar) {
                leftRead--;
                leftRef--;
                cigarArray[(cigarLeft--)] = 'M';
            } else {
                // Mismatches among the first maxSkip read bases cost no error while indel budget
                // remains.
                if ((leftRead > maxSkip) || (maxSpecial < 0)) {
                    maxErrors--;
                }

                bestType = MISMATCH;

                sizeModifier = 1;

                if ((maxSpecial > 0) && (maxIndelSize > 0)) {
                    // bestScore starts as the look-ahead score of taking the mismatch; an
                    // insertion of size + 1 is tried only if the read base after the gap equals
                    // the current reference base, and a deletion only if the reference base after
                    // the gap equals the current read base.
                    bestScore = calculateScoreBackward(ref, leftRef, read, leftRead);
                    for (int size = 0; size < maxIndelSize; size++) {
                        // Skips sizes that cannot win even with a perfect look-ahead: with
                        // SCORE_MAX 12.45, extension -2 and bestScore 3.0, size 0 gives 12.45 - 9
                        // = 3.45 and is tried, size 1 gives 1.45 and is skipped.
                        if ((leftRead - size - 1 < 0) || (refChar != read[(leftRead - size - 1)]) || (this.SCORE_MAX + AlignmentWorker.SCORE_INDEL + size * this.SCORE_INDEL_EXTENSION <= bestScore)) {
                            continue;
                        }

                        tempScore = AlignmentWorker.SCORE_INDEL + size * this.SCORE_INDEL_EXTENSION + calculateScoreBackward(ref, leftRef, read, leftRead - size - 1);


                        if (tempScore > bestScore) {
                            bestType = INSERT;
                            bestScore = tempScore;
                            sizeModifier = size + 1;
                        }
                    }

                    for (int size = 0; size < maxIndelSize; size++) {
                        if ((leftRef - size - 1 < 0) || (ref[(leftRef - size - 1)] != readChar) || (this.SCORE_MAX + AlignmentWorker.SCORE_INDEL + size * this.SCORE_INDEL_EXTENSION <= bestScore)) {
                            continue;
                        }

                        tempScore = AlignmentWorker.SCORE_INDEL + size * this.SCORE_INDEL_EXTENSION + calculateScoreBackward(ref, leftRef - size - 1, read, leftRead);


                        if (tempScore > bestScore) {
                            bestType = DELETE;
                            bestScore = tempScore;
                            sizeModifier = size + 1;
                        }
                    }
                }

                currentType = bestType;
                switch (currentType) {
                    case MISMATCH:
                        leftRead--;
                        leftRef--;
                        cigarArray[(cigarLeft--)] = 'X';
                        break;
                    case INSERT:
                        // An indel spends its length from maxSpecial and half its length, rounded
                        // down, from maxErrors.
                        indels += sizeModifier;

                        maxSpecial -= sizeModifier;
                        leftRead -= sizeModifier;

                        maxErrors = Math.max(0, maxErrors - sizeModifier / 2);

                        while (sizeModifier-- > 0) {
                            cigarArray[(cigarLeft--)] = 'I';
                        }
                        break;
                    case DELETE:
                        indels += sizeModifier;

                        maxSpecial -= sizeModifier;
                        leftRef -= sizeModifier;

                        maxErrors = Math.max(0, maxErrors - sizeModifier / 2);

                        while (sizeModifier-- > 0) {
                            cigarArray[(cigarLeft--)] = 'D';
                        }
                }
            }
        }


        // Running out of errors on the left gives no CIGAR; the score then holds a covered length
        // instead of an alignment score.
        if (maxErrors < 0) {
            aln.setScore(readPos - leftRead + pieceSize);
            aln.setCigar(null);
            aln.setPos(leftRef);
            return aln;
        }
        int readLength = read.length;
        int refLength = ref.length;
        while ((rightRead < readLength) && (maxErrors >= 0) && (rightRef < refLength)) {
            refChar = ref[(rightRef)];

            readChar = read[(rightRead)];


            if (refChar == readChar) {
                rightRef++;
                rightRead++;
                cigarArray[(cigarRight++)] = 'M';
            } else {
                // Mirror of the left walk; mismatches within the last maxSkip read bases cost no
                // error while indel budget remains.
                if ((rightRead <= read.length - maxSkip) || (maxSpecial < 0)) {
                    maxErrors--;
                }

                bestType = MISMATCH;

                sizeModifier = 1;
                if ((maxSpecial > 0) && (maxIndelSize > 0)) {
                    bestScore = calculateScoreForward(ref, rightRef, read, rightRead);

                    for (int size = 0; size < maxIndelSize; size++) {
                        if ((rightRead + size + 1 >= readLength) || (refChar != read[(rightRead + size + 1)]) || (this.SCORE_MAX + AlignmentWorker.SCORE_INDEL + size * this.SCORE_INDEL_EXTENSION <= bestScore)) {
                            continue;
                        }

                        tempScore = AlignmentWorker.SCORE_INDEL + size * this.SCORE_INDEL_EXTENSION + calculateScoreForward(ref, rightRef, read, rightRead + size + 1);


                        if (tempScore > bestScore) {
                            bestType = INSERT;
                            bestScore = tempScore;
                            sizeModifier = size + 1;
                        }
                    }

                    for (int size = 0; size < maxIndelSize; size++) {
                        if ((rightRef + size + 1 >= refLength) || (ref[(rightRef + size + 1)] != readChar) || (this.SCORE_MAX + AlignmentWorker.SCORE_INDEL + size * this.SCORE_INDEL_EXTENSION <= bestScore)) {
                            continue;
                        }

                        tempScore = AlignmentWorker.SCORE_INDEL + size * this.SCORE_INDEL_EXTENSION + calculateScoreForward(ref, rightRef + size + 1, read, rightRead);


                        if (tempScore > bestScore) {
                            bestType = DELETE;
                            bestScore = tempScore;
                            sizeModifier = size + 1;
                        }
                    }
                }

                currentType = bestType;
                switch (currentType) {
                    case MISMATCH:
                        rightRef++;
                        rightRead++;
                        cigarArray[(cigarRight++)] = 'X';
                        break;
                    case INSERT:
                        indels += sizeModifier;

                        rightRead += sizeModifier;

                        maxSpecial -= sizeModifier;

                        maxErrors = Math.max(0, maxErrors - sizeModifier / 2);


                        while (sizeModifier-- > 0) {
                            cigarArray[(cigarRight++)] = 'I';
                        }
                        break;
                    case DELETE:
                        indels += sizeModifier;

                        rightRef += sizeModifier;

                        maxSpecial -= sizeModifier;

                        maxErrors = Math.max(0, maxErrors - sizeModifier / 2);


                        while (sizeModifier-- > 0) {
                            cigarArray[(cigarRight++)] = 'D';
                        }
                }
            }
        }


        if (maxErrors < 0) {
            aln.setScore(readPos - leftRead + pieceSize + rightRead - readPos + pieceSize);
            aln.setCigar(null);
            aln.setPos(leftRef);
            return aln;
        }

        // Only the filled span between the two cursors forms the CIGAR.
        String cigarStr = new String(cigarArray, cigarLeft + 1, cigarRight - cigarLeft - 1);

        aln.setScore(getCigarScore(cigarStr));
        aln.setCigar(cigarStr);
        // leftRef stopped one before the first aligned reference base.
        aln.setPos(leftRef + 1);
        aln.setIndels(indels);

        return aln;
    }

    /**
     * Sums per-letter scores; consecutive 'I' or 'D' letters, mixed or not, pay the opening
     * penalty once. With extension -2, 'MMMXMIIM' scores 9 - 3 + 3 - 9 - 2 + 3 = 1. Letters other
     * than M, X, I, D and S add nothing.
     */
    public int getCigarScore(String cigar) {
        int score = 0;
        int length = cigar.length();

        boolean indel = false;

        for (int i = 0; i < length; i++) {
            char c = cigar.charAt(i);
            switch (c) {
                case 'M':
                    score += AlignmentWorker.SCORE_MATCH;

                    indel = false;
                    break;
                case 'X':
                    score += AlignmentWorker.SCORE_MISMATCH;

                    indel = false;
                    break;
                case 'D':
                case 'I':
                    if (indel) {
                        score += this.SCORE_INDEL_EXTENSION;
                    } else {
                        score += AlignmentWorker.SCORE_INDEL;
                    }

                    indel = true;
                    break;
                case 'S':
                    score += AlignmentWorker.SCORE_SKIP;

                    indel = false;
            }

        }

        return score;
    }

    /**
     * Weighted agreement of up to SCORE_STEPS bases from the given starts: weights begin at 300
     * and fall by SCORE_STEP, matches add and mismatches subtract, and the sum is divided by 100.
     * With 6 steps of 37, all matching gives 12.45 and a mismatch on the first base only gives
     * 12.45 - 6.00 = 6.45. Near the read end fewer bases count; -99999 flags too little reference.
     */
    public double calculateScoreForward(byte[] ref, int refStart, byte[] read, int readStart) {
        int steps = read.length - readStart;

        if (steps > this.SCORE_STEPS) {
            steps = this.SCORE_STEPS;
        }

        if (refStart + steps > ref.length) {
            return -99999.0;
        }
        int score = 0;

        int temp = AlignmentWorker.SCORE_START;


        for (; steps > 0; steps--) {
            if (read[(readStart++)] == ref[(refStart++)]) {
                score += temp;
            } else {
                score -= temp;
            }
            temp -= this.SCORE_STEP;
        }

        return score / 100.0;
    }

    /**
     * Same weighting walking leftward from the given starts; returns -99999 when the read index is
     * negative or the reference has too few bases to the left.
     */
    public double calculateScoreBackward(byte[] ref, int refStart, byte[] read, int readStart) {
        int steps = readStart + 1;

        if (steps > this.SCORE_STEPS) {
            steps = this.SCORE_STEPS;
        }

        if ((readStart < 0) || (refStart - steps + 1 < 0)) {
            return -99999.0;
        }
        int score = 0;

        int scoreMatch = AlignmentWorker.SCORE_START;


        for (; steps > 0; steps--) {
            if (read[(readStart--)] == ref[(refStart--)]) {
                score += scoreMatch;
            } else {
                score -= scoreMatch;
            }
            scoreMatch -= this.SCORE_STEP;
        }

        return score / 100.0;
    }

    /**
     * Finds how much of a CIGAR end to keep. It starts maxCut letters in from the end, moves
     * toward the middle while the next letter that way is not 'M', then walks toward the end
     * summing per-letter scores and returns the last position where the running score set a new
     * maximum, or the position just inside the start if it never rose above zero.
     */
    private int getCutoffStart(StringBuilder cigar, int maxCut, boolean forward) {
        int direction = forward ? 1 : -1;

        int i = forward ? cigar.length() - maxCut : maxCut - 1;

        while ((i - direction >= 0) && (i - direction < cigar.length())) {


            char c = cigar.charAt(i - direction);
            if (c == 'M') {
                break;
            }

            i -= direction;

        }

        boolean indel = false;

        int max = 0;
        int maxPos = forward ? i - 1 : i + 1;

        int score = 0;
        while ((i >= 0) && (i < cigar.length())) {

            char c = cigar.charAt(i);
            switch (c) {
                case 'M':
                    score += AlignmentWorker.SCORE_MATCH;

                    indel = false;
                    break;
                case 'X':
                    score += AlignmentWorker.SCORE_MISMATCH;

                    indel = false;
                    break;
                case 'D':
                case 'I':
                    if (indel) {
                        score += this.SCORE_INDEL_EXTENSION;
                    } else {
                        score += AlignmentWorker.SCORE_INDEL;
                    }

                    indel = true;
                    break;
                case 'S':
                    score += AlignmentWorker.SCORE_SKIP;

                    indel = false;
            }

            if (score > max) {
                max = score;
                maxPos = i;
            }

            i += direction;

        }

        return maxPos;
    }

    /**
     * Turns low-scoring ends into soft clips and returns the number of reference bases removed
     * before the alignment start. With maxCut 7 and 'XXMMMMM', the scan from index 6 leftward
     * peaks at index 2, so the two 'X's become 'S' and the offset is 2.
     */
    public int cutCigar(StringBuilder cigar, int maxCut) {
        // A zero cut hands the work to AlignerTools.cleanCigar and returns its value.
        if (maxCut == 0) {
            return AlignerTools.cleanCigar(cigar);
        }
        int maxPos;

        int offset = 0;

        maxPos = getCutoffStart(cigar, maxCut, false);

        while ((maxPos < cigar.length()) && (cigar.charAt(maxPos) != 'M')) {
            maxPos++;
        }

        maxPos--;

        // Left end: 'D' letters are removed and 'M' or 'X' become 'S', each counting one reference
        // base of offset; 'I' becomes 'S' without offset since it consumed no reference. When
        // maxPos ends at 0, the single leading letter is not converted.
        if (maxPos > 0) {
            while (maxPos >= 0) {
                switch (cigar.charAt(maxPos)) {
                    case 'D':
                        cigar.deleteCharAt(maxPos);
                        offset++;
                        break;
                    case 'I':
                        cigar.setCharAt(maxPos, 'S');
                        break;
                    case 'S':
                        break;
                    default:
                        cigar.setCharAt(maxPos, 'S');
                        offset++;
                }
                maxPos--;
            }
        }

        maxPos = getCutoffStart(cigar, maxCut, true);

        while ((maxPos >= 0) && (cigar.charAt(maxPos) != 'M')) {
            maxPos--;
        }

        maxPos++;
        // Right end: clipping starts after the last kept 'M', and deleting a 'D' steps the index
        // back so the shifted letter is read. This end does not move the start, so no offset is
        // counted, and a single trailing letter is left alone.
        if (cigar.length() - maxPos > 1) {
            while (maxPos < cigar.length()) {
                switch (cigar.charAt(maxPos)) {
                    case 'D':
                        cigar.deleteCharAt(maxPos);
                        maxPos--;
                        break;
                    case 'I':
                        cigar.setCharAt(maxPos, 'S');
                        break;
                    default:
                        cigar.setCharAt(maxPos, 'S');
                }
                maxPos++;
            }
        }

        return offset;
    }
}
