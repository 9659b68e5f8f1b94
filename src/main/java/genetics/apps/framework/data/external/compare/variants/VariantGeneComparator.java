/*
 * Finds genes affected in every inclusive alignment and at most lightly affected in every
 * exclusive one. For each alignment in turn it loads the variants, maps each variant to genes,
 * counts the variants per gene that pass the filters of the alignment's group, and frees the
 * variants again. The candidate genes then come either from the inclusive alignments or from the
 * gene restriction, and each candidate is checked against every alignment's sorted counts. Genes
 * that pass are kept in affectedGenes with one count per alignment. Progress runs from 0 to 0.9
 * while the alignments are loaded.
 */
package genetics.apps.framework.data.external.compare.variants;

import genetics.apps.framework.data.external.compare.VariantComparatorPlugin;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.Variants;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.VariantFilter;
import genetics.lib.tools.variants.VariantTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Variant comparison tool working on genes(only). Compares gene of alignment with filters applied to all other alignments to find overlapping genes
 */
public class VariantGeneComparator extends VariantComparatorBase {
    /**
     * Never cleared, so calling analyse() again appends to earlier results.
     */
    private final List<AggregatedGene> affectedGenes = new ArrayList<AggregatedGene>();
    private double progressPart;
    private double progress = 0;
    /**
     * With the default 0, any counted variant in an exclusive alignment rejects the gene.
     */
    private int maxNegativeVariants = 0;

    public VariantGeneComparator(VariantComparatorPlugin parent, KnownVariants knownVariants) {
        super(parent, knownVariants);
    }

    @Override
    public void analyse() {
        //Load variants alignment by alignment, keeping only per-gene counts
        long start = System.currentTimeMillis();
        parent.setWorkerProgress(0.0);
        // Each alignment gets an equal share of the first 90% of progress; for example, 3
        // alignments get 0.3 each.
        progressPart = 0.9 * (1.0 / alignments.size());

        List<List<AggregatedGene>> alignmentsGenes = new ArrayList<List<AggregatedGene>>();

        for (int alignment = 0; alignment < alignments.size(); alignment++) {
            List<AggregatedGene> affected = getAffectedGenesForAlignment(genes, alignment);
            // Sorted so the binarySearch below can find genes; both steps depend on
            // AggregatedGene's natural ordering.
            Collections.sort(affected);
            alignmentsGenes.add(affected);
            progress += progressPart;
            parent.setWorkerProgress(progress);
        }
        parent.setWorkerProgress(0.9);
        Set<Gene> baseList = new HashSet<Gene>();
        //If genesRestriction is not empty use these genes as starting point
        if (genesRestriction.isEmpty()) {
            for (int alignment = 0; alignment < alignments.size(); alignment++) {
                int groupId = getAlignmentGroupID(alignment);
                if (isGroupInclusive(groupId)) {
                    for (AggregatedGene gene : alignmentsGenes.get(alignment)) {
                        baseList.add(gene.getGene());
                    }
                }
            }
        } else {
            for (Gene gene : genesRestriction) {
                if (gene.getChromosome().equals(alignments.get(0).getReferenceChromosome())) {
                    baseList.add(gene);
                }
            }
        }
        for (Gene gene : baseList) {
            AggregatedGene aggregated = new AggregatedGene(gene);
            boolean valid = true;
            // The loop stops at the first alignment that rejects the gene.
            for (int alignment = 0; valid && (alignment < alignments.size()); alignment++) {
                int index = Collections.binarySearch(alignmentsGenes.get(alignment), aggregated);
                int groupId = getAlignmentGroupID(alignment);
                if (index >= 0) {
                    AggregatedGene temp = alignmentsGenes.get(alignment).get(index);
                    // Inclusive alignments accept any count found; exclusive ones accept it only
                    // up to maxNegativeVariants, so with a maximum of 1 a count of 1 is kept and a
                    // count of 2 rejects the gene.
                    if (isGroupInclusive(groupId) || (temp.getAffectedCount(0) <= maxNegativeVariants)) {
                        aggregated.setAffectedCount(alignment, temp.getAffectedCount(0), !isGroupInclusive(groupId));
                    } else {
                        valid = false;
                    }
                } else {
                    // A missing gene means zero counted variants, which rejects the gene only for
                    // an inclusive alignment.
                    if (isGroupInclusive(groupId)) {
                        valid = false;
                    }
                }
            }
            if (valid) {
                affectedGenes.add(aggregated);
            }
        }

        System.out.println("Analyzed in " + (System.currentTimeMillis() - start));
    }

