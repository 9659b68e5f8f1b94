package genetics.apps.gnaty.caller;

import genetics.apps.gnaty.common.QualityContainer;
import genetics.lib.algos.statistics.Bayes;
import genetics.lib.algos.statistics.Statistics;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.VariantTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/** This class is used for detecting SNPs and Indels in a given reference and the results coming from the SAM file. */
public class SequentialVariantDetector implements Runnable {
    
    /** This is the queue to store the positions with variants. */
    private final BlockingQueue<VariantGensearch> out;
    
    /** This is the queue from which the quality data together with the reference is read. */
    private final BlockingQueue<QualityContainer> in;
    
    /** This is the minimum allele frequency for a position to have in order to flag it as a variant. */
    private double minFrequency = 0.15;
    
    /** This is the minimum amount of reads a position should have in order to be able flag it as a variant. */
    private int minCoverage = 10;
    
    /** This is the minimum number of alleles to have in order to be able to flag it as a variant. */
    private int minAllele = 2;
    
    /** This is the maximum number of bases a monomer can have to be included as an indel. */
    private int maxMonomerLength = 0;
    
    /** Probabilty value on which variants are called; if above 0, the Bayes based calling is used. */
    private double minBayes = 0;
    
    /** If values > 0 , then fisher p-value is calculated for homozygous variants and above this threshold rejected. */
    private double minFisher = 0;
    
    /** If true, indels are present in the output. */
    private boolean callIndels = true;
    
    /** This is the offset used for setting the references and the SAM files on the same scale if necessary. */
    private int referenceOffset = 0;
    
    /** This is offset used to offset the global positioning. */
    private int offset = 0;
    
    /** Random access reader of the reference, used for indel and methylation context lookups. */
    private final FastaRandomAccess randomReference;
    
    /**
     * When set to true variants are called based on varscan standard:<br>
     * it ignores deletion coverage reads in total coverage<br>
     * does not create deletion if previous position had < x coverage
     * allele frequency is based on non deletion coverage
     */
    private boolean varscan2Emulation = false;
    
    /** When set to true only the variant with highest frequency is reported. */
    private boolean oneVariantPerPosition = false;
    
    /** When set to true and only C->T conversion is reported, methylation mode is switched on. ONLY in SNP calling mode. */
    private boolean methylationMode = false;
    
    /** This is the list of regions within we want to call variants. */
    private final RegionGroup<Region> regions;
    
    /** This is the chromosome we are currently working on. */
    private final Chromosome chromosome;
    
    //the following two variables are used at varscan2 emulation
    private int lastPosition = -1;
    /**
     * In varscan2 emulation, the coverage at lastPosition lets the next position through the
     * coverage check even when its own coverage is low.
     */
    private int lastCoverage = 0;
    
    /**
     * Constructor for the class identifying variants. It also sets the initial filters.
     * @param out - BlockingQueue here the best variant candidates are stored
     * @param in - BlockingQueue from which the reference coverage with reference calls is read
     * @param regions - regions to use for calling, can be null for all positions
     * @param fasta - fasta path from where to read the reference sequence
     * @param chromosome - analysed chromosome
     * @param referenceName name of reference sequence
     * @param geneName name of given gene/region
     * @throws IOException if problems with file access
     */
    public SequentialVariantDetector(
            final BlockingQueue<VariantGensearch> out,
            final BlockingQueue<QualityContainer> in,
            final RegionGroup<Region> regions,
            final String fasta,
            final Chromosome chromosome,
            final String referenceName,
            final String geneName) throws IOException {
        this.in = in;
        this.out = out;
        this.chromosome = chromosome;
        this.regions = regions;
        
        // Used for bases outside the current chunk, namely the base after a chunk's last position
        // and indel flanks. Lookups subtract referenceOffset from positions.
        randomReference = new FastaRandomAccess(0);
        randomReference.setup(fasta, referenceName, geneName);
    }
    
