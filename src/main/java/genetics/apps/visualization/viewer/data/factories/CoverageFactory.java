/*
 * Builds a BinaryGraphReader over the "coverage" section's source file, shifted by the given
 * offset, when the type is "custom". Any other type yields null, which callers must check.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.lib.gui.graphs.binaryGraph.BinaryGraphReader;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphSource;
import genetics.lib.tools.ConfigReader;

public class CoverageFactory {
    private static String id = "coverage";

    public static BinaryGraphSource createCoverage(ConfigReader configReader, int offset){
        String type = configReader.getType(id);
        if (type.equals("custom")){
            return new BinaryGraphReader(configReader.getValue(id, "source"), offset);
        }
        return null;
    }
}
