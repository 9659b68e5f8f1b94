/*
 * Connects a local worker node to an aligner node on another machine over Java RMI by filling in
 * the two factory hooks of LocalGenericWorkerNode. createRemote turns the address into an RMI URL
 * and looks up the stub bound there, so the remote node must already be published under the same
 * port and name. createCallback builds an exported callback object that forwards every call from
 * the remote side to a LocalCallBack. That LocalCallBack shares the output queue, the map of
 * records still being processed and the sender thread with the rest of the local node.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalCallBack;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalGenericWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalSenderThread;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.RemoteWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.interfaces.LocalRMIInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.interfaces.RemoteRMIInterface;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Local end-point for an RMI connection.
 * 
 */
public class LocalRMIWorkerNode extends LocalGenericWorkerNode {

	public LocalRMIWorkerNode(String ip, BlockingQueue<Record[]> inputQueue, BlockingQueue<Alignment[]> outputQueue,
			String[] referenceIds, String[] referenceNames, String[] geneNames, AlignerOptions options) {
		// RMI needs no password, so an empty one is handed to the generic node, and createRemote
		// ignores it.
		super(ip, "", inputQueue, outputQueue, referenceIds, referenceNames, geneNames, options);
	}

	/**
	 * RMI URL of the remote node published on the given address, e.g.
	 * "//10.0.0.2:2020/AlignerNode".
	 */
	public static String getRMIName(String ip) {
		// Port and name are taken from RemoteRMIWorkerNode, so both ends stay in step when either
		// constant changes.
		return "//" + ip + ":" + RemoteRMIWorkerNode.RMI_PORT + "/" + RemoteRMIWorkerNode.RMI_NAME;
	}

	/**
	 * Exported on creation, so the remote node can call it back.
	 */
	private static class RMICallback extends UnicastRemoteObject implements LocalRMIInterface {

		/**
		 * Receives every call once it has crossed the network; the enclosing class adds only the
		 * RMI export around it.
		 */
		private final LocalCallBack callback;

		protected RMICallback(BlockingQueue<Alignment[]> outputQueue, Map<Integer, Record> threating,
				LocalSenderThread sender) throws RemoteException {
			callback = new LocalCallBack(outputQueue, threating, sender);
		}

		@Override
		public void alignedRecord(int[] id, byte[][] cigarFirst, int[] positionFirst, byte[][] cigarSecond,
				int[] positionSecond, int[] referenceIndex, int[] referenceIndexSecond, byte[] scoreFirst,
				byte[] scoreSecond) throws RemoteException {
			callback.alignedRecord(id, cigarFirst, positionFirst, cigarSecond, positionSecond, referenceIndex,
					referenceIndexSecond, scoreFirst, scoreSecond);
		}

		@Override
		public void stop() throws RemoteException {
			callback.stop();
		}
	}

	@Override
	protected LocalWorkerNodeInterface createCallback(BlockingQueue<Alignment[]> outputQueue,
			Map<Integer, Record> threating, LocalSenderThread sender) throws IOException {
		return new RMICallback(outputQueue, threating, sender);
	}

	@Override
	protected RemoteWorkerNodeInterface createRemote(String ip, String password) throws IOException,
			NotBoundException {
		// The cast fails with a ClassCastException if the object bound under that name is not a
		// RemoteRMIInterface; a missing binding gives NotBoundException instead.
		return (RemoteRMIInterface) Naming.lookup(getRMIName(ip));
	}

}