    private List<AggregatedGene> getAffectedGenesForAlignment(Genes genes, int alignment) {
        // Keyed by gene name, so Gene objects with the same name share one count.
        Map<String, AggregatedGene> affectedGenes = new HashMap<String, AggregatedGene>();
        Variants variants = getAlignmentVariants(alignment);
        // Variants are loaded here and cleared before returning, so only one alignment's variants
        // are held at a time.
        variants.load();
        int groupId = getAlignmentGroupID(alignment);
        List<VariantFilter> filters = getGroupFilters(groupId);

        double index = 0;
        int total = variants.getAll().size();
        for (VariantGensearch variant : variants.getAll()) {
            VariantTools.setAffectedGenesForVariant(variant, genes, roi);
            for (int geneId = 0; geneId < variant.getGenesCount(); geneId++) {
                Gene gene = variant.getGene(geneId);
                // A variant affecting several genes is tested and counted once for each gene that
                // passes.
                if (isVariantValid(genes, variant, filters, variant.getGene(geneId))) {
                    if (!affectedGenes.containsKey(gene.getName()))
                    {
                        affectedGenes.put(gene.getName(), new AggregatedGene(gene));
                    }
                    AggregatedGene affected = affectedGenes.get(gene.getName());
                    // Slot 0 holds this alignment's running count; analyse() later copies it into
                    // the slot for the alignment id.
                    affected.setAffectedCount(0, affected.getAffectedCount(0) + 1, false);
                }
            }
            index++;
            // Progress moves within this alignment's share; for example, halfway through the
            // variants of the second of 3 alignments gives 0.3 + 0.3 × 0.5 = 0.45.
            parent.setWorkerProgress(progress + (progressPart * (index / total)));
        }

        variants.clear();
        return new ArrayList<AggregatedGene>(affectedGenes.values());
    }

    private boolean isVariantValid(Genes genes, VariantGensearch variant, List<VariantFilter> filters, Gene gene) {
        // Thanks to addGroup's ordering, the four detail filter types are checked after
        // lower-ranked ones, so an early failure returns before their costly lookups.
        for (VariantFilter filter : filters) {
            if (!filter.isBasicFilter()) { //Uses variant details
                if ((filter.getType() == VariantFilter.FilterType.Consequence) || (filter.getType() == VariantFilter.FilterType.ExonDistance) || (filter.getType() == VariantFilter.FilterType.Phenotype)) {
                    genes.loadAllGeneDetails(); //These filters need all gene details
                }
                if ((filter.getType() == VariantFilter.FilterType.Consequence) && (variant.getWorstConsequence() == null)) {
                    // The worst consequence is computed only while unset, using the gene being
                    // tested when it is first needed.
                    variant.setWorstConsequence(VariantTools.getWorstConsequence(gene, ref, variant));
                }
                updateVariantDetails(filter, variant);
            }
            if (!filter.isVariantValid(variant, genes.getChromosome())) {
                return false;
            }
        }
        return true;
    }

    public List<AggregatedGene> getAffectedGenes() {
        return affectedGenes;
    }

    @Override
    public int size() {
        return affectedGenes.size();
    }

    public int getMaxNegativeVariants() {
        return maxNegativeVariants;
    }

    public void setMaxNegativeVariants(int maxNegativeVariants) {
        this.maxNegativeVariants = maxNegativeVariants;
    }
}
