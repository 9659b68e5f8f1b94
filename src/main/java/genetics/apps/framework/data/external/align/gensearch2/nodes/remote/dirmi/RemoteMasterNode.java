/*
 * Acts as a single worker toward one client while spreading the work over several machines. setup
 * only records the client callback, references and options, and it empties the worker list and
 * both queues. start then loads the references, starts the generic node's sender, creates one
 * LocalDIRMIWorkerNode per remote listed by the lighthouse, and finally starts a LocalWorkerNode
 * in this process. All of these workers share the one input queue that queueRead fills and the one
 * output queue the generic node was built with. stop halts every worker and then the sender.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.index.ReferenceIndex;
import genetics.apps.framework.data.external.align.gensearch2.nodes.WorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.local.LocalWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalGenericWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.RemoteGenericWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.interfaces.RemoteRMIInterface;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.resources.network.RemoteGensearchNGS;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.cojen.dirmi.Environment;

/**
 * Remote end-point of the DIRMI connection that handles the master role.
 * 
 * Has it's own local node which on startup connects to the remotes in the
 * lighthouse and then starts a local worker node.
 * 
 */
public class RemoteMasterNode implements RemoteRMIInterface {

    private final GensearchLighthouse lighthouse;
    /**
     * Holds every worker created by start, remote and local, so that stop can reach them all;
     * setup empties it.
     */
    private final List<WorkerNode> workers = new ArrayList<WorkerNode>();

    /**
     * Capacities are counted in batches: the shared input queue holds 50 and the output queue
     * 3000, so a full input queue blocks producers long before the output queue fills.
     */
    private static final int INPUT_SIZE = 50;
    private static final int OUTPUT_SIZE = 3000;

    private final BlockingQueue<Record[]> inputQueue = new ArrayBlockingQueue<Record[]>(INPUT_SIZE, false);
    private final BlockingQueue<Alignment[]> outputQueue = new ArrayBlockingQueue<Alignment[]>(OUTPUT_SIZE, false);

    private String[] referenceIds;
    private String[] referenceNames;
    private String[] geneNames;
    private AlignerOptions options;

    private final RemoteGenericWorkerNode generic;
    private Environment env;

    public RemoteMasterNode(GensearchLighthouse lighthouse) {
        this.lighthouse = lighthouse;
        // Built with a null controller; the client callback is only attached later, in setup.
        generic = new RemoteGenericWorkerNode(inputQueue, outputQueue, null);
    }

    @Override
    public boolean setup(LocalWorkerNodeInterface callback, String[] referenceIds, String[] referenceNames,
            String[] geneNames, AlignerOptions options) throws IOException {
        generic.setCallback(callback);

        // Clearing forgets the nodes of a previous run without stopping them; halting them is left
        // to stop.
        workers.clear();
        inputQueue.clear();
        outputQueue.clear();

        this.options = options;
        this.referenceIds = referenceIds;
        this.referenceNames = referenceNames;
        this.geneNames = geneNames;

        return true;
    }

    @Override
    public boolean isReferenceCached(String referenceId) throws IOException {
        // Answers by checking for the reference file on disk rather than through
        // RemoteGenericWorkerNode.isReferenceCached, as the plain worker does.
        File referenceFile = RemoteGenericWorkerNode.getReferenceFile(referenceId);
        return referenceFile.exists();
    }

    @Override
    public boolean cacheReference(String referenceId, String referenceName, byte[] reference) throws IOException {
        return RemoteGenericWorkerNode.cacheReference(referenceId, referenceName, reference);
    }

    @Override
    public double queueRead(int[] id, byte[][] dnaFirst, byte[][] dnaSecond) throws IOException {
        return generic.queueRead(id, dnaFirst, dnaSecond);
    }

    /**
     * Reads referenceIds from the field but referenceNames and geneNames from its parameters;
     * start passes the fields, so all three agree. The local node shares the same queues as the
     * remote workers.
     */
    private void runLocal(byte[][] references, String[] referenceNames, String[] geneNames, boolean improved) {
        ReferenceIndex index = RemoteGenericWorkerNode.loadIndexes(referenceIds, referenceNames, geneNames, improved);
        LocalWorkerNode localNode = new LocalWorkerNode(inputQueue, outputQueue, 1, references, index, options);
        localNode.start();
        workers.add(localNode);
    }

    @Override
    public void start() throws IOException {
        // References are loaded once, before any worker exists, and the same arrays are passed to
        // every remote and to the local node.
        byte[][] references = RemoteGenericWorkerNode.loadReference(referenceIds, referenceNames, geneNames);
        // The sender is started before any worker is created.
        generic.startSender();
        for (RemoteGensearchNGS remote : lighthouse.getRemotes()) {
            String remoteIp = remote.getIp().getHostAddress();
            System.out.println("Prepare remote " + remoteIp);
            LocalGenericWorkerNode remoteNode = new LocalDIRMIWorkerNode(remoteIp, inputQueue, outputQueue, referenceIds,
                    referenceNames, geneNames, options);
            workers.add(remoteNode);
            // Each remote is set up on its own thread, so this loop does not wait on network
            // setup, and the local node starts right after the loop.
            startRemote(remoteNode, references);
        }
        // options is read here, so setup must have run first; otherwise options is null and this
        // throws NullPointerException.
        runLocal(references, referenceNames, geneNames, options.doImproved());
    }

    private void startRemote(LocalGenericWorkerNode remoteNode, byte[][] references) {
        // The thread is neither kept nor joined, so a failure in setup or start of a remote is
        // never reported back to start.
        Runnable setuper = new Runnable() {
            @Override
            public void run() {
                remoteNode.setup(references, null);
                remoteNode.start();
            }
        };
        Thread thread = new Thread(setuper);
        thread.start();
    }

    @Override
    public void stop() throws IOException {
        // Every worker, remote and local, is stopped before the sender; the list itself is only
        // emptied by the next setup.
        for (WorkerNode node : workers) {
            node.stop();
        }
        generic.stopSender();
    }

    public void publish() throws IOException {
        env = new Environment();
        // Listens on DIRMI_PORT, the same port as RemoteDIRMIWorkerNode, so a client connects to
        // either one the same way.
        env.newSessionAcceptor(RemoteDIRMIWorkerNode.DIRMI_PORT).acceptAll(this);
    }

    public void depublish() throws IOException {
        // Requires a prior publish, which is where env is assigned.
        env.close();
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
        // The same MiB conversion as the plain worker: maximum heap bytes divided by 1048576 and
        // truncated to int.
        return (int) (Runtime.getRuntime().maxMemory() / (1024L * 1024L));
    }

}
