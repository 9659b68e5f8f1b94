/*
 * Streams variants one at a time from a source, with progress reporting and closing.
 */
package genetics.lib.data.variants;

import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.Closeable;
import java.io.IOException;

public interface VariantReader extends Closeable {
	VariantGensearch next() throws IOException;

	boolean hasNext();

	public void close() throws IOException;

	double getProgress();
}
