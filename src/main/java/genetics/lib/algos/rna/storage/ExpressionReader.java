/*
 * Pulls ExpressedRegion records one at a time. Check hasNext before each next, and close the
 * reader when finished.
 */
package genetics.lib.algos.rna.storage;

import genetics.lib.algos.rna.data.ExpressedRegion;

import java.io.Closeable;
import java.io.IOException;

public interface ExpressionReader extends Closeable {
	public boolean hasNext();

	public ExpressedRegion next() throws IOException;
}
