/*
 * Runs the same Ensembl lookup against the somatic dataset (species name plus "_snp_som") and tags
 * results with source ID 1 and the name Ensembl Somatic, so they can be told apart from the
 * germline source.
 */
package genetics.lib.resources.variants.info.ensembl;

import genetics.lib.resources.genome.Chromosome;

public class VariantInfoEnsemblSomatic extends VariantInfoEnsembl {

    public VariantInfoEnsemblSomatic(Chromosome chromosome) {
        super(chromosome);
    }

    @Override
    protected String getDataSetName() {
        return super.getDataSetName() + "_som";
    }


    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public String getName() {
        return "Ensembl Somatic";
    }

    @Override
    protected boolean clinicalPredictionPresent() {
        return true;
    }
}
