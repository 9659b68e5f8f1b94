/*
 * Chooses the cloud manager implementation, falling back to a do-nothing one.
 */
package genetics.lib.resources.cloud;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.tools.Utils;

public class CloudFactory {

    public static CloudManager createCloud(FrameWorkConfig config,
            GensearchLighthouse lighthouse) {
        // NoClassDefFoundError arises when classes the Amazon manager needs are absent at runtime;
        // the fake then reports cloud as unconfigured and unavailable.
        try {
            return new CloudManagerAmazon(config, lighthouse);
        } catch (NoClassDefFoundError ex) {
            Utils.info("Cloud not initialize cloud manager, disabling cloud support");
            return new CloudManagerFake();
        }
    }

}
