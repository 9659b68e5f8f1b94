package genetics.lib.data.variants.writer;

import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.Closeable;
import java.io.IOException;

/**
 * Callers write variants one at a time and close the writer to release the file.
 */
public interface VariantsWriter extends Closeable {

	/**
	 * Writes the variant into the specific format
	 * @param chr
	 * @param variant
	 * @throws IOException
	 */
	public void write(String chr, VariantGensearch variant) throws IOException;
	
	/**
	 * Closes all used resources
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException;
}
