/*
 * Starts the lighthouse network discovery service, then creates an RMI worker node and publishes
 * it. A RemoteException from either step is only printed, and main returns.
 */
package genetics.apps.utilities.rmiAligner;

import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.RemoteRMIWorkerNode;
import genetics.lib.resources.network.GensearchLighthouse;

import java.rmi.RemoteException;

/**
 * Launches network discovery and publishes an RMI worker node
 */
public class RMIMain {

    public static void main(String[] args) {

        System.out.println("Launch RMI server");
        GensearchLighthouse lighthouse = new GensearchLighthouse();
        lighthouse.launch();
        System.out.println("Network discovery started");

        try {
            // The constructor and publish() share one try block, so a failure in the constructor
            // means publish() is never reached.
            RemoteRMIWorkerNode rmiWorker = new RemoteRMIWorkerNode(null);
            rmiWorker.publish();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

}
