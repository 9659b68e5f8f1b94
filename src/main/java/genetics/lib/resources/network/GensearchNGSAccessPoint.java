/*
 * Describes one way to reach a remote worker, a service type plus a port. The type ids are what
 * LighthousePacket writes on the wire and what GensearchLighthouse compares to choose an access
 * point, so changing an id affects both.
 */
package genetics.lib.resources.network;

import genetics.lib.tools.Utils;

public class GensearchNGSAccessPoint {

	public enum ServiceType {

		Unknown("Unknown", -1, 9999), DIRMI("DIRMI", 1, 0), POPJavaDeamon("POP-Java deamon", 2, 3), POPJavaObject("POP-Java Object", 3, 2), RMI("RMI", 4, 1);

		private final String name;
		private final int id;
		private final int preference;

		private ServiceType(String name, int id, int preference) {
			this.name = name;
			this.id = id;
			this.preference = preference;
		}

		/**
		 * Unmatched ids, such as a value sent by a peer, map to Unknown rather than null.
		 */
		public static ServiceType getById(int id) {
			for (ServiceType type : values()) {
				if (type.getId() == id) {
					return type;
				}
			}
			return ServiceType.Unknown;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public int getPreference() {
			return preference;
		}

		@Override
		public String toString() {
			return name;
		}

	};

	private final ServiceType type;

	private final int port;

	public GensearchNGSAccessPoint(ServiceType type, int port) {
		this.port = port;
		this.type = type;
	}

	public int getPort() {
		return port;
	}

	public ServiceType getType() {
		return type;
	}

	/**
	 * DIRMI and RMI always count as usable, the POP-Java types only when Utils.isPOPAvailable() is
	 * true, and Unknown never.
	 */
	public boolean isUseable() {
		switch (type) {
		case DIRMI:
		case RMI:
			return true;
		case POPJavaDeamon:
		case POPJavaObject:
			return Utils.isPOPAvailable();
		default:
			return false;
		}
	}

}
