/*
 * Returns an XMLConfiguration for the "viewerConfig" section. It is loaded from the configured
 * source when the type is exactly "XML"; otherwise a default instance is built without a source.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.apps.visualization.viewer.data.dataSources.local.XMLConfiguration;
import genetics.apps.visualization.viewer.data.interfaces.ViewerConfiguration;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

public class ConfigurationFactory {

    private static String id = "viewerConfig";

    public static ViewerConfiguration createConfiguration(ConfigReader configReader){
        String type = configReader.getType(id);
        // The comparison is case-sensitive, so a type of "xml" takes the fallback path.
        if (type.equals("XML")){
            return new XMLConfiguration(configReader.getValue(id, "source"));
        }else{
            Utils.info("Could not load viewer config");
            return new XMLConfiguration();
        }
    }
}
