/*
 * Logs a warning and returns a PrimersFake placeholder whatever configuration is passed in.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.apps.visualization.viewer.data.dataSources.fake.PrimersFake;
import genetics.apps.visualization.viewer.data.interfaces.Primers;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

public class PrimersFactory {
    public static Primers createPrimers(ConfigReader configReader){
        Utils.warning("No primers file found");
        return new PrimersFake();
    }
}
