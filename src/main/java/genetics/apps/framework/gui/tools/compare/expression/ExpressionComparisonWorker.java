/*
 * Compares expression of genomic regions between a group of reference samples and one or more
 * other samples, producing per-region statistics and adjusted p-values. run() settles the common
 * species and its genes, loads expressed regions for every alignment (running the expression
 * analysis when its output is missing or unreadable), computes per-sample normalization factors,
 * then hands off to analyze(). analyze() works chromosome by chromosome: getReferenceValues
 * summarizes each region id per group, and compare() turns matching pairs into ExpressionResult
 * objects with a t statistic, degrees of freedom and a two-sided p-value. Results accumulate in
 * the shared results and hasPvalues maps, keyed by raw alignment; calculateFDR then adjusts them
 * per region type and genes are attached by name. References, others and the RoI must be set
 * before run.
 */
package genetics.apps.framework.gui.tools.compare.expression;

import genetics.apps.framework.data.external.expression.ExpressionAnalysis;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.algos.rna.Transcriptomics;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.data.genes.Gene;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.random.Well19937a;

public class ExpressionComparisonWorker implements Runnable {
    /**
     * Selects the t statistic and degrees-of-freedom formulas in getTTest and getDF; the worker's
     * test field is final and fixed to TTest, so the pooled-variance formulas are the ones taken.
     */
    public enum StatisticalTest {
        WelshTest,//valid for unequal size and variances
        TTest//valid for equal variances
    }

    /**
     * Chooses what getNormalizationValue returns per sample: the total read count of the raw
     * alignment (Library) or the summed aligned sequences of one region type (Sequences); toString
     * gives the display label.
     */
    public enum Normalization {
        Library("Library size"),
        Sequences("Expressed sequences");
        private String name;

