/*
 * Loads known local variants from an XML source named in the "localVars" section when its type is
 * "custom". Otherwise it logs a warning and returns null.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.KnownVariantsXML;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

/**
 * Creates local variants objects
 *
 */
public class LocalVariantsFactory {

    private static String id = "localVars";
    public static KnownVariants createLocalVariants(ConfigReader configReader){
        String type = configReader.getType(id);
        if (type.equals("custom")){
            return new KnownVariantsXML(configReader.getValue(id, "source"));
        }else{
            Utils.warning("No local variants found");
        }
        // Here absence is signalled by null, unlike the fake fallbacks that several sibling
        // factories return.
        return null;
    }
}
