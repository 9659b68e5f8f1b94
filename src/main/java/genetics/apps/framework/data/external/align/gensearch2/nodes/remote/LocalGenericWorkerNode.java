/*
 * Base for a worker node that hands alignment to a remote aligner, with subclasses supplying the
 * transport by creating the remote stub and the callback object. Construction wires a
 * LocalSenderThread (input queue to remote) and the callback (remote results to output queue)
 * around one shared map of records in flight. If the remote already caches every reference, remote
 * setup starts at once; otherwise setup(byte[][], List) must first upload the missing references.
 * start waits on a semaphore that the setup thread releases, and it launches the remote and the
 * sender only after a successful setup.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;
import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.data.external.align.gensearch2.data.Alignment;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.nodes.WorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.LocalWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.RemoteWorkerNodeInterface;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.tools.DNACompressor;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public abstract class LocalGenericWorkerNode implements WorkerNode {

	/**
	 * Upper bound on records per call to the remote; the sender starts at half of it and adapts
	 * from there.
	 */
	public static final int MAX_SENDING_ARRAY_SIZE = 7000;
	protected RemoteWorkerNodeInterface remote;
	private boolean valid = false;
	
	/**
	 * Records sent but not yet answered, keyed by id; the sender adds them and the callback
	 * removes them.
	 */
	private Map<Integer, Record> threating = new ConcurrentHashMap<>();


	private LocalSenderThread localSenderThread;
	private Thread senderThread;
	private Thread setupThread;
	
	private volatile boolean isSetup = false;
	private volatile boolean remoteHasReferences = false;
	/**
	 * Starts with no permits; each finished setup thread releases one, and start waits for it.
	 */
	private Semaphore setupSemaphore = new Semaphore(0);
	
	private final String[] referenceIds;
	private final String[] referenceNames;
	private final String[] geneNames;
	private final AlignerOptions options;
	private final String remoteIp;
	private LocalWorkerNodeInterface callback;

	public LocalGenericWorkerNode(String ip, String password, BlockingQueue<Record[]> inputQueue, BlockingQueue<Alignment[]> outputQueue, 
			String[] referenceIds, String[] referenceNames, String[] geneNames, AlignerOptions options) {
		remoteIp = ip;
		this.options = options;

		this.referenceIds = referenceIds;
		this.referenceNames = referenceNames;
		this.geneNames = geneNames;
		try {
			localSenderThread = new LocalSenderThread(inputQueue,threating,MAX_SENDING_ARRAY_SIZE);

			callback = createCallback(outputQueue, threating, localSenderThread);


			remote = createRemote(ip, password);

			localSenderThread.setRemote(remote);
			localSenderThread.setRemoteName(ip);
			senderThread = new Thread(localSenderThread, "Remote Sender thread "+ip);

			// Setup is started here only when every reference id is already cached remotely; a
			// single missing id leaves it to the caller's setup call.
			remoteHasReferences = true;
			for(int i = 0;i < referenceIds.length;++i) {
				if(!remote.isReferenceCached(referenceIds[i])) {
					remoteHasReferences = false;
					break;
				}
			}
			if(remoteHasReferences) {
				setupRemote();
			}
		} catch (MalformedURLException e) {
			Utils.logException(e);
		} catch (IOException e) {
			Utils.logException(e);
		} catch (NotBoundException e) {
			Utils.logException(e);
		}

	}

	protected abstract LocalWorkerNodeInterface createCallback(BlockingQueue<Alignment[]> outputQueue, Map<Integer, Record> threating, LocalSenderThread sender) throws IOException;

	protected abstract RemoteWorkerNodeInterface createRemote(String ip, String password) throws IOException, NotBoundException;


	/**
	 * Guarded by setupThread so that only one setup runs at a time; the thread releases
	 * setupSemaphore whether setup succeeded, was already done or threw an IOException.
	 */
	private void setupRemote() {

		if(setupThread == null) {
			Utils.info("Setup remote server");
			setupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// isSetup is checked first so that a remote already set up is not set up
						// again.
						if(!isSetup && setup(remote,callback,referenceIds,referenceNames,geneNames, options)) {
							valid = true;
							isSetup = true;
							Utils.info("Correctly setup remote aligner");
						} else if(isSetup){
							Utils.info("Remote Aligner was already initialized");
						} else {
							Utils.info("Remote Aligner could not be initialized");
						}
					} catch (IOException e) {
						Utils.logException(e);
					}
					setupSemaphore.release();
				}
			});
			setupThread.start();
		} else {
			Utils.info("Setup is already running");
		}

	}

	protected boolean setup(RemoteWorkerNodeInterface remote, LocalWorkerNodeInterface callback,
			String[] referenceIds, String[] referenceNames, String[] geneNames, AlignerOptions options2) throws IOException
			{
		return remote.setup(callback, referenceIds, referenceNames ,geneNames, options2);
			}

	public boolean setup(byte[][] references, List<FrameWorkReference> referenceInfos) 
	{
		// Waits for an earlier setup thread, so the isSetup check below sees its result.
		if(setupThread != null) {
			try {
				setupThread.join();
				setupThread = null;
			} catch (InterruptedException e) {
				return false;
			}
		}
		if(isSetup) {
			return true;
		}
		try {
			// references and referenceInfos are indexed in parallel with referenceIds; references
			// is used when both are given, and only uncached ids are compressed and sent.
			for(int i = 0;i < referenceIds.length;++i) {
				if(!remote.isReferenceCached(referenceIds[i])) {
					byte[] compressedReference;
					if(references != null) {
						compressedReference = DNACompressor.compress(references[i]);
					} else if(referenceInfos != null){
						try {
							compressedReference = DNACompressor.compress(Gensearch2Aligner.getReference(referenceInfos.get(i)));
						} catch(Exception e) {
							throw new RuntimeException("Could not load reference");
						}
					} else {
						throw new RuntimeException("Could not set reference to remote");
					}

					Utils.info("Send reference to remote "+remoteIp);
					remote.cacheReference(referenceIds[i],referenceNames[i], compressedReference);
				} else {
					Utils.info("Remote has cached reference "+remoteIp);
				}
			}



		} catch (IOException e) {
			Utils.logException(e);
			return false;
		}

		// Uploading succeeded, so remote setup is launched; its outcome reaches start through
		// isSetup and the semaphore.
		valid = true;
		setupRemote();
		return true;
	}

	@Override
	public synchronized void start() {
		// A running sender means start already happened, so a repeated call returns at once.
		if(senderThread != null && senderThread.isAlive()) {
			return;
		}
		try {
			// Blocks until a setup thread has finished and released a permit.
			setupSemaphore.acquire();
			if(!isSetup) {
				Utils.warning("Remote "+remoteIp+" was not setup correctly");
				return;
			}

			remote.start();
			senderThread.start();
		} catch (IOException e) {
			valid = false;
			Utils.logException(e);

		} catch (InterruptedException e) {
			valid = false;
			Utils.logException(e);
		}
	}

	@Override
	public void stop() {
		// Clears the callback, interrupts the setup and sender threads, then stops the remote; any
		// failure marks the node invalid.
		callback = null;
		if(setupThread != null) {
			setupThread.interrupt();
			setupThread = null;
		}
		if(remote != null) {
			try {
				if(senderThread != null) {
					System.out.println("Interupt sender thread");
					senderThread.interrupt();
					senderThread = null;
				}
				remote.stop();
				remote = null;
			} catch (Exception e) {
				valid = false;
				Utils.logException(e);
			}
		}

	}

	public boolean isValid() {
		boolean isValid = valid;

		// The node is also invalid once the sender has aborted, for example after an IOException
		// or the end-of-input marker.
		if(localSenderThread != null)
			isValid = isValid & localSenderThread.isValid();


		return isValid;
	}

	public boolean hasAllReferences() {
		return remoteHasReferences;
	}
	

}
