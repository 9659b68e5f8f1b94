/*
 * Loads variants for one chromosome from a varscan or vcf file listed in the "variants" section.
 * The chromosome name is resolved against the given species and reference version. Any other type,
 * a null result or an UnsupportedDataTypeException yields a VariantsFake instead.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.lib.data.variants.Variants;
import genetics.lib.data.variants.VariantsFake;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

import javax.activation.UnsupportedDataTypeException;

/**
 * Creates the actual variantsfile object
 *
 */
public class VariantsFactory {
    private static String id = "variants";
    public static Variants createVariants(ConfigReader configReader, Species species, int referenceVersion, int offset) {
        String type = configReader.getType(id);
        if (type.equals("varscan") || type.equals("vcf")){
            String chromosomeName = configReader.getValue(id, "chromosome");
            Chromosome chromosome = species.getChromosome(chromosomeName, referenceVersion);
            Variants variants = null;
            try {

                // load() runs right after creation, so the returned object already holds its data;
                // if creation throws, load is skipped.
                variants = Variants.createFromFile(configReader.getValue(id, "source"), chromosome, offset);
                variants.load();
            } catch (UnsupportedDataTypeException e) {
                Utils.logException(e);
            }
            // variants is still null here when createFromFile threw UnsupportedDataTypeException
            // or returned null, so the fake takes its place.
            if (variants == null){
                variants = new VariantsFake();
            }
            return variants;
        }else{
            Utils.warning("No variants have been loaded");
        }
        return new VariantsFake();
    }
}