        Normalization(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Chooses whether populateNormFactors divides each sample's value by the average or by the
     * median of all samples' values.
     */
    public enum NormalizationTarget {
        Average("Average"),
        Median("Median");
        private String name;

        NormalizationTarget(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Selects whether region values are CPMs or aligned sequences divided by factors;
     * getNormalizedValue, populateNormFactors and isCoverageEnough branch on it, and the worker's
     * field is fixed to CPM.
     */
    public enum NormalizationApproach {
        NormFactors,//TODO Normalization factors approach (RPKM or FPKM) is currently not used. Need to properly code for it in the future
        CPM
    }

    /**
     * Summary of one region id across the alignments of one group, built by getReferenceValues or,
     * for a single sample, in analyzeChromosome; count is the number of collected values and value
     * their mean.
     */
    private static class ReferenceValues {
        private final int count;
        private final double value;
        /**
         * Holds what Transcriptomics.getStandardDeviationSquared returns (0 for single-sample
         * summaries) and serves as the variance term in getTTest and getDF.
         */
        private final double varianceSquared;
        /**
         * True when at least one region meets minCounts according to isCoverageEnough, not merely
         * when coverage is above zero.
         */
        private final boolean nonZeroCoverage;
        /**
         * One entry per collected region in insertion order; normalizedValues and cpms are
         * index-aligned with it, and compare uses element 0 as the region that represents the id.
         */
        private final List<ExpressedRegion> regions;
        private final List<Double> normalizedValues;
        private final List<Double> cpms;

        private ReferenceValues(int count, double mean, double variance, boolean nonZeroCoverage, List<ExpressedRegion> regions,
                                List<Double> normalizedValues, List<Double> cpms) {
            this.count = count;
            this.value = mean;
            this.regions = regions;
            this.nonZeroCoverage = nonZeroCoverage;
            this.varianceSquared = variance;
            this.normalizedValues = normalizedValues;
            this.cpms = cpms;
        }
    }

    /**
     * Filled across all chromosomes: keyed by each other sample's raw alignment, or by
     * mergedRawAlignment when others are merged.
     */
    private final Map<RawDataAlignment, List<ExpressionResult>> results = new HashMap<>();
    /**
     * Set only when a key is first inserted, so the value reflects the first chromosome that
     * produced results for it.
     */
    private final Map<RawDataAlignment, Boolean> hasPvalues = new HashMap<>();

    /**
     * Synthetic key under which all merged comparisons are collected.
     */
    private final RawDataAlignment mergedRawAlignment = new RawDataAlignment("Merged");

    private ProgressListener<ExpressionComparisonWorker> listener = null;
    private RegionsOfInterest roi = null;
    private Species species = null;
    /**
     * Stays -1 until calculateCommonSpecies finds a version, and returns to -1 when species or
     * versions differ.
     */
    private int speciesVersion = -1;
    private double fdr = 0.05;
    /**
     * Threshold that at least one sample's CPM must reach for a region to be compared and
     * reported.
     */
    private double minCounts = 1f;
    private final StatisticalTest test = StatisticalTest.TTest;
    private List<ReferenceAlignment> references;
    private List<ReferenceAlignment> others;
    private boolean mergeOthers = true;
    private NormalizationTarget normTarget = NormalizationTarget.Average;
    private Normalization norm = Normalization.Library;
    private final NormalizationApproach normApproach = NormalizationApproach.CPM;

    public ExpressionComparisonWorker(ProgressListener<ExpressionComparisonWorker> listener) {
        this.listener = listener;
    }

    public void setRoI(RegionsOfInterest roi) {
        this.roi = roi;
    }

    public void setReferences(List<ReferenceAlignment> references) {
        this.references = references;
    }

    public void setOthers(List<ReferenceAlignment> others) {
        this.others = others;
    }

    public void setMergeOthers(boolean merge) {
        this.mergeOthers = merge;
    }

    public void setNormalizationTargetValue(NormalizationTarget baseValue) {
        this.normTarget = baseValue;
    }

    public void setNormalization(Normalization norm) {
        this.norm = norm;
    }

    /**
     * Buckets alignments by their reference chromosome, preserving list order, so analyze can pair
     * reference and other alignments of the same chromosome.
     */
    private static Map<Chromosome, List<ReferenceAlignment>> getGroupedAlignments(List<ReferenceAlignment> alignments) {
        Map<Chromosome, List<ReferenceAlignment>> map = new HashMap<>();
        for (ReferenceAlignment alignment : alignments) {
            Chromosome chromosome = alignment.getReferenceChromosome();
            if (!map.containsKey(chromosome))
                map.put(chromosome, new ArrayList<>());
            List<ReferenceAlignment> list = map.get(chromosome);
            list.add(alignment);
        }
        return map;
    }

    private static Set<Chromosome> getChromosomes(List<ReferenceAlignment> alignments) {
        Set<Chromosome> chromosomes = new HashSet<>();
        for (ReferenceAlignment alignment : alignments)
            chromosomes.add(alignment.getReferenceChromosome());
        return chromosomes;
    }

    /**
     * Takes species and version from the first alignment of references followed by others, and
     * switches to Species.UNKNOWN with version -1 as soon as any alignment differs in either; once
     * UNKNOWN it stays so. With both lists empty, species stays null. Both lists must already be
     * set, since the copy dereferences them.
     */
    private void calculateCommonSpecies() {
        List<ReferenceAlignment> tempList = new ArrayList<>(references);
        tempList.addAll(others);
        for (ReferenceAlignment alignment : tempList) {
            if (species == null) {
                species = alignment.getSpecies();
                speciesVersion = alignment.getReferenceChromosome().getVersion();
            }
            if (!species.equals(alignment.getSpecies()) || speciesVersion != alignment.getReferenceChromosome().getVersion()) {
                species = Species.UNKNOWN;
                speciesVersion = -1;
            }
        }
    }

    @Override
    public void run() {
        calculateCommonSpecies();

        //load the genes of the common species, or an empty set if there is none
        GenesGenome genes;
        // Null or UNKNOWN species skips the species lookup and builds a GenesGenome over an empty
        // gene list instead.
        if (getSpecies() == null || getSpecies() == Species.UNKNOWN) {
            List<Genes> genesTemp = Collections.emptyList();
            genes = new GenesGenome(getSpecies(), genesTemp);
        } else
            genes = GenesGenome.getSpeciesGenes(getSpecies(), getSpeciesVersion());
        genes.loadDetails();

        List<ReferenceAlignment> alignments = new ArrayList<>(references);
        alignments.addAll(others);

        Map<ReferenceAlignment, List<ExpressedRegion>> expressedRegions = new HashMap<>();
        int loadedAlignments = 0;
        for (ReferenceAlignment alignment : alignments) {
            // An empty path or a missing file triggers a fresh ExpressionAnalysis for this
            // alignment before its regions are loaded.
            if (alignment.getExpressionAnalysis().isEmpty() || !new File(alignment.getExpressionAnalysis()).exists()) {
                ExpressionAnalysis analysis = new ExpressionAnalysis(Arrays.asList(alignment));
                analysis.runJob();
            }
            try {
                // Each region is tagged with its alignment so later results can be traced back to
                // the sample.
                List<ExpressedRegion> regions = Transcriptomics.loadRegions(new File(alignment.getExpressionAnalysis()),
                        alignment.getReferenceChromosome(), alignment.getRawAlignment().getTotalReadCount(), genes.getGenes(alignment.getReferenceChromosome()));
                for (ExpressedRegion region : regions)
                    region.setAlignment(alignment);
                expressedRegions.put(alignment, regions);
            } catch (IOException e) {
                ExpressionAnalysis analysis = new ExpressionAnalysis(Arrays.asList(alignment));//reruns the expression analysis if the file can't be read
                analysis.runJob();
                try {
                    List<ExpressedRegion> regions = Transcriptomics.loadRegions(new File(alignment.getExpressionAnalysis()),
                            alignment.getReferenceChromosome(), alignment.getRawAlignment().getTotalReadCount(), genes.getGenes(alignment.getReferenceChromosome()));
                    for (ExpressedRegion region : regions)
                        region.setAlignment(alignment);
                    expressedRegions.put(alignment, regions);
                } catch (IOException e2) {
                    // A second read failure ends run right here: no normalization or analysis
                    // takes place, so this run adds nothing to results.
                    Utils.logException(e2);
                    return;
                }
            }
            loadedAlignments++;
            // Progress is the share of loaded alignments as a percentage, e.g. 3 of 4 loaded gives
            // 75.
            if (listener != null)
                listener.progressChanged(this, (int) (loadedAlignments / (double) (alignments.size()) * 100));
        }

        //depending on the normalization type, calculate the normalization factors for all patient samples and each
        // ExpressedRegionType
        //TODO: implement the normFactor approach
        Map<ReferenceAlignment, Map<ExpressedRegion.ExpressedRegionType, Double>> normFactors = new HashMap<>();
        // Factors must exist for every alignment before analyze, because getNormalizedValue looks
        // them up per alignment.
        populateNormFactors(normFactors, expressedRegions, alignments);

        analyze(expressedRegions, normFactors, genes);
    }

    /**
     * Returns the per-sample quantity that normalization compares across samples, for one region
     * type; the Library choice ignores the type.
     */
    private int getNormalizationValue(ReferenceAlignment alignment, Map<ReferenceAlignment, List<ExpressedRegion>> expressedRegions,
                                      ExpressedRegion.ExpressedRegionType type) {
        switch (norm) {
            case Library://return the total sequenced depth for each of the rawDataAlignments
                return (int) alignment.getRawAlignment().getTotalReadCount();
            case Sequences://return the total number of aligned sequences for each expressed region type
                int total = 0;
                // Sums over every alignment sharing the same raw alignment object (compared by
                // identity), so a sample's per-chromosome alignments add up to one sample-wide
                // total per type.
                for (ReferenceAlignment aln : expressedRegions.keySet()) {
					/*get only expressed regions from the same rawdatalignment*/
                    if (aln.getRawAlignment() == alignment.getRawAlignment()) {
						/*get all expressed regions for this type*/
                        List<ExpressedRegion> regions = expressedRegions.get(aln);
                        for (ExpressedRegion region : regions) {
							/*sum sequences with same expressed region types*/
                            if (region.getType().equals(type))
                                total += region.getAlignedSequences();
                        }
                    }
                }
                return total;
            default:
                throw new IllegalArgumentException("Type " + type.name() + " not supported");
        }
    }

    /**
     * Works in two passes: the first collects every sample's normalization value per region type,
     * the second gives each sample the ratio of its own value to the average or median of that
     * type's collection.
     */
    private void populateNormFactors(Map<ReferenceAlignment, Map<ExpressedRegion.ExpressedRegionType, Double>> normFactors,
                                     Map<ReferenceAlignment, List<ExpressedRegion>> expressedRegions, List<ReferenceAlignment> alignments) {
		/*get all individual values*/
        Map<ExpressedRegion.ExpressedRegionType, List<Integer>> values = new HashMap<>();
        for (ExpressedRegion.ExpressedRegionType type : ExpressedRegion.ExpressedRegionType.values())
            values.put(type, new ArrayList<>());
        for (ReferenceAlignment alignment : alignments) {
            for (ExpressedRegion.ExpressedRegionType type : ExpressedRegion.ExpressedRegionType.values()) {
                int value = getNormalizationValue(alignment, expressedRegions, type);
                values.get(type).add(value);
            }
        }
		/*get average or median of all individual values*/
        for (ReferenceAlignment alignment : alignments) {
            Map<ExpressedRegion.ExpressedRegionType, Double> factors = new HashMap<>();
            for (ExpressedRegion.ExpressedRegionType type : ExpressedRegion.ExpressedRegionType.values()) {
                int value = getNormalizationValue(alignment, expressedRegions, type);
				/*get target value*/
                int normValue = value;
                if (normTarget == NormalizationTarget.Average)
                    normValue = Transcriptomics.getAverageInteger(values.get(type));
                else if (normTarget == NormalizationTarget.Median)
                    normValue = Transcriptomics.getMedianInteger(values.get(type));
                else
                    throw new IllegalArgumentException("Normalization target " + normTarget.name + " not supported");
				/*this calculates the normalization factor for each exp reg type*/
                double factor = value / (double) normValue;
                if (normApproach == NormalizationApproach.CPM) {
                    factor = 1;
                }
                factors.put(type, factor);
            }
            normFactors.put(alignment, factors);
        }
    }

    /**
     * Runs the per-chromosome comparisons, then the FDR adjustment, then gene assignment;
     * everything is written into the shared results map rather than returned.
     */
    public void analyze(Map<ReferenceAlignment, List<ExpressedRegion>> expressedRegions,
                        Map<ReferenceAlignment, Map<ExpressedRegion.ExpressedRegionType, Double>> normFactors, GenesGenome genes) {
        //analyze
        Map<Chromosome, List<ReferenceAlignment>> referenceMap = getGroupedAlignments(references);
        Map<Chromosome, List<ReferenceAlignment>> othersMap = getGroupedAlignments(others);

        //get all chromosomes of reference
        Set<Chromosome> chromosomes = getChromosomes(references);
        //and all chromosomes of others
        chromosomes.addAll(getChromosomes(others));

        for (Chromosome chromosome : chromosomes) {
            List<ReferenceAlignment> referenceAlignments = referenceMap.get(chromosome);
            List<ReferenceAlignment> otherAlignments = othersMap.get(chromosome);

            // A chromosome with no reference alignments gets two empty lists, so analyzeChromosome
            // warns and skips it.
            if (referenceAlignments == null) {
                //TODO: this is when there is no reference for this chromosome so compare everything to everything
                referenceAlignments = Collections.emptyList();
                otherAlignments = Collections.emptyList();
            }
            if (otherAlignments == null)
                otherAlignments = Collections.emptyList();

            try {
                analyzeChromosome(chromosome, referenceAlignments, otherAlignments, expressedRegions, normFactors);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //after all chromosomes have been compared, calculate FDR
        for (RawDataAlignment alignment : results.keySet()) {
            for (ExpressedRegion.ExpressedRegionType type : ExpressedRegion.ExpressedRegionType.values())
                calculateFDR(results.get(alignment), type, fdr);//use this fdr value for all downstream stuff!
        }

        //now, assign the genes to the comparison results
        for (RawDataAlignment alignment : results.keySet()) {
            for (ExpressionResult result : results.get(alignment)) {
                ExpressedRegion region = result.getRegion();
                Gene gene = genes.getGeneByName(region.getChromosome(), region.getGeneName());
                region.setGene(gene);
            }
        }
    }

    /**
     * Compares one chromosome's reference group against its others, either merged into one group
     * or sample by sample, and appends the results under the matching key.
     */
    private void analyzeChromosome(Chromosome chromosome, List<ReferenceAlignment> referenceAlignments, List<ReferenceAlignment> otherAlignments,
                                   Map<ReferenceAlignment, List<ExpressedRegion>> expressedRegions,
                                   Map<ReferenceAlignment, Map<ExpressedRegion.ExpressedRegionType, Double>> normFactors)
            throws IOException {
        // Both sides need at least one alignment; otherwise the chromosome is only logged and
        // contributes no results.
        if (referenceAlignments.size() <= 0 || otherAlignments.size() <= 0) {
            Utils.warning("ExpressionComparisonWorker.analyzeChromosome : not enough alignments for " +
                    chromosome.getVersionName() + " " + chromosome.getSpecies() + " " + chromosome.getName());
            return;
        }

        //do references first
        Map<String, ReferenceValues> referenceValues = getReferenceValues(referenceAlignments, expressedRegions, normFactors);
        System.out.println("Found " + referenceValues.size() + " reference values");

        // Merged mode summarizes all others like the references; per-sample mode compares each
        // other alignment alone against the reference group.
        if (mergeOthers) {
            Map<String, ReferenceValues> otherValues = getReferenceValues(otherAlignments, expressedRegions, normFactors);
            List<ExpressionResult> result = compare(chromosome, referenceValues, otherValues);
            if (results.containsKey(mergedRawAlignment)) {
                List<ExpressionResult> results = this.results.get(mergedRawAlignment);
                results.addAll(result);
            } else {
                results.put(mergedRawAlignment, result);
                hasPvalues.put(mergedRawAlignment, referenceAlignments.size() > 1 || otherAlignments.size() > 1);//pvalues only when at least one side has more than one patient
            }
        } else {
            // Each region of one sample becomes a count-1 summary with zero variance, so getTTest
            // uses the one-to-many formula when references have several samples and returns 0 for
            // one-to-one.
            for (ReferenceAlignment other : otherAlignments) {
                List<ExpressedRegion> regionsTemp = expressedRegions.get(other);
                Map<String, ReferenceValues> otherValues = new HashMap<>();
                for (ExpressedRegion region : regionsTemp) {
                    double normalizedValue = getNormalizedValue(normFactors.get(other), region);
                    otherValues.put(region.getId(), new ReferenceValues(1, normalizedValue, 0, isCoverageEnough(Arrays.asList(region)), Arrays.asList(region), Arrays.asList(normalizedValue), Arrays.asList(region.getCPM())));
                }
                List<ExpressionResult> result = compare(chromosome, referenceValues, otherValues);
                RawDataAlignment key = other.getRawAlignment();
                if (results.containsKey(key)) {
                    List<ExpressionResult> results = this.results.get(key);
                    results.addAll(result);
                } else {
                    results.put(key, result);
                    hasPvalues.put(key, referenceAlignments.size() > 1 || otherAlignments.size() > 1);//no pvalues for a one to one comparison
                }
            }
        }

    }

    /**
     * Under CPM the factors are ignored and the region's CPM is returned; otherwise aligned
     * sequences are divided by the factor of the region's type.
     */
    private double getNormalizedValue(Map<ExpressedRegion.ExpressedRegionType, Double> normFactors, ExpressedRegion region) {
        if (normApproach == NormalizationApproach.CPM)
            return region.getCPM();//normFactors do not do anything, CPM is normalized already
        int value = region.getAlignedSequences();
        return value / normFactors.get(region.getType());
    }

    /**
     * Builds one ExpressionResult per region id present on both sides that passes the coverage
     * check; roi must be set, since its gene names are read here.
     */
    private List<ExpressionResult> compare(Chromosome chromosome, Map<String, ReferenceValues> referenceValues,
                                           Map<String, ReferenceValues> otherValues) {
        List<ExpressionResult> results = new ArrayList<>();

        TDistribution dist = null;
        Well19937a rnd = null;
        rnd = new Well19937a();
        //TODO create distributions for df, outside loop, not in getPvalue.. if need be...

        List<String> geneNames = roi.getGeneNames();

        // Only ids from the reference side drive the loop; ids found only among others never
        // produce a result.
        for (String id : referenceValues.keySet()) {
            ReferenceValues reference = referenceValues.get(id);
            ReferenceValues others = otherValues.get(id);
            if (others == null) {
                Utils.warning("Could not find value for " + id);
                continue;
            }
            // A region is kept when either side has a sample meeting minCounts; otherwise it is
            // skipped before any statistics.
            boolean enoughCoverage = (reference.nonZeroCoverage || others.nonZeroCoverage);
            if (!enoughCoverage)
                continue;

            double ttest = getTTest(reference, others);
            double df = getDF(reference, others);
            double pvalue = -1;
            // A df of 0 or below leaves pvalue at -1, which calculateFDR treats as no p-value;
            // e.g. one reference against one other sample gives df 0.
            if (df > 0) {
                // The distribution is rebuilt only when df differs from the previous region's.
                if (dist == null || dist.getDegreesOfFreedom() != df)
                    dist = new TDistribution(rnd, df);//recreate distribution
                // The lower tail at -|t| is doubled for a two-sided p-value. The t stored in the
                // result keeps its sign.
                pvalue = 2 * dist.cumulativeProbability(-Math.abs(ttest));
            }

            // The first reference sample's region stands for this id, and it is this object whose
            // RoI flag and later gene are set.
            ExpressedRegion region = reference.regions.get(0);
            region.setOnRoI(geneNames.contains(region.getName()));//TODO remove if not needed

            // Mean CPM over all samples of both sides, e.g. reference CPMs 2 and 4 with other CPM
            // 6 give 12 / 3 = 4.
            double cpm = 0;
            for (Double val : reference.cpms)
                cpm += val;
            for (Double val : others.cpms)
                cpm += val;
            cpm = cpm / (reference.cpms.size() + others.cpms.size());//TODO is this correct?

            ExpressionResult result = new ExpressionResult(chromosome, region, reference.value, others.value, pvalue, ttest, df, enoughCoverage, region.isOnRoI(), cpm);
            result.setOtherValue(others.normalizedValues);
            result.setReferenceValue(reference.normalizedValues);

            if (result.hasEnoughCoverage())
                results.add(result);
        }
        return results;
    }

    /**
     * Ranks results of one region type with a positive reference or other value by p-value and
     * walks from the largest down. Each adjusted value is p times n over rank, capped by the
     * previous adjusted value. Once a p-value falls below rank over n times fdr, it and every
     * smaller one pass. E.g. with p-values 0.01, 0.02, 0.03, 0.5 and fdr 0.05: 0.5 gives 0.5 and
     * fails; 0.03 is under 0.0375, gives 0.04 and passes; 0.02 and 0.01 both give 0.04 and pass.
     */
    public static void calculateFDR(List<ExpressionResult> results, ExpressedRegion.ExpressedRegionType regionType, double fdr) {
        List<ExpressionResult> tempResults = new ArrayList<>();
        for (ExpressionResult result : results) {
            if ((result.getReference() > 0) || (result.getOther() > 0))
                if (result.getRegion().getType().equals(regionType))              //TODO why check (>0 ) on 0 double  ..
                    tempResults.add(result);
        }
        // Missing p-values (-1) sort to the front, so the backward walk reaches them last; they
        // still count in the list size n.
        Collections.sort(tempResults, new Comparator<ExpressionResult>() {
            @Override
            public int compare(ExpressionResult o1, ExpressionResult o2) {
                return Double.compare(o1.getPValue(), o2.getPValue());
            }
        });

        //rank-based adjustment, walking from the largest pvalue down
        boolean passed = false;
        double lastAdjustedPvalue = 1;//keeps track of return adjusted pvalues
        for (int k = tempResults.size() - 1; k >= 0; k--) {
            ExpressionResult result = tempResults.get(k);
            // Results marked -1 by compare take the else branch.
            if (result.getPValue() >= 0) {
                double fdrValue = (((k + 1d) / (tempResults.size())) * fdr);
                if (!passed && fdrValue > result.getPValue())
                    passed = true;
                double adjustedPValue = result.getPValue() * (tempResults.size() / (k + 1d));
                adjustedPValue = Math.min(lastAdjustedPvalue, adjustedPValue);
                lastAdjustedPvalue = adjustedPValue;
                result.setQValue(adjustedPValue);
                result.setPassedFDR(passed);
            } else {//no pvalue available, so mark as passed
                passed = true;
                result.setQValue(-1);//set this to -1 to QValue so we can still show NAs in the columns
                result.setPassedFDR(true);
            }
        }
    }

    /**
     * Returns -1 when no degrees of freedom can be formed, which makes compare skip the p-value.
     */
    private double getDF(ReferenceValues reference, ReferenceValues others) {
        double df = -1;
        if (reference.count > 0 && others.count > 0) {
            if (test == StatisticalTest.WelshTest) {
                double top = (reference.varianceSquared / (double) reference.count) + (others.varianceSquared / (double) others.count);
                double r = (reference.varianceSquared / (double) reference.count);
                double o = (others.varianceSquared / (double) others.count);
                double bottom = 0d;//last part of bottom (bottom[1]) variable
                if (reference.count > 1)
                    bottom += (r * r) / (reference.count - 1d);
                if (others.count > 1)
                    bottom += (o * o) / (others.count - 1d);
                df = (top * top) / bottom;
            } else if (test == StatisticalTest.TTest)
                df = reference.count + others.count - 2;
            else
                throw new InvalidParameterException("Statistical test not supported");
        } else if (reference.count > 1 || others.count > 1)
            df = Math.max(reference.count, others.count) - 1;
        return df;
    }

    /**
     * Returns the t statistic with the sign of reference minus other when both sides have several
     * samples, a one-to-many statistic when exactly one side has a single sample, and 0 otherwise.
     */
    private double getTTest(ReferenceValues reference, ReferenceValues others) {
        if (reference.count > 1 && others.count > 1) {
            if (test == StatisticalTest.WelshTest) {
                double top = (reference.value - others.value);
                double bottom = Math.sqrt((reference.varianceSquared / (double) reference.count) + (others.varianceSquared / (double) others.count));
                return top / bottom;
            } else if (test == StatisticalTest.TTest) {//can be negative number
                double top = (reference.value - others.value);
                double bottom = Math.sqrt(1f / (double) reference.count + 1f / (double) others.count);
                bottom *= Math.sqrt(((reference.count - 1) * reference.varianceSquared + (others.count - 1) * others.varianceSquared) / ((double) reference.count + others.count - 2));
                return top / bottom;
            } else
                throw new InvalidParameterException("Statistical test not supported");
        } else if ((reference.count > 1 && others.count == 1)) {//swap sides, since ratio is calculated with positive sign
            ReferenceValues temp = others;
            others = reference;
            reference = temp;
        }
        // After the optional swap the single sample is always reference, so the sign is
        // many-sample mean minus single value, e.g. 5 against mean 8, variance 4, n 4 gives (8 -
        // 5) / (2 / 2) = 3.
        if (reference.count == 1 && others.count > 1) //TODO how to compare one to many, is the test this?
            return (others.value - reference.value) / (Math.sqrt(others.varianceSquared) / Math.sqrt(others.count));
        else
            return 0;
    }

    /**
     * Groups every region of the given alignments by region id, collects its normalized value and
     * region per occurrence, then summarizes each id into a ReferenceValues with mean, spread,
     * coverage flag and CPMs.
     */
    private Map<String, ReferenceValues> getReferenceValues(List<ReferenceAlignment> referenceAlignments,
                                                            Map<ReferenceAlignment, List<ExpressedRegion>> expressedRegions,
                                                            Map<ReferenceAlignment, Map<ExpressedRegion.ExpressedRegionType, Double>> normFactors)
            throws IOException {
        Map<String, List<Double>> regionValues = new HashMap<>();
        Map<String, List<ExpressedRegion>> regionMap = new HashMap<>();
        for (ReferenceAlignment alignment : referenceAlignments) {
            List<ExpressedRegion> regionsTemp = expressedRegions.get(alignment);
            for (ExpressedRegion region : regionsTemp) {
                // Values and regions lists are created together so both stay index-aligned for the
                // same id.
                if (!regionValues.containsKey(region.getId())) {
                    regionValues.put(region.getId(), new ArrayList<>());
                    regionMap.put(region.getId(), new ArrayList<>());//stores the region of each alignment under the same id
                }
                double normalizedValue = getNormalizedValue(normFactors.get(alignment), region);//the normalized value from NormalizationApproach
                regionValues.get(region.getId()).add(normalizedValue);
                regionMap.get(region.getId()).add(region);
            }
        }
        Map<String, ReferenceValues> referenceValues = new HashMap<>();
        for (String id : regionValues.keySet()) {
            List<Double> referenceValuesTemp = regionValues.get(id);
            double mean = Transcriptomics.getAverageDouble(referenceValuesTemp);
            double standardDeviationSquared = Transcriptomics.getStandardDeviationSquared(referenceValuesTemp, mean);//this is just variance
            List<ExpressedRegion> regions = regionMap.get(id);
            List<Double> cpms = new ArrayList<>();
            for (ExpressedRegion region : regions)
                cpms.add(region.getCPM());
            // Count is the number of collected values, so an id absent from some alignments has a
            // smaller count than the group size.
            referenceValues.put(id, new ReferenceValues(referenceValuesTemp.size(), mean, standardDeviationSquared,
                    isCoverageEnough(regions), regions, referenceValuesTemp, cpms));
        }
        return referenceValues;
    }

    /**
     * Returns the worker's own map, filled by run and analyze; read it after run finishes.
     */
    public Map<RawDataAlignment, List<ExpressionResult>> getResults() {
        return results;
    }

    public Map<RawDataAlignment, Boolean> getHasPValues() {
        return hasPvalues;
    }

    /**
     * True as soon as one region meets minCounts under the active approach, e.g. minCounts 1 with
     * CPMs 0.4 and 1.2 passes on the second; an empty list gives false.
     */
    private boolean isCoverageEnough(List<ExpressedRegion> regions) {
        for (ExpressedRegion region : regions) {
            if (normApproach == NormalizationApproach.CPM && region.getCPM() >= minCounts)
                return true;
            if (normApproach == NormalizationApproach.NormFactors && region.getRPKM() >= minCounts)
                return true;
        }
        return false;
    }

    public Species getSpecies() {
        return species;
    }

    public int getSpeciesVersion() {
        return speciesVersion;
    }

    public void setFDR(double fdr) {
        this.fdr = fdr;
    }

    /**
     * The int threshold is stored in a double field and compared against CPM or RPKM values.
     */
    public void setMinCounts(int minCounts) {
        this.minCounts = minCounts;
    }
}
