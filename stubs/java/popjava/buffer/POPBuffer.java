// Stand-in for the POP-Java library, which no package registry serves: only the members this project calls.
package popjava.buffer;

import java.nio.ByteBuffer;

/** A growing byte buffer; arrays are written with their length first and read back by a given length. */
public class POPBuffer {
	private ByteBuffer data = ByteBuffer.allocate(256);

	private ByteBuffer room(int bytes) {
		if (data.remaining() < bytes) {
			ByteBuffer bigger = ByteBuffer.allocate(Math.max(data.capacity() * 2, data.position() + bytes));
			data.flip();
			bigger.put(data);
			data = bigger;
		}
		return data;
	}

	public void putInt(int value) {
		room(4).putInt(value);
	}

	public int getInt() {
		return data.getInt();
	}

	public void putDouble(double value) {
		room(8).putDouble(value);
	}

	public double getDouble() {
		return data.getDouble();
	}

	public void putBoolean(boolean value) {
		room(1).put((byte) (value ? 1 : 0));
	}

	public boolean getBoolean() {
		return data.get() != 0;
	}

	public void putIntArray(int[] values) {
		putInt(values.length);
		room(4 * values.length).asIntBuffer().put(values);
		data.position(data.position() + 4 * values.length);
	}

	public int[] getIntArray(int length) {
		int[] values = new int[length];
		data.asIntBuffer().get(values);
		data.position(data.position() + 4 * length);
		return values;
	}

	public void putByteArray(byte[] values) {
		int length = values == null ? 0 : values.length;
		putInt(length);
		if (length > 0)
			room(length).put(values);
	}

	public byte[] getByteArray(int length) {
		byte[] values = new byte[length];
		data.get(values);
		return values;
	}
}
