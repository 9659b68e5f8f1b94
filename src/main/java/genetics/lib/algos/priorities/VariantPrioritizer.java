/*
 * Contract for scoring a list of variants against a set of phenotypes, with an optional listener
 * that receives progress while scoring runs.
 */
package genetics.lib.algos.priorities;

import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.util.List;

public interface VariantPrioritizer {

    public void annotate(List<VariantGensearch> variants, PhenotypeID[] phenotypes);

    public void addProgressListener(ProgressListener<VariantPrioritizer> listener);

}
