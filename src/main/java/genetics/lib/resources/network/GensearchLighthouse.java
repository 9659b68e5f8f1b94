/*
 * Keeps the list of known remote worker hosts and tells registered listeners when a host is added,
 * updated or removed. Hosts are found by a LighthouseServer on a background thread or added by
 * hand. For each host, an update task picks a usable access point, connects over DIRMI, RMI or
 * POP-Java, reads version, host name, CPUs and RAM, and marks the host available or not. launch
 * must run before scan, and close stops the server and forgets all hosts; methods that change the
 * host list are synchronized on the lighthouse.
 */
package genetics.lib.resources.network;

import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi.RemoteDIRMIWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.RemoteWorkerNodeInterface;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.popjava.RemotePOPJavaWorker;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.LocalRMIWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.interfaces.RemoteRMIInterface;
import genetics.lib.tools.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.cojen.dirmi.Environment;
import org.cojen.dirmi.Session;

import popjava.annotation.POPClass;

public class GensearchLighthouse {

	private static final boolean ADD_MYSELF = false;

	public static final boolean IGNORE_MYSELF = true;

	/**
	 * Port handed to the LighthouseServer created in launch.
	 */
	private static final int PORT = 17093;

	/**
	 * Each listener is held once; events arrive on whichever thread changed the remote, which may
	 * be an update thread.
	 */
	private final List<RemoteGensearchListener> listeners = new ArrayList<RemoteGensearchListener>();

	private final List<RemoteGensearchNGS> remotes = new ArrayList<RemoteGensearchNGS>();

	/**
	 * Single-thread pool whose only task is the server; its thread is named Lighthouse.
	 */
	private ExecutorService pool;

	private LighthouseServer server;

	/**
	 * getAccessPoints returns this live list itself, not a copy.
	 */
	private final List<GensearchNGSAccessPoint> accessPoints = new ArrayList<GensearchNGSAccessPoint>();

	private String popJavaPassword;

