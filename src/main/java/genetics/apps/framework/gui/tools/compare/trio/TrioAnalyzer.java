/*
 * Finds the child's variants and checks each against the parents' variants under a chosen
 * inheritance mode, as a background job. runJob takes each chromosome the child is aligned to and
 * loads the variant lists of father, mother and child for it. loadChromosome pairs each child
 * variant with the parents' variants at the same position. isVariantValid then keeps or drops it
 * by allele frequency and analysisType, and affectsGene can also drop variants that touch no gene.
 * Kept variants from all chromosomes go into one flat list, and chromosomeLocations maps a flat
 * index back to its chromosome. Father, mother and child must be set before runJob.
 */
package genetics.apps.framework.gui.tools.compare.trio;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.ReferenceFactory;
import genetics.lib.data.variants.Variants;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.UnsupportedDataTypeException;

public class TrioAnalyzer extends AbstractJob {
    /**
     * Flat result list, in the order of the child's alignments; runJob only appends to it.
     */
    private final List<TrioVariant> variants = new ArrayList<>();
    /**
     * Each pair holds the variant count after a chromosome was added (an exclusive end index) and
     * that chromosome; e.g. 10 kept on chr1 then 5 on chr2 gives (10, chr1), (15, chr2).
     */
    private final List<Pair<Integer, Chromosome>> chromosomeLocations = new ArrayList<>();
    /**
     * Frequencies below 0.25 count as absent, 0.25 to 0.75 as heterozygous, and 0.75 or more as
     * homozygous; both bounds are inclusive, so exactly 0.75 passes both tests.
     */
    public static final double LOWER_BOUND = 0.25;
    public static final double HETERO_LIMIT = 0.75;
    private TrioPatient father;
    private TrioPatient mother;
    private TrioPatient child;
    private TrioAnalysisType analysisType = TrioAnalysisType.Mendelian;
    /**
     * When true, loadChromosome keeps only variants whose position overlaps at least one gene.
     */
    private boolean affectsGene = false;

    public enum TrioAnalysisType {
        Mendelian("Mendelian"),
        MendelianViolation("Mendelian violation/De novo"),
        Present("Present in parents"),
        NotPresent("Not present in parents");
        /**
         * Display text, returned by toString.
         */
        public String name;

        TrioAnalysisType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    public TrioPatient getFather() {
        return father;
    }

    public void setFather(TrioPatient father) {
        this.father = father;
    }

    public TrioPatient getMother() {
        return mother;
    }

    public void setMother(TrioPatient mother) {
        this.mother = mother;
    }

    public TrioPatient getChild() {
        return child;
    }

    public void setChild(TrioPatient child) {
        this.child = child;
    }

    public TrioAnalysisType getAnalysisType() {
        return analysisType;
    }

    public void setAnalysisType(TrioAnalysisType analysisType) {
        this.analysisType = analysisType;
    }

    public boolean isAffectsGene() {
        return affectsGene;
    }

    public void setAffectsGene(boolean affectsGene) {
        this.affectsGene = affectsGene;
    }

    @Override
    public void runJob() {
        setProgress(0);
        // Chromosomes come only from the child's alignments, so one aligned only in a parent is
        // never analyzed.
        List<Chromosome> chromosomes = getChromosomes(child);
        for (Chromosome chromosome : chromosomes) {
            List<TrioVariant> trioVariants = null;
            try {
                // A variants file that cannot be read is logged, and that chromosome is skipped.
                trioVariants = loadChromosome(chromosome, father, mother, child);
            } catch (UnsupportedDataTypeException e) {
                Utils.logException(e);
            }

            // Null also means a parent has no alignment for this chromosome; such a chromosome
            // gets no entry in chromosomeLocations.
            if (trioVariants != null) {
                variants.addAll(trioVariants);
                chromosomeLocations.add(new Pair<>(variants.size(), chromosome));
            }
        }
        finished();
    }

    /**
     * Scans for the first exclusive end greater than index; with (10, chr1), (15, chr2), index 12
     * gives chr2, and 15 or more gives null. A chromosome with no kept variants repeats the
     * previous end, so it is never returned.
     */
    public Chromosome getChromosomeAtIndex(int index) {
        for (int i = 0; i < chromosomeLocations.size(); i++) {
            if (index < chromosomeLocations.get(i).a) {
                return chromosomeLocations.get(i).b;
            }
        }
        return null;
    }

    public int getVariantsCount() {
        return variants.size();
    }

    private final Map<Chromosome, Genes> cachedGenes = new HashMap<>();

    /**
     * Creates each chromosome's gene source at most once; loadChromosome builds its own and does
     * not use this cache.
     */
    public Genes getGenesForChromosome(Chromosome chromosome) {
        if (cachedGenes.containsKey(chromosome)) {
            return cachedGenes.get(chromosome);
        }
        Genes genes = GenesFactory.createGeneSource(chromosome);
        cachedGenes.put(chromosome, genes);
        return genes;
    }

    private final Map<Chromosome, Reference> cachedReferences = new HashMap<>();