    /**
     * Processes chunks until one with start -1 arrives. Index i of a chunk is absolute position
     * start + i, so start 1000 with 50 reference bases covers 1000 to 1049. The Bayes path is
     * taken only when minBayes > 0.
     */
    @Override
    public void run() {
        boolean poisonPill = false;
        boolean error = false;
        // take clears the interrupt status when it throws, so the catch restores it and the loop
        // ends.
        while (!poisonPill && !error && !Thread.currentThread().isInterrupted()) {
            try {
                final QualityContainer quality = in.take();
                if (quality.getStart() == -1) {
                    poisonPill = true;
                } else {
                    final int start = quality.getStart();
                    final Quality[] qualities = quality.getQualities();
                    final byte[] referenceArray = quality.getReference();
                    final int end = start + referenceArray.length;
                    for (int i = start; i < end; i++) {
                        if (minBayes > 0) {
                            checkPositionBayes(qualities[i - start], referenceArray, i - start, i);
                        } else {
                            checkPosition(qualities[i - start], referenceArray, i - start, i);
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The position -1 variant tells the writer to stop. It is not sent while the thread is
        // flagged as interrupted.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                out.put(new VariantGensearch(-1));
            } catch (InterruptedException e) {
                //this is probably ok here
            }
        }
    }
    
    /**
     * Bayes-based calling for one position. Nothing is called when coverage is below minCoverage,
     * the reference base is '-' or 'N', or the average quality per read is below 0.8. Only
     * non-reference alleles of the probable genotypes are reported.
     */
    private void checkPositionBayes(
            final Quality q,
            final byte[] referenceArray,
            final int referenceArrayPosition,
            final int position) throws InterruptedException {
        if (q == null) {
            return;
        }
        List<VariantGensearch> variants = new ArrayList<>();
        final int coverage = q.getCoverage(0);
        final boolean[] types = new boolean[6];
        if (coverage >= minCoverage) {
            final char referenceBase = (char) referenceArray[referenceArrayPosition];
            if (referenceBase == '-' || referenceBase == 'N') {
                return;
            }
            if (q.getTotalQuality() / q.getCoverage(0) < 0.8) {
                return;
            }
            final int typeReference = VariantTools.getBaseType(referenceBase);
            // When every read shows the reference base, genotype and deletion checks are skipped;
            // insertions are still checked below.
            if (q.getBase(typeReference, 0) != coverage) {
                List<String> genotypes = Bayes.getProbableGenotypes(q, minBayes, referenceBase);
                for (final String genotype : genotypes) {
                    final char allelA = genotype.charAt(0);
                    final char allelB = genotype.charAt(1);
                    final int typeA = VariantTools.getBaseType(allelA);
                    final int typeB = VariantTools.getBaseType(allelB);
                    
                    final int alleleAForward = q.getBase(typeA, 1);
                    final int alleleABackward = q.getBase(typeA, 2);
                    final int alleleBForward = q.getBase(typeB, 1);
                    final int alleleBBackward = q.getBase(typeB, 2);
                    
                    // A genotype is skipped unless both of its alleles are seen on at least one
                    // strand.
                    if (alleleAForward + alleleABackward <= 0 || alleleBForward + alleleBBackward <= 0) {
                        continue;
                    }
                    // The reported frequency is the genotype dosage, 1 for homozygous and 0.5 for
                    // heterozygous. The observed read fraction only gates the call against
                    // minFrequency.
                    final double frequency = allelA == allelB ? 1 : 0.5;
                    
                    // types marks allele types already reported, so an allele shared by several
                    // genotypes is saved once. Type 4 is left to the deletion check below.
                    if (allelA != referenceBase && !types[typeA] && typeA != 4) {
                        final int forwardCoverage = q.getCoverage(1);
                        final int backwardCoverage = q.getCoverage(2);
                        final double quality = q.getQuality(typeA, 0)
                                / (alleleAForward + alleleABackward);
                        if ((double) (alleleAForward + alleleABackward)
                                / (forwardCoverage + backwardCoverage) >= minFrequency) {
                            VariantGensearch variant = saveVariant(
                                    position,
                                    "" + referenceBase,
                                    "" + allelA,
                                    coverage,
                                    alleleAForward + backwardCoverage,
                                    frequency,
                                    forwardCoverage,
                                    backwardCoverage,
                                    alleleAForward,
                                    alleleABackward,
                                    quality);
                            if (variant != null) {
                                variants.add(variant);
                            }
                            types[typeA] = true;
                        }
                    }
                    // allelA == allelB is skipped because the branch above already handled the
                    // homozygous allele.
                    if (allelB != referenceBase && allelA != allelB && !types[typeB] && typeB != 4) {
                        final int forwardCoverage = q.getCoverage(1);
                        final int backwardCoverage = q.getCoverage(2);
                        final double quality = q.getQuality(typeB, 0)
                                / (alleleBForward + alleleBBackward);
                        if ((double) (alleleBForward + alleleBBackward)
                                / (forwardCoverage + backwardCoverage) >= minFrequency) {
                            VariantGensearch variant = saveVariant(
                                    position,
                                    "" + referenceBase,
                                    "" + allelB,
                                    coverage,
                                    alleleBForward + backwardCoverage,
                                    frequency,
                                    forwardCoverage,
                                    backwardCoverage,
                                    alleleBForward,
                                    alleleBBackward,
                                    quality);
                            if (variant != null) {
                                variants.add(variant);
                            }
                            types[typeB] = true;
                        }
                    }
                }
                //check all non A,C,G,T types
                checkBaseType(q, position, coverage, variants, (byte) referenceBase, 4, '-');
            }
            // Insertions are checked at every covered position, including ones where all reads
            // match the reference.
            checkBaseType(q, position, coverage, variants, (byte) referenceBase, 6, '-');
        }
        //apply the Fisher filter
        for (VariantGensearch variant : variants) {
            // Variants go straight to the output; oneVariantPerPosition does not apply on this
            // path.
            if (probabilityFilter(variant)) {
                out.put(variant);
            }
        }
    }
    
    /**
     * This method determines whether a given position is a variant position or not.
     * @param q - Quality from where to read the read chars and their counts.
     * @param referenceArray - Reference from where to read the reference base for the position.
     * @param referenceArrayPosition - position in reference array
     * @param position position in absolute coordinates
     * @throws InterruptedException if interrupted when waiting for the result queue
     */
    public void checkPosition(
            final Quality q,
            final byte[] referenceArray,
            final int referenceArrayPosition,
            final int position) throws InterruptedException {
        if (q == null) {
            return;
        }
        final int coverage = q.getCoverage(0);
        // In varscan2 emulation a position below minCoverage still passes this check when the
        // position directly before it had enough coverage. checkBaseType applies minCoverage
        // again.
        if ((varscan2Emulation && lastPosition == position - 1 && lastCoverage >= minCoverage)
                || coverage >= minCoverage) {
            //has enough coverage fo call SNV
            final byte referenceBase = referenceArray[referenceArrayPosition];
            // An 'N' reference base is examined only in varscan2 emulation; '-' never is.
            if (referenceBase == '-' || (referenceBase == 'N' && !varscan2Emulation)) {
                // Returning here also skips the lastPosition and lastCoverage update at the end of
                // the method.
                return;
            }
            List<VariantGensearch> variants = new ArrayList<>();
            //hold methylation calls
            List<VariantGensearch> variantsMethylated = new ArrayList<>();
            
            //process bases first, 
            for (int baseType = 0; baseType <= 6; baseType++) {
                if (baseType == 5) {
                    //skip error types
                    continue;
                }
                final char tempBase = VariantTools.getBaseChar(baseType);
                boolean check = tempBase != referenceBase;
                boolean methylation = false;
                // Methylation mode: a C allele is always checked, even on a C reference, and
                // marked as methylation. A T on a C reference is checked only when the next
                // reference base is G, and is then marked as methylation too.
                if (methylationMode) {
                    //allow only C->T conversion
                    if (tempBase == 'C') {
                        check = true;
                        methylation = true;
                    }
                    if (referenceBase == 'C' && tempBase == 'T') {
                        byte nextBase = ' ';
                        //check next base:
                        if (referenceArray.length > referenceArrayPosition + 1) {
                            nextBase = referenceArray[referenceArrayPosition + 1];
                        } else {
                            // At the chunk's last index the next base comes from the reference
                            // file. An empty result leaves nextBase as a space, so the T is not
                            // checked.
                            String temp = randomReference.getRandomSequence(
                                    position + 1 - referenceOffset,
                                    //from position (==position+1), to position+1, thus +2 as second argument
                                    position + 2 - referenceOffset);
                            if (temp.length() > 0) {
                                nextBase = (byte) temp.charAt(0);
                            }
                        }
                        if (nextBase != 'G') {
                            check = false;
                        } else {
                            methylation = true;
                        }
                    }
                }
                if (check) {
                    // varCount marks where this base type's new variants start, so only those are
                    // copied to variantsMethylated.
                    int varCount = variants.size();
                    //bases that are not reference, or at least contains methylated C
                    checkBaseType(q, position, coverage, variants, referenceBase, baseType, tempBase);
                    if (methylation && methylationMode) {
                        //copy methylated variant here, if any
                        for (int i = varCount; i < variants.size(); i++) {
                            variantsMethylated.add(variants.get(i));
                        }
                    }
                }
            }
            //filter methylation, if we have C->C and C->T variants only keep one:
            if (variantsMethylated.size() > 1) {
                VariantGensearch toRemove = null;
                // Keeps the methylation call with the higher frequency; on equal frequency the
                // first collected one is removed. Only the first two entries are compared.
                if (variantsMethylated.get(0).getFrequency() > variantsMethylated.get(1).getFrequency()) {
                    toRemove = variantsMethylated.get(1);
                } else {
                    toRemove = variantsMethylated.get(0);
                }
                variants.remove(toRemove);
            }
            
            //apply the Fisher filter
            List<VariantGensearch> filteredList = new ArrayList<>();
            // The Fisher filter runs before the one-per-position choice, so a rejected top variant
            // lets the next one be reported.
            for (VariantGensearch variant : variants) {
                if (probabilityFilter(variant)) {
                    filteredList.add(variant);
                }
            }
            variants = filteredList;
            
            if (oneVariantPerPosition && variants.size() > 1) {
                // Descending frequency. Ties are broken by the allele string with an INS or DEL
                // prefix and length, so the chosen variant does not depend on list order.
                Collections.sort(variants, new Comparator<VariantGensearch>() {
                    @Override
                    public int compare(VariantGensearch o1, VariantGensearch o2) {
                        int comp = Double.compare(o2.getFrequency(), o1.getFrequency());
                        if (comp == 0) {
                            //this makes sure that output is reproducableby comparing the 
                            //type of variation of the names
                            String left = o1.getReality();
                            String right = o2.getReality();
                            if (o1.isInsertion()) {
                                left = "INS" + o1.getLength() + "-" + o1.getReality();
                            } else if (o1.isDeletion()) {
                                left = "DEL" + o1.getLength() + "-" + o1.getReality();
                            }
                            if (o2.isInsertion()) {
                                right = "INS" + o2.getLength() + "-" + o2.getReality();
                            } else if (o2.isDeletion()) {
                                right = "DEL" + o2.getLength() + "-" + o2.getReality();
                            }
                            return left.compareTo(right);
                        } else {
                            return comp;
                        }
                    }
                });
                final VariantGensearch first = variants.get(0);
                out.put(first);
            } else {
                for (VariantGensearch variant : variants) {
                    out.put(variant);
                }
            }
        }
        // Updated for every position that got past the null and reference checks, whether or not a
        // variant was called.
        if (varscan2Emulation) {
            lastPosition = position;
            lastCoverage = coverage;
        }
    }
    
    /**
     * This method checks the variant possibilities for one base type: single bases,
     * deletions or insertions. For indels the monomer length criteria are applied if set.
     * @param q - quality object to check
     * @param position position to check in
     * @param coverage coverage to use for alleles
     * @param variants variants to save new one
     * @param referenceBase ref allele
     * @param baseType type offset
     * @param tempBase character to check
     * @throws InterruptedException if interrupted when waiting for the result queue
     */
    public void checkBaseType(
            final Quality q,
            int position,
            final int coverage,
            final List<VariantGensearch> variants,
            final byte referenceBase,
            final int baseType,
            final char tempBase) throws InterruptedException {
        // Frequency is allele reads over total coverage, so 3 of 20 reads gives 0.15, which passes
        // the default minFrequency. In varscan2 emulation type 4 alleles are counted with
        // q.getDeletions(1, 0) and type 4 reads leave the denominator: with 5 of 20 reads in type
        // 4, 3 reads give 3 / 15 = 0.2.
        int alleleRead = q.getBase(baseType, 0);
        if (varscan2Emulation && baseType == 4) {
            alleleRead = q.getDeletions(1, 0);
        }
        double frequency = (double) alleleRead / coverage;
        if (varscan2Emulation) {
            frequency = (double) alleleRead / (coverage - q.getBase(4, 0));
        }
        if (frequency >= minFrequency && coverage >= minCoverage) {
            int forwardRead = q.getBase(baseType, 1);
            int backwardRead = q.getBase(baseType, 2);
            
            int forwardCoverage = q.getCoverage(1);
            int backwardCoverage = q.getCoverage(2);
            // Varscan2 emulation also removes type 4 reads from each strand's coverage, and these
            // strand sums are the denominator for indel frequencies below.
            if (varscan2Emulation) {
                forwardCoverage -= q.getBase(4, 1);
                backwardCoverage -= q.getBase(4, 2);
            }
            
            double quality = q.getQuality(baseType, 0) / alleleRead;
            if (baseType == 4) {
                final Map<Integer, Quality.Feature> deletions = q.getDeletions();
                if (varscan2Emulation) {
                    //in varscan2 emulation deletions are reported one position later
                    position = position + 1;
                }
                VariantGensearch bestDeletion = null;
                // Each deletion length is judged on its own reads over strand coverage and must
                // reach both minFrequency and minAllele. Of those passing, the highest frequency
                // is kept, and on equal frequency the one met first.
                for (final Integer deletionLength : deletions.keySet()) {
                    final Quality.Feature deletion = deletions.get(deletionLength);
                    alleleRead = deletion.forward + deletion.backward;
                    quality = deletion.quality / alleleRead;
                    forwardRead = deletion.forward;
                    backwardRead = deletion.backward;
                    frequency = (double) alleleRead / (forwardCoverage + backwardCoverage);
                    if (frequency >= minFrequency && alleleRead >= minAllele) {
                        // Fetches reference from one base before position, long enough for both
                        // the deleted bases and the repeat check. The end is exclusive, as in the
                        // lookup in checkPosition. For example, deletion length 2 with
                        // maxMonomerLength 3 gives position - 1 to position + 4, five bases.
                        final byte[] refTemp = randomReference.getRandomSequence(
                                position - 1 - referenceOffset,
                                position + Math.max(deletionLength, maxMonomerLength + 1) - referenceOffset).getBytes();
                        // With maxMonomerLength > 0, a deletion is dropped when the run of equal
                        // bases around index 1 of refTemp is longer than maxMonomerLength. The
                        // search is capped at maxMonomerLength + 1, just enough to tell.
                        if (maxMonomerLength <= 0 || getMonomerLength(refTemp, 1, maxMonomerLength + 1) <= maxMonomerLength) {
                            // The reference allele is refTemp[0] followed by deletionLength bases,
                            // and the alternative allele is refTemp[0] alone. For length 2, "ACG"
                            // becomes "A".
                            String refString = new String(refTemp, 0, deletionLength + 1);
                            if (callIndels) {
                                VariantGensearch variant = saveVariant(position, refString, "" + refString.charAt(0),
                                        coverage, alleleRead, frequency, forwardCoverage, backwardCoverage,
                                        forwardRead, backwardRead, quality);
                                if (variant != null) {
                                    if (bestDeletion == null || bestDeletion.getFrequency() < variant.getFrequency()) {
                                        bestDeletion = variant;
                                    }
                                }
                            }
                        }
                    }
                }
                if (bestDeletion != null) {
                    variants.add(bestDeletion);
                }
            } else if (baseType == 6) {
                final Map<String, Quality.Feature> inserts = q.getInserts();
                VariantGensearch bestInsertion = null;
                for (final String key : inserts.keySet()) {
                    final Quality.Feature insert = inserts.get(key);
                    alleleRead = insert.forward + insert.backward;
                    quality = insert.quality / alleleRead;
                    forwardRead = insert.forward;
                    backwardRead = insert.backward;
                    frequency = (double) alleleRead / (forwardCoverage + backwardCoverage);
                    if (frequency >= minFrequency && alleleRead >= minAllele) {
                        // Window of maxMonomerLength + 3 bases starting at position - 1. Index 2
                        // is the base the repeat check compares the insertion with.
                        final byte[] refTemp = randomReference.getRandomSequence(
                                position - 1 - referenceOffset,
                                position + maxMonomerLength + 2 - referenceOffset).getBytes();
                        // An insertion is dropped only when maxMonomerLength > 0, its bases are
                        // all one base equal to refTemp[2], and that base's run in refTemp is
                        // longer than maxMonomerLength. Mixed insertions give 0 from
                        // getMonomerType and always pass.
                        if (maxMonomerLength <= 0 || getMonomerType(key) != refTemp[2] || getMonomerLength(refTemp, 2, maxMonomerLength + 1) <= maxMonomerLength) {
                            if (callIndels) {
                                // Coverage -1 is passed here, but saveVariant stores only coverage
                                // derived from the strand values.
                                final VariantGensearch variant = saveVariant(position, "" + (char) referenceBase,
                                        ((char) referenceBase) + key, -1, alleleRead, frequency, forwardCoverage,
                                        backwardCoverage, forwardRead, backwardRead, quality);
                                if (variant != null) {
                                    // Best insertion: higher frequency wins. On equal frequency a
                                    // shorter one replaces the current best, and in varscan2
                                    // emulation so does one whose allele string sorts earlier.
                                    if (bestInsertion == null
                                            || bestInsertion.getFrequency() < variant.getFrequency()
                                            || (bestInsertion.getFrequency() == variant.getFrequency()
                                            && (bestInsertion.getLength() > variant.getLength()
                                            || (varscan2Emulation
                                            && variant.getReality().compareTo(bestInsertion.getReality()) < 0)))) {
                                        bestInsertion = variant;
                                    }
                                }
                            }
                        }
                    }
                }
                if (bestInsertion != null) {
                    variants.add(bestInsertion);
                }
            } else {
                //single char snv/ambigouous alleles
                if (alleleRead >= minAllele) {
                    // Single-character alleles use the strand coverage sum as coverage and need at
                    // least minAllele reads.
                    VariantGensearch variant = saveVariant(position, "" + (char) referenceBase, "" + tempBase,
                            forwardCoverage + backwardCoverage, alleleRead,
                            frequency, forwardCoverage, backwardCoverage, forwardRead, backwardRead, quality);
                    if (variant != null) {
                        variants.add(variant);
                    }
                }
            }
        }
    }
    
    /**
     * A minFisher of 0 disables the filter. Otherwise a variant is kept when the homozygous
     * artefact probability for its coverage and reads is at most minFisher.
     */
    private boolean probabilityFilter(VariantGensearch variant) {
        if (minFisher == 0) {
            return true;
        }
        int coverage = variant.getCoverage();
        int reads = variant.getReads();
        return Statistics.artefactProbabilityHomozygous(coverage, reads) <= minFisher;
    }
    
    /**
     * This method returns the monomer length at an index, it checks both downstream and upstream.
     * @param reference - reference array.
     * @param index - index to check at.
     * @param maxSize maximum length to check, if enountered, exit from the search
     * @return the length of the monomer at that point.
     */
    public static int getMonomerLength(final byte[] reference, final int index, final int maxSize) {
        // Counts the run of equal bases through index, walking left then right, stopping at
        // maxSize. "AGGGT" at index 1 gives 3 with maxSize 5 and 2 with maxSize 2. Callers pass
        // max + 1, so a result above max means a longer run. An index outside the array gives -1,
        // which passes the callers' checks.
        if (index < 0 || index >= reference.length) {
            return -1;
        }
        final byte base = reference[index];
        int counter = 1;
        int leftIndex = -1;
        while (counter < maxSize && index + leftIndex >= 0 && reference[index + leftIndex] == base) {
            counter++;
            leftIndex--;
        }
        int rightIndex = 1;
        while (counter < maxSize && index + rightIndex < reference.length && reference[index + rightIndex] == base) {
            counter++;
            rightIndex++;
        }
        return counter;
    }
    
    /**
     * Checks if a sequence consists of a single repeated base.
     * @param dna - string at the given position to check.
     * @return the repeated base, or 0 if the sequence is empty or not a monomer.
     */
    public static byte getMonomerType(String dna) {
        // For example "AAA" gives 'A', while "AT", empty and null give 0.
        byte type = 0;
        if (dna == null || dna.length() == 0) {
            return type;
        }
        type = (byte) dna.charAt(0);
        for (int index = 1; index < dna.length(); index++) {
            if (dna.charAt(index) != type) {
                return 0;
            }
        }
        return type;
    }

    /**
     * This method creates a variant from the given data if it lies within the regions.
     * In case of given offset for region, printing out the actual position.
     * @param position position in reference, 0 based
     * @param reference reference sequence
     * @param readString variant sequence
     * @param coverage total coverage
     * @param alleleRead total allele reads
     * @param frequency allele frequency
     * @param forward total forward coverage
     * @param backward total backward coverage
     * @param forwardRead total allele forward
     * @param backwardRead total allele backward
     * @param quality base score
     * @return the created VariantGensearch object, or null if the position is outside the regions.
     * @throws InterruptedException if interrupted when waiting for the result queue
     */
    private VariantGensearch saveVariant(
            final int position,
            final String reference,
            final String readString,
            final int coverage,
            final int alleleRead,
            final double frequency,
            final int forward,
            final int backward,
            final int forwardRead,
            final int backwardRead,
            final double quality) throws InterruptedException {
        //check if it is in region
        boolean inRegion = true;
        // Region membership is tested on the shifted position, and that shifted position is
        // stored: position 500 with offset 1000 is checked and written as 1500. With regions null
        // every position counts. Outside the regions null is returned and callers drop the call.
        int shiftedPosition = position + offset;
        if (regions != null) {
            inRegion = false;
            if (regions.isPointInsideSubregion(shiftedPosition)) {
                inRegion = true;
            }
        }
        if (inRegion) {
            final VariantGensearch var = new VariantGensearch(shiftedPosition);
            var.setChromosome(chromosome.getName());
            var.setReference(reference);
            var.setReality(readString);
            // The coverage argument is not stored. Each strand's coverage is the larger of strand
            // coverage and strand allele reads.
            var.setCoverage(1, Math.max(forward, forwardRead)); //total coverage is needed
            var.setCoverage(2, Math.max(backward, backwardRead));
            var.setReads(1, forwardRead);
            var.setReads(2, backwardRead);
            var.setQuality(quality);
            var.setFrequency(frequency);
            // Inconsistent coverage is only reported on standard output with a stack trace; the
            // variant is still returned.
            if (var.getCoverage() < var.getReads()) {
                System.out.println("Denbug issue " + var + " " + forward + " " + backward + " " + forwardRead + " " + backwardRead);
                //print where the inconsistent variant came from
                (new Exception()).printStackTrace();
            }
            return var;
        }
        return null;
    }
    
    /**
     * Sets the minimum coverage for the position.
     * @param minCoverage - coverage threshold.
     */
    public void setMinCoverage(int minCoverage) {
        this.minCoverage = minCoverage;
    }

    /**
     * This method sets the minimum allele frequency of a given allele in order to be called as a variant.
     * @param minFrequency - this is the frequency threshold.
     */
    public void setMinFrequency(double minFrequency) {
        this.minFrequency = minFrequency;
    }

    /**
     * This method sets the minimum reads a given variant position should have.
     * @param minAllele - this is the threshold.
     */
    public void setMinAlleles(int minAllele) {
        this.minAllele = minAllele;
    }

    /**
     * This method sets the maximum monomer length to check in case of indels.
     * @param maxMonomerLength - monomer length threshold.
     */
    public void setMaxMonomerLength(int maxMonomerLength) {
        // 0 or less turns the repeat filter off.
        this.maxMonomerLength = maxMonomerLength;
    }

    /**
     * Sets the global offset to use at start position.
     * @param offset an offset in absolute coordinates, like in case of an offseted region
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }
    
    /**
     * Sets the index offset which is used when setting the start and stop indexes.
     * @param referenceOffset - reference offset.
     */
    public void setReferenceOffset(int referenceOffset) {
        this.referenceOffset = referenceOffset;
    }
    
    /**
     * Sets the minimum allele probabilty for position.
     * @param minProbabilty minimum probability to report
     */
    public void setMinBayes(double minProbabilty) {
        // Any value above 0 switches to the Bayes path, which does not use methylation mode or
        // oneVariantPerPosition.
        this.minBayes = minProbabilty;
    }
    
    /**
     * Sets if indels are to be reported as variant or not.
     * @param indels true to report indels, false otherwise.
     */
    public void callIndels(boolean indels) {
        this.callIndels = indels;
    }
    
    /**
     * If set above 0, then will calculate fisher p-value for snps and indels and above this value
     * varints will be rejected
     * @param minFisher a threshold value to reject
     */
    public void setMinFisher(double minFisher) {
        this.minFisher = minFisher;
    }
    
    /**
     * Sets to only report the best variants from a location.
     * @param oneVariantPerPosition true to report only the best variant per position
     */
    public void setOneVariantPerPosition(boolean oneVariantPerPosition) {
        this.oneVariantPerPosition = oneVariantPerPosition;
    }
    
    /**
     * When set to true variants are called based on varscan standard:<br>
     * it ignores deletion coverage reads in total coverage<br>
     * does not create deletion if previous position had < x coverage
     * allele frequency is based on non deletion coverage
     * @param varscan2Emulation2 true to switch on varscan2 emulation
     */
    public void setVarscan2Emulation(boolean varscan2Emulation2) {
        this.varscan2Emulation = varscan2Emulation2;
    }
    
    /**
     * When set to true and only C->T conversion is reported, methylation mode is switched on.
     * @param methylation true to switch on methylation mode
     */
    public void setMethylationMode(boolean methylation) {
        this.methylationMode = methylation;
    }
    
}
