/*
 * Connects to a remote worker over a DIRMI session and gives that worker a callback through which
 * aligned results come back. The generic base node drives the work: it calls createRemote to get
 * the remote interface and createCallback to build the object the remote reports into. This class
 * only supplies the DIRMI transport for both. Results and the stop signal that arrive on the
 * callback are handed unchanged to a LocalCallBack, which is built from the output queue, the map
 * of reads in progress and the sender thread.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi;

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
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.cojen.dirmi.Environment;
import org.cojen.dirmi.Session;

/**
 * Local end-point for a DIRMI/RMI connection.
 * 
 */
public class LocalDIRMIWorkerNode extends LocalGenericWorkerNode {

    /**
     * The password slot of the base node is filled with an empty string; createRemote below never
     * reads its password argument.
     */
    public LocalDIRMIWorkerNode(String ip, BlockingQueue<Record[]> inputQueue,
            BlockingQueue<Alignment[]> outputQueue, String[] referenceIds, String[] referenceNames,
            String[] geneNames, AlignerOptions options) {
        super(ip, "", inputQueue, outputQueue, referenceIds, referenceNames, geneNames, options);
    }

    /**
     * Adapter that exposes a LocalCallBack under LocalRMIInterface so the remote side can call
     * back over the session; each call is forwarded with the same arguments in the same order.
     */
    private class DIRMICallback implements LocalRMIInterface {

        private final LocalCallBack callback;

        protected DIRMICallback(BlockingQueue<Alignment[]> outputQueue,
                Map<Integer, Record> threating, LocalSenderThread sender) throws RemoteException {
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
        // Each call creates a new adapter wrapping a new LocalCallBack, so no callback state
        // carries over between calls.
        return new DIRMICallback(outputQueue, threating, sender);
    }

    @Override
    public RemoteWorkerNodeInterface createRemote(String ip, String password) throws IOException,
            NotBoundException {
        // A fresh Environment and session are built on every call, and neither is stored on this
        // node.
        Environment env = new Environment();
        Session session = env.newSessionConnector(ip, RemoteDIRMIWorkerNode.DIRMI_PORT).connect();
        // The first object the remote side sends on the session is taken as the worker; the remote
        // end publishes itself with acceptAll, and an object of any other type fails this cast
        // with ClassCastException.
        return (RemoteRMIInterface) session.receive();
    }

}