    /**
     * Built from the child's alignment for the chromosome, so the child must have one; the result
     * is cached per chromosome.
     */
    public Reference getReferenceForChromosome(Chromosome chromosome) throws FileNotFoundException {

        if (cachedReferences.containsKey(chromosome)) {
            return cachedReferences.get(chromosome);
        }
        ReferenceAlignment alignment = getAlignmentForChromosome(chromosome, child);
        Reference reference = ReferenceFactory.createReference(
                alignment.getReference(),
                alignment.getReferenceChromosomeName(),
                alignment.getReferenceGene(),
                alignment.getReferenceOffset());
        cachedReferences.put(chromosome, reference);
        return cachedReferences.get(chromosome);
    }

    public TrioVariant getVariant(int index) {
        return variants.get(index);
    }

    private List<Chromosome> getChromosomes(TrioPatient patient) {
        List<Chromosome> chromosomes = new ArrayList<>();
        List<ReferenceAlignment> alignments = patient.getAlignment().getAlignments();
        for (ReferenceAlignment alignment : alignments) {
            chromosomes.add(alignment.getReferenceChromosome());
        }
        return chromosomes;
    }

    /**
     * Returns the first of the patient's alignments whose reference chromosome equals the one
     * given, or null if there is none.
     */
    public static ReferenceAlignment getAlignmentForChromosome(Chromosome chromosome, TrioPatient patient) {
        for (ReferenceAlignment alignment : patient.getAlignment().getAlignments()) {
            if (alignment.getReferenceChromosome().equals(chromosome)) {
                return alignment;
            }

        }
        return null;
    }


    /**
     * Walks the three variant lists like a merge, and it relies on each list being sorted by
     * position. The child list drives the loop, and the two parent cursors only move forward, so
     * each list is passed once.
     */
    private List<TrioVariant> loadChromosome(Chromosome chromosome, TrioPatient father, TrioPatient mother, TrioPatient child) throws UnsupportedDataTypeException {
        ReferenceAlignment patientAAlignment = getAlignmentForChromosome(chromosome, father);
        ReferenceAlignment patientBAlignment = getAlignmentForChromosome(chromosome, mother);
        ReferenceAlignment childAlignment = getAlignmentForChromosome(chromosome, child);
        // Returns null, not an empty list, so runJob adds no chromosomeLocations entry.
        if (patientAAlignment == null || patientBAlignment == null || childAlignment == null) {
            Utils.log("Not all patients have an alignment for " + chromosome);
            return null;
        }

        Variants patientAVariants = getPatientVariants(patientAAlignment, chromosome);
        Variants patientBVariants = getPatientVariants(patientBAlignment, chromosome);
        Variants childVariants = getPatientVariants(childAlignment, chromosome);

        // Each list must be loaded before getAll is read below.
        patientAVariants.load();
        patientBVariants.load();
        childVariants.load();


        List<TrioVariant> corelatedVariants = new ArrayList<>();
        int indexChild=0;
        int indexParentA=0;
        int indexParentB=0;
        List<VariantGensearch> variantsChild = childVariants.getAll();
        List<VariantGensearch> variantsParentA = patientAVariants.getAll();
        List<VariantGensearch> variantsParentB = patientBVariants.getAll();
        // This gene source is built fresh for every chromosome.
        Genes genesList = GenesFactory.createGeneSource(chromosome);

        while (indexChild < variantsChild.size()) {    // go over all variants
            VariantGensearch variantChild = variantsChild.get(indexChild++);

            // Progress restarts for each chromosome; e.g. 50 of 200 child variants gives 25.
            setProgress((int) (((double) indexChild / variantsChild.size()) * 100.0));
            // move parent pointers to look for variants that corelate
            while (indexParentA<variantsParentA.size() && variantsParentA.get(indexParentA).getPosition()<variantChild.getPosition()){
                indexParentA++;
            }
            while (indexParentB<variantsParentB.size() && variantsParentB.get(indexParentB).getPosition()<variantChild.getPosition()){
                indexParentB++;
            }
            // if there are multiple variants at the same position but there is no exact corelation
            while (indexParentA<variantsParentA.size() && (variantsParentA.get(indexParentA).getPosition()==variantChild.getPosition() &&
                    !variantsParentA.get(indexParentA).equals(variantChild))){
                indexParentA++;
            }
            while (indexParentB<variantsParentB.size() && (variantsParentB.get(indexParentB).getPosition()==variantChild.getPosition() &&
                    !variantsParentB.get(indexParentB).equals(variantChild))){
                indexParentB++;
            }

            // the variant (if it exists) should be at pointer where the child does 
            VariantGensearch variantParentA = null;
            VariantGensearch variantParentB = null;
            if (indexParentA<variantsParentA.size() && variantsParentA.get(indexParentA).getPosition()==variantChild.getPosition()){
                variantParentA = variantsParentA.get(indexParentA);
            }
            if (indexParentB<variantsParentB.size() && variantsParentB.get(indexParentB).getPosition()==variantChild.getPosition()){
                variantParentB = variantsParentB.get(indexParentB);
            }

            // A parent with no matching variant gets frequency 0, which counts as absent.
            double parentAFrequency = variantParentA != null ? variantParentA.getFrequency() : 0;
            double parentBFrequency = variantParentB != null ? variantParentB.getFrequency() : 0;


            if (isVariantValid(variantChild.getFrequency(),
                    parentAFrequency,
                    parentBFrequency,
                    false,
                    false,
                    analysisType)) {
                // A one-base region query at the variant's position; the genes are attached to the
                // child variant before the affectsGene filter runs.
                List<Gene> genes = genesList.getRegion(variantChild.getPosition(), variantChild.getPosition());
                variantChild.setGenes(genes.toArray(new Gene[0]));
                // here filter by gene status
                if (!(affectsGene && genes.size()==0)) {
                    // A is the father's variant and B the mother's; either may be null.
                    TrioVariant trioVariant = new TrioVariant();
                    trioVariant.setVariantChild(variantChild);
                    trioVariant.setVariantA(variantParentA);
                    trioVariant.setVariantB(variantParentB);
                    corelatedVariants.add(trioVariant);
                }
            }   
        }

        System.out.println("Trio variants " + corelatedVariants.size());
        return corelatedVariants;
    }

