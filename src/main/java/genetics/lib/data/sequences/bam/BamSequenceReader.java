/*
 * Turns the records of a BAM file into FastqRecords holding read name, bases and base-quality
 * string, behind the RawDataReader interface. It reads one record ahead: the constructor fetches
 * the first, each next() returns the held record and fetches its successor, and hasNext() only
 * checks that held record.
 */
package genetics.lib.data.sequences.bam;

import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataReader;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.io.IOException;

public class BamSequenceReader implements RawDataReader
{
	final SAMRecordIterator iterator;
	private final SamReader reader;
	private FastqRecord next;
	private final File source;

	public BamSequenceReader(File source) {
		this.source = source;
		// Looks for a ".bai" index next to the file and passes the result straight to
		// openAlignment.
		String index = BamTools.findIndexFile(source.getAbsolutePath(), ".bai");
		reader = BamTools.openAlignment(source.getAbsolutePath(), index);
		iterator = reader.iterator();
		next = readNext();

	}

	/**
	 * Returns null once the iterator is used up, which is what makes hasNext() false.
	 */
	private FastqRecord readNext()
	{
		if (!iterator.hasNext())
			return null;
		FastqRecord record = new FastqRecord();
		final SAMRecord next = iterator.next();
		record.setHeader(next.getReadName());
		record.setRead(next.getReadString());
		record.setQuality(next.getBaseQualityString());
		return record;
	}

	@Override
	public synchronized FastqRecord next()
	{
		FastqRecord temp = next;
		next = readNext();
		return temp;
	}

	@Override
	public synchronized boolean hasNext()
	{
		return next != null;
	}

	@Override
	public boolean hasErrors()
	{
		return false;
	}

	@Override
	public synchronized void close() throws IOException
	{
		reader.close();
	}

	@Override
	public File getFile()
	{
		return source;
	}

	@Override
	public double getAdvancement()
	{
		// Progress is not tracked for BAM input, so this stays 0.
		return 0;
	}

}
