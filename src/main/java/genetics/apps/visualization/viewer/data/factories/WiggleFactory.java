/*
 * Builds one WiggleFile from every source listed in the "wiggles" section when the type is
 * "wigfile", all for the same chromosome. Other types log a warning and return an empty
 * WiggleFile.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.lib.data.annotations.wiggle.Wiggle;
import genetics.lib.data.annotations.wiggle.WiggleFile;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

import java.io.IOException;

public class WiggleFactory {
    private static String id = "wiggles";

    public static Wiggle createWiggles(ConfigReader configReader){
        String type = configReader.getType(id);
        if (type.equals("wigfile")){
            WiggleFile wiggle = new WiggleFile();
            String chromsome = configReader.getValue(id, "chromosome");
            String[] sources = configReader.getValues(id, "source");
            for (int i=0; i<sources.length; i++){
                // Each source is added inside its own try block, so an IOException on one file is
                // logged and the loop goes on with the rest.
                try {
                    wiggle.addSource(sources[i], chromsome);
                } catch (IOException e) {
                    Utils.logException(e);
                }
            }
            return wiggle;
        }
        Utils.warning("No wiggle file has been found");
        return new WiggleFile();
    }

}
