/*
 * Holds one sequencing read as ASCII byte arrays for header, bases and quality, plus a validity
 * flag and a file position that readers set. The String getters decode these arrays, and
 * toString() renders the four-line FASTQ form that FastqWriter writes.
 */
package genetics.lib.data.sequences.fastq;

import genetics.apps.framework.data.external.align.gensearch2.data.RawRead;
import genetics.lib.tools.Utils;

public class FastqRecord
{
	private byte read[];
	private byte quality[];
	private byte header[];

	/**
	 * Defaults to true; FastqReader clears it before parsing and sets it again only after a full
	 * entry is read.
	 */
	private boolean valid = true;
	private long filePosition = -1;
	private static final boolean PRINT_DOUBLE_HEADER = false;

	public static final int SANGER = 0;
	public static final int SOLEXA = 1;
	public static final int ILLUMINA_10 = 2;
	public static final int ILLUMINA_13 = 3;
	public static final int ILLUMINA_14 = 4;
	public static final int ILLUMINA_15 = 5;
	public static final int ILLUMINA_18 = 6;

	public static final int Q_SANGER = 0;
	public static final int Q_SOLEXA = 1;
	public static final int Q_ILLUMINA13 = 2;
	public static final int Q_ILLUMINA15 = 3;

	public FastqRecord(RawRead rawRead) {
		read = rawRead.getDNAString();
		quality = rawRead.getQualityString();
		header = rawRead.getName();
	}

	public FastqRecord() {

	}

	public String getRead()
	{
		return new String(read);
	}

	public byte[] getReadRaw()
	{
		return read;
	}

	public void setRead(byte[] read)
	{
		this.read = read;
	}

	public void setRead(String read)
	{
		this.read = Utils.stringToBytesASCII(read);
	}

	public String getQuality()
	{
		return new String(quality);
	}

	public byte[] getQualityRaw()
	{
		return quality;
	}

	/**
	 * Returns a new array with 33 subtracted from each quality character, the Phred+33 offset; for
	 * example, 'I' (73) becomes 40. The stored array is left unchanged.
	 */
	public byte[] getQualityAsByteArray()
	{
		byte returnValue[] = new byte[quality.length];
		final int len = returnValue.length;
		for (int i = 0; i < len; i++)
		{
			returnValue[i] = (byte) (quality[i] - 33);
		}
		return returnValue;
	}

	public void setQuality(byte[] quality)
	{
		this.quality = quality;
	}

	public void setQuality(String quality)
	{
		this.quality = Utils.stringToBytesASCII(quality);
	}

	public String getHeader()
	{
		return new String(header);
	}

	public byte[] getHeaderRaw()
	{
		return header;
	}

	/**
	 * Header text up to the first space, so "read7 len=100" gives "read7"; with no space it is the
	 * whole header.
	 */
	public String getName()
	{
		final int idx = getHeader().indexOf(' ');
		if (idx >= 0) return getHeader().substring(0, idx);
		return getHeader();
	}

	public void setHeader(byte[] header)
	{
		this.header = header;
	}

	public void setHeader(String header)
	{
		this.header = Utils.stringToBytesASCII(header);
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public long getFilePosition()
	{
		return filePosition;
	}

	public void setFilePosition(long filePosition)
	{
		this.filePosition = filePosition;
	}

	/**
	 * Header, read and quality must all be set, since new String on a null array throws
	 * NullPointerException. The separator line is a bare '+'.
	 */
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("@");
		b.append(new String(header));
		b.append('\n');
		b.append(new String(read));
		b.append('\n');
		b.append('+');
		b.append('\n');
		b.append(new String(quality));
		b.append('\n');
		return b.toString();
	}

}
