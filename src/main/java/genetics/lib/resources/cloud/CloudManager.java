/*
 * Operations to check cloud setup, create worker instances of a machine type, re-register existing
 * ones and stop them.
 */
package genetics.lib.resources.cloud;

import java.util.List;

public interface CloudManager {

	public boolean isCloudConfigured();

	public boolean isCloudAvailable();

	public void retrieveInstances();

	public void stopInstances();

	public void stopInstances(List<String> ips);

	public List<String> createInstances(CloudManagerAmazon.MachineType type, int count);
}
