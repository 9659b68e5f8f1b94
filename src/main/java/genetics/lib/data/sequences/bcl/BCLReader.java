/*
 * A reader that yields no records: the constructor ignores its file, hasNext() is false, and
 * next() and getFile() return null, so a loop over it runs zero times.
 */
package genetics.lib.data.sequences.bcl;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataReader;

import java.io.File;

public class BCLReader implements RawDataReader
{

	public BCLReader(File data)
	{
	}

	@Override
	public FastqRecord next()
	{
		return null;
	}

	@Override
	public boolean hasNext()
	{
		return false;
	}

	@Override
	public boolean hasErrors()
	{
		return false;
	}

	@Override
	public void close()
	{

	}

	@Override
	public File getFile()
	{
		return null;
	}

	@Override
	public double getAdvancement()
	{
		return 0;
	}

}
