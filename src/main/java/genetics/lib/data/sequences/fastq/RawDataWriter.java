/*
 * Sink for FastqRecords: write each record, then call close() to finish the output.
 */
package genetics.lib.data.sequences.fastq;

import java.io.IOException;

public interface RawDataWriter
{
	public void write(FastqRecord fr) throws IOException;

	public void close() throws IOException;
}