	public GensearchLighthouse() {
		pool = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "Lighthouse");
			}
		});
	}

	/**
	 * Builds a fresh list holding one DIRMI access point on DIRMI_PORT.
	 */
	private List<GensearchNGSAccessPoint> getAccessPoint() {
		List<GensearchNGSAccessPoint> accessPoints = new ArrayList<GensearchNGSAccessPoint>();
		accessPoints.add(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.DIRMI, RemoteDIRMIWorkerNode.DIRMI_PORT));
		return accessPoints;
	}

	/**
	 * The null check makes repeated calls start only one server.
	 */
	public synchronized void launch() {
		if (server == null) {
			server = new LighthouseServer(this, PORT);
			pool.execute(server);
		}
	}

	public List<GensearchNGSAccessPoint> getAccessPoints() {
		return accessPoints;
	}

	public void addAccessPoint(GensearchNGSAccessPoint accessPoint) {
		accessPoints.add(accessPoint);
	}

	/**
	 * Removes only the first access point of the given type.
	 */
	public void removeAccessPoint(GensearchNGSAccessPoint.ServiceType type) {
		for (int i = 0; i < accessPoints.size(); i++) {
			if (accessPoints.get(i).getType().equals(type)) {
				accessPoints.remove(i);
				break;
			}
		}
	}

	/**
	 * Requires launch first: server is null before it and after close.
	 */
	public void scan() {
		server.scan();
	}

	/**
	 * Read-only view that still reflects later changes to the list.
	 */
	public List<RemoteGensearchNGS> getRemotes() {
		return Collections.unmodifiableList(remotes);
	}

	public void addListener(RemoteGensearchListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(RemoteGensearchListener listener) {
		listeners.remove(listener);
	}

	/**
	 * shutdownNow interrupts the server thread before the server itself is closed; a failure while
	 * closing is logged, not thrown, and remotes are cleared without removal events.
	 */
	public void close() {
		pool.shutdownNow();

		if (server != null) {
			try {
				server.close();
			} catch (Exception e) {
				Utils.logException(e);
			}
			server = null;
		}
		remotes.clear();
	}

	/**
	 * A new instance is built as a probe for indexOf, which compares by RemoteGensearchNGS.equals.
	 * A match keeps the stored instance. A new host is typed Lighthouse, stored, given an
	 * asynchronous update and announced to listeners. In both cases its access points are then
	 * updated from the given list.
	 */
	synchronized RemoteGensearchNGS addRemote(InetAddress ip, double version, List<GensearchNGSAccessPoint> accessPoints) {

		RemoteGensearchNGS remote = new RemoteGensearchNGS(ip, version);
		int index = remotes.indexOf(remote);

		if (index >= 0) {
			remote = remotes.get(index);
			Utils.info("Update remote " + ip.getHostAddress());
		} else {
			Utils.info("Add remote " + ip.getHostAddress());
			remote.setType(RemoteGensearchNGS.Type.Lighthouse);
			remotes.add(remote);
			updateRemote(remote, false);

			fireRemoteAdded(remote);
		}
		remote.update(accessPoints);
		return remote;
	}

	private void fireRemoteAdded(RemoteGensearchNGS remote) {
		for (RemoteGensearchListener listener : listeners) {
			listener.remoteFound(remote);
		}
	}

	private void fireRemoteRemoved(RemoteGensearchNGS remote) {
		for (RemoteGensearchListener listener : listeners) {
			listener.remoteDisconnected(remote);
		}
	}

	private void fireRemoteUpdated(RemoteGensearchNGS remote) {
		for (RemoteGensearchListener listener : listeners) {
			listener.remoteUpdated(remote);
		}
	}

	/**
	 * Passes version -1, then replaces the Lighthouse type set by addRemote and starts another
	 * asynchronous update; the lock is reentrant, so the nested synchronized addRemote call does
	 * not block.
	 */
	public synchronized void addRemoteManually(String ip, RemoteGensearchNGS.Type type, List<GensearchNGSAccessPoint> accessPoints)
			throws UnknownHostException {
		RemoteGensearchNGS remote = addRemote(InetAddress.getByName(ip), -1, accessPoints);
		remote.setType(type);
		updateRemote(remote, false);
	}

	/**
	 * Removes and reports a probe built from the address with version 0, so listeners receive that
	 * probe rather than the stored instance, and the event fires even when nothing was removed.
	 */
	public synchronized void removeRemote(InetAddress ip) {
		Utils.info("Remove remote " + ip.getHostAddress());
		RemoteGensearchNGS remote = new RemoteGensearchNGS(ip, 0);
		remotes.remove(remote);

		fireRemoteRemoved(remote);
	}

	/**
	 * A removal event fires for every entry, including ones that were not in the list.
	 */
	public synchronized void removeRemotes(List<RemoteGensearchNGS> toDelete) {
		for (RemoteGensearchNGS remote : toDelete) {
			remotes.remove(remote);
			fireRemoteRemoved(remote);
		}
	}

	/**
	 * Copies the list under the lock and runs the updates outside it, so slow connections,
	 * synchronous ones too, never hold the lighthouse lock, and concurrent changes do not disturb
	 * the loop.
	 */
	public void updateRemotes(boolean synchronous) {
		List<RemoteGensearchNGS> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<RemoteGensearchNGS>(remotes);
		}
		for (RemoteGensearchNGS remote : snapshot) {
			updateRemote(remote, synchronous);
		}
	}

	/**
	 * Among usable access points picks the one with the lowest type id and keeps the earlier one
	 * on a tie, e.g. DIRMI (id 1) wins over RMI (id 4); returns null when none is usable.
	 */
	private GensearchNGSAccessPoint getPreferedAccessPoint(RemoteGensearchNGS remote) {
		GensearchNGSAccessPoint best = null;
		for (GensearchNGSAccessPoint accessPoint : remote.getAccessPoints()) {
			if (accessPoint.isUseable()) {
				if (best == null || best.getType().getId() > accessPoint.getType().getId()) {
					best = accessPoint;
				}
			}
		}
		return best;
	}

	/**
	 * Connects to one host through its preferred access point, copies the host details onto it and
	 * marks it available; every path, failures included, ends by firing an update event.
	 */
	@POPClass(isDistributable = false)
	private class RemoteUpdateRunnable implements Runnable {

		private final RemoteGensearchNGS remote;

		public RemoteUpdateRunnable(RemoteGensearchNGS remote) {
			this.remote = remote;
		}

		@Override
		public void run() {
			try {
				GensearchNGSAccessPoint accessPoint = getPreferedAccessPoint(remote);
				if (accessPoint != null) {
					RemoteWorkerNodeInterface remoteObject = null;
					// Closed in the finally block whichever service type was used.
					Environment env = new Environment();
					try {
						switch (accessPoint.getType()) {
						case DIRMI: {
							// Connects to the host address on DIRMI_PORT and receives the worker
							// object from the session.
							Session session = env.newSessionConnector(remote.getIp().getHostAddress(), RemoteDIRMIWorkerNode.DIRMI_PORT).connect();
							remoteObject = (RemoteRMIInterface) session.receive();
							break;
						}
						case RMI: {
							String name = LocalRMIWorkerNode.getRMIName(remote.getIp().getHostAddress());
							Remote remote = Naming.lookup(name);
							remoteObject = (RemoteRMIInterface) remote;
							break;
						}
						case POPJavaDeamon:
							remoteObject = new RemotePOPJavaWorker(remote.getIp().getHostAddress(), popJavaPassword);
							break;
						// POPJavaObject and Unknown end up here, leaving remoteObject null, so the
						// host is marked unavailable.
						default:
							Utils.warning("Access point " + accessPoint.getType().getName() + " not supported");
						}

						if (remoteObject != null) {
							remote.setVersion(remoteObject.getVersion());
							remote.setHostname(remoteObject.getHostName());
							remote.setCpus(remoteObject.getCPUs());
							remote.setRam(remoteObject.getRAM());
							remote.setAvailable(true);
							remote.setLocalStatus(RemoteGensearchNGS.LocalStatus.Running);
						} else {
							remote.setAvailable(false);
						}

					} finally {
						env.close();
					}
				} else {
					remote.setAvailable(false);
				}
				fireRemoteUpdated(remote);
			} catch (ConnectException e) {
				Utils.warning("Could not connect to " + remote.getIp().getHostAddress());
				remote.setAvailable(false);
				fireRemoteUpdated(remote);
			} catch (Exception e) {
				remote.setAvailable(false);
				Utils.logException(e);
				fireRemoteUpdated(remote);
			}
		}
	}

	/**
	 * With synchronous set the task runs on the caller's thread, otherwise on a new thread started
	 * for each call.
	 */
	private void updateRemote(RemoteGensearchNGS remote, boolean synchronous) {
		Runnable runnable = new RemoteUpdateRunnable(remote);
		if (synchronous) {
			runnable.run();
		} else {
			new Thread(runnable).start();
		}
	}

	/**
	 * Changes only the local status and notifies listeners; no connection is made.
	 */
	public void changeRemoteLocalStatus(RemoteGensearchNGS remote, RemoteGensearchNGS.LocalStatus status) {
		remote.setLocalStatus(status);
		fireRemoteUpdated(remote);
	}

	/**
	 * Read by update tasks when they open a POP-Java daemon connection.
	 */
	public void setPOPJavaPassword(String password) {
		popJavaPassword = password;
	}

	public String getPOPJavaPassword() {
		return popJavaPassword;
	}

}
