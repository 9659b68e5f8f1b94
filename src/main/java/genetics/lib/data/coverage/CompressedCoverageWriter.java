/*
 * Closeable type with no state; its constructor, setRegion and close have empty bodies, so calls
 * have no effect.
 */
package genetics.lib.data.coverage;

import java.io.Closeable;
import java.io.IOException;

public class CompressedCoverageWriter implements Closeable {

	public CompressedCoverageWriter() {

	}

	public void setRegion(int start, int stop, int coverage) {
	}

	@Override
	public void close() throws IOException {
	}
}
