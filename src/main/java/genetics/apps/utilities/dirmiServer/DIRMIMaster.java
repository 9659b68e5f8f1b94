/*
 * Starts network discovery first, then builds a master node around that lighthouse and publishes
 * it, the reverse of the worker's order.
 */
package genetics.apps.utilities.dirmiServer;

import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi.RemoteMasterNode;
import genetics.lib.resources.network.GensearchLighthouse;

import java.io.IOException;
import java.rmi.RemoteException;

public class DIRMIMaster {

	public static void main(String[] args) {
		System.out.println("Launch RMI server");
		GensearchLighthouse lighthouse = new GensearchLighthouse();
		lighthouse.launch();
		System.out.println("Network discovery started");
		try {
			// The master receives a lighthouse that is already launched.
			RemoteMasterNode rmiWorker = new RemoteMasterNode(lighthouse);
			rmiWorker.publish();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
