/*
 * Reader contract: callers loop on hasNext() and next(), follow progress through getAdvancement(),
 * then call close().
 */
package genetics.lib.data.sequences.fastq;

import java.io.File;
import java.io.IOException;

public interface RawDataReader
{
	public FastqRecord next();

	public boolean hasNext();

	public boolean hasErrors();

	public void close() throws IOException;

	public File getFile();

	public double getAdvancement();
}
