/*
 * Encodes and decodes the binary messages of the lighthouse protocol: a packet type, a version and
 * a list of access points. The first constructor prepares an outgoing packet for getData. The
 * second parses received bytes and records the sender, and isValid tells whether its type and
 * length checked out.
 */
package genetics.lib.resources.network;

import genetics.lib.tools.Utils;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LighthousePacket {

	private double version;

	private Packet type;

	private boolean valid = false;

	private InetAddress ip;

	private List<GensearchNGSAccessPoint> accessPoints = new ArrayList<GensearchNGSAccessPoint>();

	public static enum Packet {

		SCAN((byte) 10),

		ANNOUNCEMENT((byte) 11),

		DISCONNECT((byte) 12);

		public byte id;

		private Packet(byte id) {
			this.id = id;
		}
	}

	/**
	 * Keeps the given list itself, so later changes to it change what getData writes; ip stays
	 * null.
	 */
	public LighthousePacket(Packet type, double version, List<GensearchNGSAccessPoint> accessPoints) {
		this.type = type;
		this.version = version;
		this.accessPoints = accessPoints;
		valid = true;
	}

	/**
	 * Anything under 11 bytes, the header size, leaves the packet invalid with no type, version 0
	 * and no sender; an unknown type byte also makes it invalid, though the rest is still read.
	 */
	public LighthousePacket(InetAddress source, byte[] data) {
		if (data.length >= 11) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			byte id = buffer.get();

			Packet type = null;
			if (id == Packet.SCAN.id) {
				type = Packet.SCAN;
			} else if (id == Packet.ANNOUNCEMENT.id) {
				type = Packet.ANNOUNCEMENT;
			} else if (id == Packet.DISCONNECT.id) {
				type = Packet.DISCONNECT;
			}

			this.type = type;
			this.ip = source;
			this.valid = this.type != null;
			version = buffer.getDouble();

			// The count is a signed short and each access point takes 8 bytes, so 16 remaining
			// bytes allow at most 2; a negative count reads no access points, and bytes beyond the
			// counted ones are ignored.
			int aps = buffer.getShort();
			if (aps > buffer.remaining() / 8) {
				this.valid = false;
				Utils.warning("Data did not have the right size");
			} else {
				for (int i = 0; i < aps; i++) {
					accessPoints.add(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.getById(buffer.getInt()), buffer.getInt()));
				}
			}

		} else {
			Utils.warning("Data did not have the right size");
		}
	}

	/**
	 * Needs a non-null type. ByteBuffer writes big-endian by default, which matches the decoding
	 * constructor; with 2 access points the array is 11 + 16 = 27 bytes.
	 */
	public byte[] getData() {
		// header: type (1) + version (8) + access point count (2), then two ints per access point
		byte[] data = new byte[11 + (2 * accessPoints.size() * 4)];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.put(type.id);
		buffer.putDouble(version);
		buffer.putShort((short) accessPoints.size());
		for (GensearchNGSAccessPoint accessPoint : accessPoints) {
			buffer.putInt(accessPoint.getType().getId());
			buffer.putInt(accessPoint.getPort());
		}
		return data;
	}

	public Packet getType() {
		return type;
	}

	public boolean isValid() {
		return valid;
	}

	public InetAddress getIP() {
		return ip;
	}

	public double getVersion() {
		return version;
	}

	public List<GensearchNGSAccessPoint> getAccessPoints() {
		return accessPoints;
	}

}
