/*
 * Runs on the aligner machine and answers RMI calls from local nodes. The constructor exports the
 * object on RMI_PORT and builds a RemoteGenericWorkerNode around two bounded queues of its own.
 * publish must then be called to create a registry on the same port and bind the node, and
 * depublish undoes both. Reference caching goes to static methods of RemoteGenericWorkerNode, so
 * one cache serves every node in the process, while setup, queueRead, start and stop go to this
 * node's own generic instance. The remaining calls only report the reachability, name, processors
 * and memory of the machine.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.RemoteGenericWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.interfaces.RemoteRMIInterface;
import genetics.lib.tools.Utils;

import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Remote end-point for an RMI connection. It is exported on RMI_PORT and bound under RMI_NAME in a
 * registry on the same port.
 * 
 * Should be placed on a remote machine to act upon network request.
 * 
 */
public class RemoteRMIWorkerNode extends UnicastRemoteObject implements RemoteRMIInterface {

	public static final int RMI_PORT = 2020;
	public static final String RMI_NAME = "AlignerNode";

	private static final int INITIAL_SENDING_ARRAY_SIZE = 700;
	private static final int BUFFER_SIZE = INITIAL_SENDING_ARRAY_SIZE * 3;

	/**
	 * BUFFER_SIZE is 700 * 3 = 2100, so each queue holds 2100 / 100 = 21 batches before put
	 * blocks; the false argument makes the queue non-fair.
	 */
	private final BlockingQueue<Record[]> inputQueue = new ArrayBlockingQueue<Record[]>(BUFFER_SIZE / 100, false);
	private final BlockingQueue<Alignment[]> outputQueue = new ArrayBlockingQueue<Alignment[]>(BUFFER_SIZE / 100, false);

	private final RemoteGenericWorkerNode generic;

	private Registry registry;

	public RemoteRMIWorkerNode(FrameWorkController controller) throws RemoteException {
		// The superclass constructor exports the object on this fixed port and fails with a
		// RemoteException if the port cannot be used.
		super(RMI_PORT);
		generic = new RemoteGenericWorkerNode(inputQueue, outputQueue, controller);
	}

	public void publish() throws RemoteException {
		// createRegistry starts a new registry rather than finding one, so it fails if a registry
		// already listens on this port; rebind then replaces any earlier binding of the name.
		registry = LocateRegistry.createRegistry(RMI_PORT);
		registry.rebind(RMI_NAME, this);
	}

	/**
	 * Unbinds the node and closes the registry and the node's export.
	 */
	public void depublish() throws RemoteException, AccessException, NotBoundException {
		if (registry != null) {
			registry.unbind(RMI_NAME);
			// A forced unexport ends the registry even while calls are still running; the node
			// itself is unexported next, whether or not it was ever published.
			UnicastRemoteObject.unexportObject(registry, true);
			registry = null;
		}
		UnicastRemoteObject.unexportObject(this, true);
	}

	@Override
	public boolean isReferenceCached(String referenceId) throws RemoteException {
		return RemoteGenericWorkerNode.isReferenceCached(referenceId);
	}

	@Override
	public boolean cacheReference(String referenceId, String referenceName, byte[] referenceCompressed)
			throws RemoteException {
		return RemoteGenericWorkerNode.cacheReference(referenceId, referenceName, referenceCompressed);
	}

	@Override
	public boolean setup(LocalWorkerNodeInterface callback, String[] referenceIds, String[] referenceNames,
			String[] geneNames, AlignerOptions options) throws RemoteException {
		return generic.setup(callback, referenceIds, referenceNames, geneNames, options);
	}

	@Override
	public double queueRead(int[] id, byte[][] dnaFirst, byte[][] dnaSecond) throws RemoteException {
		return generic.queueRead(id, dnaFirst, dnaSecond);
	}

	@Override
	public void start() throws RemoteException {
		generic.start();
	}

	@Override
	public void stop() throws RemoteException {
		generic.stop();
	}

	@Override
	public void ping() throws RemoteException {
	}

	@Override
	public double getVersion() throws RemoteException {
		return Double.parseDouble("5.71");
	}

	@Override
	public String getHostName() throws RemoteException {
		return Utils.getMachineName();
	}

	@Override
	public int getCPUs() throws RemoteException {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public int getRAM() throws RemoteException {
		// Maximum heap in MiB; for example, 4294967296 bytes give 4096.
		return (int) (Runtime.getRuntime().maxMemory() / (1024L * 1024L));
	}
}
