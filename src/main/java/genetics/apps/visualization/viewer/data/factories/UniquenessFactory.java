/*
 * Builds a BinaryGraphReader over the "unique" section's source, with the given offset, when the
 * type is "custom". Any other type returns null, which callers must check.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.lib.gui.graphs.binaryGraph.BinaryGraphReader;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphSource;
import genetics.lib.tools.ConfigReader;

public class UniquenessFactory {

    private static String id = "unique";

    public static BinaryGraphSource createUniqueness(ConfigReader configReader, int offset){
        String type = configReader.getType(id);
        if (type.equals("custom")){
            return new BinaryGraphReader(configReader.getValue(id, "source"), offset);
        }
        return null;
    }
}
