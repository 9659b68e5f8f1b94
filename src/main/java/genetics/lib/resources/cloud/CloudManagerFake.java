/*
 * Do-nothing cloud manager that CloudFactory returns when the Amazon one cannot load: it reports
 * the cloud as neither configured nor available, ignores retrieve and stop requests and creates no
 * instances.
 */
package genetics.lib.resources.cloud;

import java.util.Collections;
import java.util.List;

public class CloudManagerFake implements CloudManager {

    @Override
    public boolean isCloudConfigured() {
        return false;
    }

    @Override
    public void retrieveInstances() {
    }

    @Override
    public void stopInstances() {
    }

    @Override
    public void stopInstances(List<String> ips) {
    }

    @Override
    public List<String> createInstances(CloudManagerAmazon.MachineType type, int count) {
        return Collections.emptyList();
    }

    @Override
    public boolean isCloudAvailable() {
        return false;
    }

}
