/*
 * Picks a RawDataReader for a file, using the lower-cased file name's extension unless a separate
 * quality file is given. A null data file or an unrecognised extension gives null, so callers must
 * check the result.
 */
package genetics.lib.data.sequences;

import genetics.lib.data.sequences.bam.BamSequenceReader;
import genetics.lib.data.sequences.bcl.BCLReader;
import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.data.sequences.fastz.FastzReader;
import genetics.lib.data.sequences.raw454.Raw454Reader;
import genetics.lib.data.sequences.sff.SFFReader;

import java.io.File;

public final class RawDataReaderFactory
{
	public static RawDataReader createReader(File data, File inputQualities)
	{
		if (data == null)
			return null;
		// A quality file means 454 raw input whatever the data file's extension, so the extension
		// checks below run only without one.
		if (inputQualities == null)
		{
			// Lower-casing makes the match ignore case, so "Reads.FQ.GZ" goes to FastqReader; only
			// the FASTQ branch accepts ".gz" names.
			String filename = data.getName().toLowerCase();
			if (filename.endsWith(".fastq") || filename.endsWith(".fq")
					|| filename.endsWith(".fastq.gz") || filename.endsWith(".fq.gz"))
			{
				return new FastqReader(data);
			}
			else if (filename.endsWith(".fasta"))
			{
				// FASTA reads without qualities: the 454 reader gives every base quality 30
				return new Raw454Reader(data, null);
			}
			else if (filename.endsWith(".sff"))
			{
				return new SFFReader(data);
			}
			else if (filename.endsWith(".bcl"))
			{
				return new BCLReader(data);
			}
			else if (filename.endsWith(".bam"))
			{
				return new BamSequenceReader(data);
			}
			else if (filename.endsWith(".fastz"))
			{
				return new FastzReader(data);
			}
			else {
				return null;
			}
		}
		else
		{
			// This is a 454 raw file
			return new Raw454Reader(data, inputQualities);
		}
	}
}
