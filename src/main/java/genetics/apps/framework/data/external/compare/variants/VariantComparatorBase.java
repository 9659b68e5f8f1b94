/*
 * Compares variant sets from several alignments that are sorted into groups, where each group has
 * its own sorted filter list and a flag marking it inclusive or exclusive. Groups must be
 * registered with addGroup before addVariants refers to them, because group ids are positions in
 * the filters and present lists. compare() builds the gene source, reference sequence and variant
 * info manager from the first alignment, narrows the gene restriction to that chromosome and then
 * hands over to the subclass's analyse(). updateVariantDetails lets subclasses fetch costly
 * per-variant details only when a filter needs them.
 */
package genetics.apps.framework.data.external.compare.variants;

import genetics.apps.framework.data.external.compare.VariantComparatorPlugin;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.Variants;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.ConsensusConsequence;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.variants.VariantFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

/**
 * Base implementation for sample comparator. Uses sample group definition to decide which sample is used as regular sample or as filter set
 */
public abstract class VariantComparatorBase {
    /**
     * alignments, variants and group are parallel lists indexed by alignment id and are always
     * appended together in addVariants; group holds each alignment's group id.
     */
    protected List<ReferenceAlignment> alignments;
    protected List<Variants> variants;
    protected List<Integer> group;

    /**
     * Group settings, positive - yes reversed - not
     */
    protected List<List<VariantFilter>> filters;
    /**
     * Indexed by group id in step with filters; true puts a group's alignments in getInclusive,
     * false in getExclusive.
     */
    protected List<Boolean> present;

    /**
     * Empty by default, so there is no restriction unless setRestrictedGenes is called; compare()
     * replaces it with the genes on the analysed chromosome.
     */
    protected List<Gene> genesRestriction = Collections.emptyList();

    //Used for estimating sample for gene analysis with smallest file size for less memory usage
    protected int smallestIndex = -1;
    /**
     * Updated only for alignments in inclusive groups, so smallestIndex stays -1 when none was
     * added.
     */
    protected long smallestSize = Long.MAX_VALUE;
    protected final VariantComparatorPlugin parent;
    protected VariantInfoManager varInfo;
    protected int offset = 0;
    protected Genes genes;
    protected FastaRandomAccess ref;
    protected RegionsOfInterest roi;
    /**
     * stop() clears this flag; volatile makes that write visible to a thread running the analysis.
     */
    protected volatile boolean run;
    /**
     * Set to true once any added alignment has an empty reference gene and never reset.
     */
    protected boolean isChromosomal;
    /**
     * Starts as FAKE_CHROMOSOME and is overwritten by each addVariants call, so it holds the last
     * alignment's chromosome; updateVariantDetails uses it for known-variant checks.
     */
    protected Chromosome chromosome;
    protected final KnownVariants knownVariants;

    public VariantComparatorBase(VariantComparatorPlugin parent, KnownVariants knownVariants) {
        alignments = new ArrayList<ReferenceAlignment>();
        variants = new ArrayList<Variants>();
        group = new ArrayList<Integer>();
        present = new ArrayList<Boolean>();
        filters = new ArrayList<List<VariantFilter>>();
        run = true;
        isChromosomal = false;
        chromosome = Chromosome.FAKE_CHROMOSOME;

        this.parent = parent;
        this.knownVariants = knownVariants;
    }

    /**
     * Used to restrict analysis only to desired set of genes. If set, only variants affecting these genes will be used,
     * all other will be filtered out. An empty list disables this restriction.
     *
     * @param genes - list of genes to restrict analysis to
     */
    public void setRestrictedGenes(List<Gene> genes) {
        this.genesRestriction = genes;
    }

    /**
     * The group id is the call order (0 for the first call). The caller's list is sorted in place
     * and stored without copying.
     */
    public void addGroup(List<VariantFilter> filter, boolean present) {
        //Sort filters by importance
        Collections.sort(filter, new Comparator<VariantFilter>() {
            @Override
            public int compare(VariantFilter o1, VariantFilter o2) {
                // Ascending rank, so filters run from lowest rank up; for example Consequence
                // (100) runs before MAF (102), and any filter whose importance is below 100 runs
                // before all four detail filters.
                return translateImportance(o1.getType()) - translateImportance(o2.getType());
            }

            private int translateImportance(VariantFilter.FilterType type) {
                //Filters needing extra variant details get fixed ranks 100-103
                if (type == VariantFilter.FilterType.Consequence) {
                    return 100;
                }
                if (type == VariantFilter.FilterType.Known) {
                    return 101;
                }
                if (type == VariantFilter.FilterType.MAF) {
                    return 102;
                }
                if (type == VariantFilter.FilterType.Prediction) {
                    return 103;
                }
                return type.getImportance();
            }
        });
        filters.add(filter);
        this.present.add(present);
    }