    /**
     * Classifies by frequency, and any frequency under 0.25 is absent. Child 0.9, father 0.5,
     * mother 0.1: not both parents carry it and neither is homozygous, so only MendelianViolation
     * (or Present) accepts it. Child 0.5, father 0.3 gives Mendelian. Child 0.5, both parents 0.8
     * gives MendelianViolation.
     */
    public static boolean isVariantValid(double childFrequency, double parentAFrequency, double parentBFrequency, boolean parentAMale, boolean parentBMale, TrioAnalysisType analysisType) {
        if (!isAtLeastHeterozygous(childFrequency)) return false; // LEARN: Only show variants in the children
        if (isAtLeastHeterozygous(parentAFrequency) || isAtLeastHeterozygous(parentBFrequency)) { // at least one of the parents has the variant
            if (analysisType == TrioAnalysisType.NotPresent) {
                return false;
            }
            if (analysisType == TrioAnalysisType.Present) {
                return isAtLeastHeterozygous(parentAFrequency) || isAtLeastHeterozygous(parentBFrequency);
            }
            // The homozygous test comes first, so a child at exactly 0.75 takes this branch, not
            // the heterozygous one.
            if (isHomozygous(childFrequency)) { // LEARN: Homozygous child
                if ((isAtLeastHeterozygous(parentAFrequency) && isAtLeastHeterozygous(parentBFrequency)) || isHomozygous(parentAFrequency) || isHomozygous(parentBFrequency)) { // LEARN: Both parents carry it or at least one is homozygous
                    return analysisType == TrioAnalysisType.Mendelian;
                } else { // Here only one parent has it
                    return analysisType == TrioAnalysisType.MendelianViolation;
                }
            } else if (isHeterozygous(childFrequency)) { // LEARN: Hetero child
                if (isHomozygous(parentAFrequency) && isHomozygous(parentBFrequency)) { // LEARN: Both parents are homozigous and the child is not
                    return analysisType == TrioAnalysisType.MendelianViolation;
                } else if (isAtLeastHeterozygous(parentAFrequency) || isAtLeastHeterozygous(parentBFrequency)) {
                    return analysisType == TrioAnalysisType.Mendelian;
                } else {
                    return analysisType == TrioAnalysisType.MendelianViolation;
                }
            }
        } else { // LEARN: Variant is not present in the parents, and is hetero or homo in the child
            // Neither parent reaches 0.25, so a de novo variant matches both NotPresent and
            // MendelianViolation.
            return analysisType == TrioAnalysisType.NotPresent || analysisType == TrioAnalysisType.MendelianViolation;
        }
        return false;
    }

    /**
     * Only sets up the source from the alignment's variants file and reference offset; load() must
     * run before getAll.
     */
    private Variants getPatientVariants(ReferenceAlignment alignment, Chromosome chromosome) throws UnsupportedDataTypeException {
        return Variants.createFromFile(alignment.getVariants(), chromosome, alignment.getReferenceOffset());
    }

    @Override
    public boolean isAvailable(FrameWorkConfig config) {
        return true;
    }

    @Override
    public String getName() {
        return "Trio analizer";
    }


    /**
     * These three tests share the inclusive bounds LOWER_BOUND and HETERO_LIMIT.
     */
    public static boolean isAtLeastHeterozygous(double frequency) {
        return (frequency >= LOWER_BOUND);
    }

    public static boolean isHeterozygous(double frequency) {
        return (frequency >= LOWER_BOUND && frequency <= HETERO_LIMIT);
    }

    public static boolean isHomozygous(double frequency) {
        return (frequency >= HETERO_LIMIT);
    }

    @Override
    public String getContextName() {
        return "";
    }
}
