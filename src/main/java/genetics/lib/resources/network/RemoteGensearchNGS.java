/*
 * Describes one remote compute node: its fixed IP, the access points it last announced, how it was
 * found, its local status and whether a connection worked. Callers set hardware details such as
 * hostname, CPU count and RAM. Identity rests only on the IP, so the mutable fields can change
 * while the object sits in a set or map.
 */
package genetics.lib.resources.network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A remote compute node, found by the lighthouse or added by hand. Two nodes are the same when their IPs are.
 */
public class RemoteGensearchNGS {

	public enum Type {
		Lighthouse, Cloud, Manual
	}

	public enum LocalStatus {
		Running, Removing
	}

	private final InetAddress ip;

	private double version;

	private List<GensearchNGSAccessPoint> accessPoints = new ArrayList<GensearchNGSAccessPoint>();

	private Type type = Type.Lighthouse;

	/**
	 * New nodes start as Running.
	 */
	private LocalStatus localStatus = LocalStatus.Running;

	/**
	 * Unavailable until a connection to the node succeeded.
	 */
	private boolean available = false;

	private String hostname;

	private int cpus;

	private int ram;

	public RemoteGensearchNGS(InetAddress ip, double version) {
		this.ip = ip;
		this.version = version;
	}

	public InetAddress getIp() {
		return ip;
	}

	public List<GensearchNGSAccessPoint> getAccessPoints() {
		// Returns the live list. update swaps in a new list, so a list fetched earlier does not
		// see later updates.
		return accessPoints;
	}

	/**
	 * Replaces the access points with the ones last announced by the node.
	 */
	public void update(List<GensearchNGSAccessPoint> accessPoints) {
		// The argument is copied, so later changes to the caller's list do not reach this node.
		this.accessPoints = new ArrayList<GensearchNGSAccessPoint>(accessPoints);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public double getVersion() {
		return version;
	}

	public void setVersion(double version) {
		this.version = version;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getCpus() {
		return cpus;
	}

	public void setCpus(int cpus) {
		this.cpus = cpus;
	}

	public int getRam() {
		return ram;
	}

	public void setRam(int ram) {
		this.ram = ram;
	}

	public LocalStatus getLocalStatus() {
		return localStatus;
	}

	public void setLocalStatus(LocalStatus localStatus) {
		this.localStatus = localStatus;
	}

	@Override
	public int hashCode() {
		// The IP is final, which keeps the hash stable; this needs a non-null IP.
		return ip.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RemoteGensearchNGS && ip.equals(((RemoteGensearchNGS) obj).ip);
	}

	/**
	 * The IP address, as shown in the grid table.
	 */
	@Override
	public String toString() {
		return ip.getHostAddress();
	}

}
