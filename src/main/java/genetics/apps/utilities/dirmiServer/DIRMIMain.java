/*
 * Starts a worker node that publishes itself for remote calls, and then starts network discovery.
 */
package genetics.apps.utilities.dirmiServer;

import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi.RemoteDIRMIWorkerNode;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.rmi.RemoteException;

public class DIRMIMain {

	public static void main(String[] args) {
		Utils.startLogging();
		System.out.println("Launch RMI server");
		int threads = Runtime.getRuntime().availableProcessors();
		if (args.length == 1){
			// A single argument sets the thread count; the core count is passed as the fallback
			// for text that does not parse.
			threads = Utils.parseInt(args[0], Runtime.getRuntime().availableProcessors());
		}
		System.out.println("Using "+threads+" threads");
		try {
			RemoteDIRMIWorkerNode rmiWorker = new RemoteDIRMIWorkerNode(threads);
			rmiWorker.publish();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Discovery starts even if publishing failed, because both exceptions are only printed.
		GensearchLighthouse lighthouse = new GensearchLighthouse();
		lighthouse.launch();
		System.out.println("Network discovery started");
	}
}
