/*
 * Declares a closeable reader whose getAmount takes no position and may throw IOException, plus
 * getLength.
 */
package genetics.lib.data.binaryamount.interfaces;

import java.io.Closeable;
import java.io.IOException;

public interface SequentalBinaryAmountReader extends Closeable {

	public int getAmount() throws IOException;

	public long getLength();
}
