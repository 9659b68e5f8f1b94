/*
 * Runs on a worker machine and answers the DIRMI calls of a local node. publish opens a session
 * acceptor on DIRMI_PORT that hands this same object to every connecting session, and depublish
 * closes the environment again. Alignment calls go to a RemoteGenericWorkerNode that shares this
 * class's input and output queues. Reference caching uses static helpers of that class, and the
 * remaining methods report facts about the host machine.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.RemoteGenericWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.interfaces.RemoteRMIInterface;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.cojen.dirmi.Environment;

/**
 * Remote end-point for a DIRMI/RMI connection.
 * 
 * Should be placed on a remote machine to act upon network request.
 * 
 */
public class RemoteDIRMIWorkerNode implements RemoteRMIInterface {

    /**
     * The same port is used by LocalDIRMIWorkerNode to connect and by RemoteMasterNode to listen.
     */
    public static final int DIRMI_PORT = 2415;

    private static final int INITIAL_SENDING_ARRAY_SIZE = 700;
    /**
     * Both queues below hold BUFFER_SIZE / 100 batches: 700 * 3 = 2100, and 2100 / 100 = 21. Once
     * 21 batches are waiting, put blocks and offer is refused.
     */
    private static final int BUFFER_SIZE = INITIAL_SENDING_ARRAY_SIZE * 3;

    private final BlockingQueue<Record[]> inputQueue = new ArrayBlockingQueue<Record[]>(BUFFER_SIZE / 100, false);
    private final BlockingQueue<Alignment[]> outputQueue = new ArrayBlockingQueue<Alignment[]>(BUFFER_SIZE / 100, false);

    private final RemoteGenericWorkerNode generic;

    private Environment env;

    /**
     * Builds the node with a null controller and then sets the thread count; the delegating
     * constructor must run first because generic is only assigned there.
     */
    public RemoteDIRMIWorkerNode(int threads) throws RemoteException {
        this(null);
        generic.setThreadCount(threads);
    }

    public RemoteDIRMIWorkerNode(FrameWorkController controller) throws RemoteException {
        generic = new RemoteGenericWorkerNode(inputQueue, outputQueue, controller);
    }

    /**
     * acceptAll serves every incoming session with this one object, so all connected local nodes
     * share one generic node and its two queues.
     */
    public void publish() throws IOException {
        env = new Environment();
        env.newSessionAcceptor(DIRMI_PORT).acceptAll(this);
    }

    /**
     * Only valid after publish, since env is assigned there and stays null before.
     */
    public void depublish() throws IOException {
        env.close();
    }

    @Override
    public boolean isReferenceCached(String referenceId) throws RemoteException {
        // Both cache calls go to static methods, so their result does not depend on whether setup
        // has run on this node.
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

    /**
     * Has no override, so it is not part of the remote interface and can only be called from the
     * same process.
     */
    public void forcedStop() {
        generic.forcedStop();
    }

    @Override
    public void ping() throws IOException {
    }

    @Override
    public double getVersion() {
        return Double.parseDouble("5.71");
    }

    @Override
    public String getHostName() throws IOException {
        return Utils.getMachineName();
    }

    @Override
    public int getCPUs() throws IOException {
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public int getRAM() throws IOException {
        // maxMemory in bytes divided by 1024 * 1024 gives MiB; for example, 4294967296 bytes
        // yields 4096.
        return (int) (Runtime.getRuntime().maxMemory() / (1024L * 1024L));
    }
}
