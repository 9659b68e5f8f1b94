/*
 * Writes FastqRecords as FASTQ text through a buffered file writer, one toString() per record; the
 * file is complete only after close() flushes the buffer.
 */
package genetics.lib.data.sequences.fastq;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FastqWriter implements RawDataWriter
{
	private BufferedWriter out;
	private static final int BUFFER_SIZE = 8192;

	public FastqWriter(String filename) throws IOException
	{
		this(new File(filename));
	}

	public FastqWriter(File file) throws IOException
	{
		// FileWriter replaces any existing content of the file.
		out = new BufferedWriter(new FileWriter(file), BUFFER_SIZE);
	}

	@Override
	public void write(FastqRecord rec) throws IOException
	{
		out.write(rec.toString());
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
