package genetics.lib.data.binaryamount.interfaces;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closeable, so callers must close each reader when they are done with it.
 */
public interface BinaryRandomAccess extends Closeable {

	public long getLength();

	/**
	 * Returns the amount stored at one position.
	 */
	public int getAmount(int position) throws IOException;

	public int[] getRegion(int start, int length) throws IOException;

	/**
	 * Gets a region of the binary amount which is made of multiple parts
	 * 
	 * @param start
	 *            Start of the read inside a part
	 * @param length
	 *            Length of the read area
	 * @param parts
	 *            The amount of parts to read
	 * @return An array containing the region
	 * @throws IOException
	 *             Thrown if reading fails
	 */
	public int[] getRegion(int start, int length, int parts) throws IOException;
}