    public void addVariants(ReferenceAlignment alignment, int group) throws UnsupportedDataTypeException {
        // Throws IndexOutOfBoundsException if addGroup has not yet been called for this group id.
        if (present.get(group)) {
            long size = new File(alignment.getVariants()).length();
            if (smallestSize > size) {
                smallestSize = size;
                // alignments.size() before the add below is the id this alignment is about to
                // receive.
                smallestIndex = alignments.size();
            }
        }
        System.out.println(alignment.getVariants() + " " + present.get(group) + " " + alignment.getVariantsCount());
        Variants variant = Variants.createFromFile(alignment.getVariants(), alignment.getReferenceChromosome(), alignment.getReferenceOffset());

        variants.add(variant);
        alignments.add(alignment);

        this.group.add(group);
        if (alignment.getReferenceGene().isEmpty()) {
            isChromosomal = true;
        }
        // The last added alignment wins, so mixed chromosomes leave only the final one here.
        chromosome = alignment.getReferenceChromosome();
    }

    protected int getAlignmentGroupID(int alignmentId) {
        return group.get(alignmentId);
    }

    protected boolean isGroupInclusive(int groupId) {
        return present.get(groupId);
    }

    protected List<VariantFilter> getGroupFilters(int groupId) {
        return filters.get(groupId);
    }

    protected Variants getAlignmentVariants(int alignmentId) {
        return variants.get(alignmentId);
    }

    public void compare() throws IOException {
        // Every setting comes from the first alignment; with no alignments added, this get(0)
        // throws IndexOutOfBoundsException.
        int version = alignments.get(0).getReferenceChromosome().getVersion();
        genes = GenesFactory.createGeneSource(alignments.get(0).getReferenceChromosome());
        ref = new FastaRandomAccess(alignments.get(0).getReferenceOffset());
        ref.setup(alignments.get(0).getReference(), alignments.get(0).getReferenceChromosomeName(), alignments.get(0).getReferenceGene());
        Species species = alignments.get(0).getSpecies();
        // This local shadows the chromosome field, which keeps the value set by addVariants; it is
        // built from species, chromosome id and version.
        Chromosome chromosome = new Chromosome(species, species.getChromosomeId(alignments.get(0).getReferenceChromosomeName()), version);
        varInfo = new VariantInfoManager(chromosome);
        offset = alignments.get(0).getReferenceOffset();

        // If a non-empty restriction has no gene on this chromosome it becomes empty, and
        // VariantGeneComparator then treats it as no restriction at all.
        List<Gene> tempGenes = new ArrayList<Gene>();
        for (Gene gene : genesRestriction) {
            if (gene.getChromosome().equals(chromosome)) {
                tempGenes.add(gene);
            }
        }
        genesRestriction = tempGenes;

        analyse();
    }

    protected abstract void analyse();

    public VariantInfoManager getVariantInfo() {
        return varInfo;
    }

    public abstract int size();

    public List<ReferenceAlignment> getAlignments() {
        // A fresh list each call, so callers can change it without touching the internal list.
        List<ReferenceAlignment> inclusive = new ArrayList<ReferenceAlignment>();
        for (int i = 0; i < alignments.size(); i++) {
            inclusive.add(alignments.get(i));
        }
        return inclusive;
    }

    public List<ReferenceAlignment> getInclusive() {
        List<ReferenceAlignment> inclusive = new ArrayList<ReferenceAlignment>();
        for (int i = 0; i < alignments.size(); i++) {
            // An alignment's group id is looked up first, then that group's inclusive flag.
            if (present.get(group.get(i))) {
                inclusive.add(alignments.get(i));
            }
        }
        return inclusive;
    }

    public List<ReferenceAlignment> getExclusive() {
        List<ReferenceAlignment> exclusive = new ArrayList<ReferenceAlignment>();
        for (int i = 0; i < alignments.size(); i++) {
            if (!present.get(group.get(i))) {
                exclusive.add(alignments.get(i));
            }
        }
        return exclusive;
    }

    public void setRegionsOfInterest(RegionsOfInterest roi) {
        this.roi = roi;
    }

    public void stop() {
        run = false;
    }

    /**
     * Each branch does a lookup only while the detail still holds its unchecked marker (known
     * status 0, negative frequency, not locally known, Unchecked prediction); varInfo is created
     * by compare(), so this must run after it.
     */
    protected void updateVariantDetails(VariantFilter filter, VariantGensearch variant) {
        if ((filter.getType() == VariantFilter.FilterType.Known) && (variant.getKnownStatus() == 0)) {
            varInfo.checkVariantSlow(variant);
        }
        if ((filter.getType() == VariantFilter.FilterType.MAF) && (variant.getPopulationFrequency() < 0.0)) {
            varInfo.checkVariantSlow(variant);
        }
        if ((filter.getType() == VariantFilter.FilterType.Known_type) && !variant.isLocalyKnown()) {
            knownVariants.checkVariant(variant, 0, chromosome);
        }
        if ((filter.getType() == VariantFilter.FilterType.Prediction) && (variant.getPrediction() == ConsensusConsequence.Unchecked)) {
            varInfo.checkVariantSlow(variant);
        }
    }
}
