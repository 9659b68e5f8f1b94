/*
 * Creates a VariantInfoManager bound to one chromosome when the "variantinfo" type is biomart, in
 * any letter case. Species and version come from the "meta" section, and only the chromosome name
 * comes from this one. Other types get a manager built with no arguments.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

public class VariantsInfoFactory {

    private static String id = "variantinfo";

    public static VariantInfoManager createVariantInfo(ConfigReader configReader){
        String type = configReader.getType(id);
        if (type.toLowerCase().equals("biomart")){
            int speciesId = Utils.parseInt(configReader.getValue("meta", "species"), -1);
            Species species = Species.getSpecies(speciesId);
            // The species' default version applies unless the meta section has type "config"; in
            // that case its version string is mapped to a version id.
            int version = species.getDefaultVersion();
            String metaType = configReader.getType("meta");

            if (metaType.equals("config")){
                String versionStr = configReader.getValue("meta", "version");
                version = species.getVersionId(versionStr);
            }

            // The chromosome name is converted to the species' chromosome id before the Chromosome
            // is built with the chosen version.
            Chromosome chromosome = new Chromosome(species, species.getChromosomeId(configReader.getValue(id, "chromosome")), version);
            return new VariantInfoManager(chromosome);
        }else{
            Utils.warning("No variant information has been found");
        }
        return new VariantInfoManager();
    }
}
