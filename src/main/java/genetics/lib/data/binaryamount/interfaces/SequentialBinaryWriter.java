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
	 * @param value
	 *            The value
	 * @param amount
	 *            Amount of repeats
	 * @throws IOException
	 *             Thrown if writing fails
	 */
	public void repeat(int value, int amount) throws IOException;

	/**
	 * Gets the current position of this binary writer.
	 * 
	 * @return The current position.
	 */
	public int getPosition();

}
