/*
 * Scores each variant by summing terms for its worst consequence, its clinical significance and
 * the phenotype hits among its genes, then scales the sum by artefact probability, read quality
 * and allele balance. annotate writes each score onto its variant and reports progress to the
 * single listener, if one is set.
 */
package genetics.lib.algos.priorities;

import genetics.lib.algos.statistics.Statistics;
import genetics.lib.data.genes.Gene;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.util.List;

public class MyPrioritizer implements VariantPrioritizer {

    private ProgressListener<VariantPrioritizer> listener = null;

    @Override
    public void annotate(List<VariantGensearch> variants, PhenotypeID[] phenotypes) {

        for (int i = 0; i < variants.size(); i++) {
            VariantGensearch variant = variants.get(i);

            variant.setScore(getScore(variant, phenotypes));

            // Progress goes out at every 1000th variant, starting at index 0, so 2500 variants
            // report 0, 40 and 80 percent; the end is signalled only through jobFinished.
            if (listener != null && i % 1000 == 0) {
                listener.progressChanged(this, (int) (((double) i / (double) variants.size()) * 100));
            }
        }

        if (listener != null) listener.jobFinished(this);
    }

    /**
     * The values 0.2 and 0.7 themselves fall in the middle band and give 0.6.
     */
    private float balanceScore(double balance) {
        if (balance < 0.2) return 0.1f;
        if (balance > 0.7) return 1f;
        return 0.6f;
    }

    private float getPhenotypeScore(VariantGensearch variant, PhenotypeID[] phenotypes) {
        // Counts one hit per gene and phenotype pair. One hit gives log(16.5)/log(315), about
        // 0.49, and 21 hits give about 1.
        int affected = 0;
        for (int i = 0; i < variant.getGenesCount(); i++) {
            Gene gene = variant.getGene(i);
            for (PhenotypeID phenotype : phenotypes) {
                if (gene.isAffected(phenotype)) {
                    affected++;
                }
            }
        }
        if (affected > 0) {
            System.out.println((float) (Math.log((affected + 0.1) * 15) / Math.log(21 * 15)) + " " + affected);
            return (float) (Math.log((affected + 0.1) * 15) / Math.log(21 * 15));
        } else {
            return 0;
        }
    }

    private float getScore(VariantGensearch variant, PhenotypeID[] phenotypes) {
        // Lower consequence type numbers score higher: with 10 consequence types, type 2 gives (10
        // - 2) / 2 = 4, which becomes 240 after the next line.
        float score = (float) (VariantTools.ConsequenceType.values().length - variant.getWorstConsequence().getType().type) / (float) variant.getWorstConsequence().getType().type;
        score *= 60;
        // A variant at the PATHOGENIC level adds exactly 20.
        score += (variant.getClinicalSignificance().dangerLevel + 1) / (ClinicalSignificance.PATHOGENIC.dangerLevel + 1d) * 20;
        score += getPhenotypeScore(variant, phenotypes) * 3000;

        // The factors below scale the whole sum, phenotype part included. Supporting reads are
        // taken as coverage times frequency, truncated.
        double pValue = Statistics.artefactProbabilityHomozygous(variant.getCoverage(), (int) (variant.getCoverage() * variant.getFrequency()));
        if (Double.isNaN(pValue)) pValue = 0d; //can happen if everything is allel
        score *= (float) (-Math.pow(2 * (pValue + 0.2), 2) + 1.16); // gives 1 for a pValue of 0 and drops below zero above roughly 0.34
        score *= Math.max(0, Math.log(Utils.phredQuality(variant.getQuality()) * 2) / Math.log(120));  //a doubled phred quality of 120 gives a factor of 1
        score *= balanceScore(variant.getBalance());

        return score;
    }

    @Override
    public void addProgressListener(ProgressListener<VariantPrioritizer> listener) {
        this.listener = listener;
    }
}
