// Stand-in for the POP-Java library, which no package registry serves: only the members this project calls.
package popjava.buffer;

/** POP-Java's message buffer. POP-Java is never active here (PopJava), so no buffer is ever sent or read. */
public class POPBuffer {
	public void putInt(int value) {
	}

	/**
	 * Gives 0, where POP-Java's buffer reads the next int of the message.
	 */
	public int getInt() {
		return 0;
	}

	public void putDouble(double value) {
	}

	public double getDouble() {
		return 0;
	}

	public void putBoolean(boolean value) {
	}

	public boolean getBoolean() {
		return false;
	}

	public void putIntArray(int[] values) {
	}

	public int[] getIntArray(int length) {
		return null;
	}

	public void putByteArray(byte[] values) {
	}

	public byte[] getByteArray(int length) {
		return null;
	}
}
