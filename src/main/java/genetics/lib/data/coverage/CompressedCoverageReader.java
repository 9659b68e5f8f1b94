/*
 * Closeable type with no state; its constructor and close have empty bodies, so calling them does
 * nothing.
 */
package genetics.lib.data.coverage;

import java.io.Closeable;
import java.io.IOException;

public class CompressedCoverageReader implements Closeable {

	public CompressedCoverageReader() {

	}

	@Override
	public void close() throws IOException {
	}
}
