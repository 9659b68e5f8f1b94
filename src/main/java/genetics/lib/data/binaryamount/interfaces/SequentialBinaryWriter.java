package genetics.lib.data.binaryamount.interfaces;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface for writing sequential binary files.
 */
public interface SequentialBinaryWriter extends Closeable {

	/**
	 * Repeats a value some amount of times
	 * 
	 * @param times
	 *            Amount of repeats
	 * @param value
	 *            The value
	 * @throws IOException
	 *             Thrown if writing fails
	 */
	public void repeat(int times, int value) throws IOException;

	/**
	 * Gets the current position of this binary writer.
	 * 
	 * @return The current position.
	 */
	public int getPosition();

}
