/*
 * Reads four-line FASTQ records from a plain or compressed file into FastqRecords, keeping one
 * record ahead of the caller. The constructor picks a setup path by compression, and each path
 * checks the first byte to choose a charset before the first record is read. next() hands out that
 * record and reads the following one. readNext() skips malformed lines and sets the errors flag,
 * and at end of input it returns an invalid record, which hasNext() reports as false.
 */
package genetics.lib.data.sequences.fastq;

import genetics.lib.tools.Utils;
import genetics.lib.tools.compressed.CompressedFileInputStreamFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class FastqReader implements RawDataReader
{
	private File file;
	private BufferedReader bufferedIn;
	private FastqRecord next;
	/**
	 * Characters consumed by readLine(), not counting line terminators; this drives
	 * getAdvancement().
	 */
	private long read = 0;
	private long total = 0;
	private boolean errors = false;
	private static final boolean PRINT_ERRORS = true;

	public FastqReader(String string)
	{
		this(new File(string));
	}

	/**
	 * Returns a charset name when the first byte is a lead byte of a byte-order mark, or null to
	 * use the platform default.
	 */
	private String getGuessedEncoding(byte first)
	{
		if (first == (byte) 0xEF)
		{
			return "UTF-8";
		}
		else if (first == (byte) 0xFE)
		{
			return "UTF-16BE";
		}
		else if (first == (byte) 0xFF)
		{
			return "UTF-16LE";
		}
		return null;
	}

	public FastqReader(File file)
	{
		this.file = file;
		if (CompressedFileInputStreamFactory.isCompressedFile(file))
		{
			setupCompressedFile();
		}
		else
		{
			setupUncompressedFile();
		}
		read = 0;
		next = readNext();
	}

	private void setupCompressedFile()
	{
		String encodingToUse = null;
		Utils.info("Compressed fastq reader");

		total = CompressedFileInputStreamFactory.fileSize(file);
		try
		{
			InputStream es = CompressedFileInputStreamFactory.getStream(file);
			final int first = es.read();
			encodingToUse = getGuessedEncoding((byte) first);
			es.close();
		}
		catch (FileNotFoundException e)
		{
			Utils.logException(e);
		}
		catch (IOException e)
		{
			Utils.logException(e);
		}
		try
		{
			if (encodingToUse == null)
			{
				bufferedIn = new BufferedReader(new InputStreamReader(CompressedFileInputStreamFactory.getStream(file)));
			}
			else
			{
				InputStream et = CompressedFileInputStreamFactory.getStream(file);
				et.skip(2);
				bufferedIn = new BufferedReader(new InputStreamReader(et, encodingToUse));
			}
		}
		catch (Exception e)
		{
			Utils.logException(e);
		}
	}

	private void setupUncompressedFile()
	{
		Utils.info("Uncompressed fastq reader");
		total = file.length();
		RandomAccessFile temp;
		String encodingToUse = null;
		try
		{
			temp = new RandomAccessFile(file, "r");
			byte b = temp.readByte();
			encodingToUse = getGuessedEncoding(b);
			temp.close();
		}
		catch (Exception e)
		{
			Utils.logException(e);
		}
		try
		{
			if (encodingToUse == null)
			{
				bufferedIn = new BufferedReader(new FileReader(file));
			}
			else
			{
				FileInputStream et;
				et = new FileInputStream(file);
				et.skip(2);
				bufferedIn = new BufferedReader(new InputStreamReader(et, encodingToUse));
			}
		}
		catch (Exception e)
		{
			Utils.logException(e);
			// bufferedIn stays null after a failed open; readLine() then returns "", so readNext()
			// yields an invalid record and hasNext() is false.
			errors = true;
		}
	}

	@Override
	public double getAdvancement()
	{
		try
		{
			// Ratio of characters read to total, capped at 1; for example, 500 of 2000 gives 0.25.
			return Math.min(1.0, (double) getReadCharacters() / total);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private long getReadCharacters()
	{
		// getFilePointer() is -read, so this test passes only before anything is read and then
		// gives 0; otherwise read is returned.
		long temp = getFilePointer();
		if (temp > -1) return temp;
		return read;
	}

	public synchronized void setPosition(long chars) throws IOException
	{
		// Only a position of 0 reopens the file; any other value keeps the current stream and just
		// reads the next record from where it is.
		if (chars == 0)
		{
			close();
			bufferedIn = new BufferedReader(new FileReader(file));
			read = 0;
		}
		next = readNext();
	}

	@Override
	public File getFile()
	{
		return file;
	}

	@Override
	public synchronized void close() throws IOException
	{
		if (bufferedIn != null)
		{
			bufferedIn.close();
			// After the reader is nulled, readLine() returns "", so reads after close end with an
			// invalid record and do not throw.
			bufferedIn = null;
		}
	}

	private long getFilePointer()
	{
		return -read;
	}

	private final String readLine() throws IOException
	{
		if (bufferedIn == null)
		{
			return "";
		}
		String temp = bufferedIn.readLine();
		if (temp != null)
		{
			read += temp.length();
		}
		return temp;
	}

	/**
	 * Loops until it has built a valid record or input ends. A line not starting with '@', or a
	 * third line not starting with '+', sets the errors flag and restarts the loop at the next
	 * line. A null or empty line ends the loop with the record still invalid. A quality line of a
	 * different length from the read is still accepted as valid but flags an error.
	 */
	private FastqRecord readNext()
	{
		FastqRecord record = new FastqRecord();
		record.setValid(false);
		String line = "";
		try
		{
			while (!(record.isValid()))
			{
				long filePointer = getFilePointer();
				record.setFilePosition(filePointer);
				line = readLine();
				if (line == null || line.isEmpty())
				{
					break;
				}
				if (line.charAt(0) == '@')
				{
					// The leading '@' is dropped here, and FastqRecord.toString() adds it back
					// when writing.
					record.setHeader(line.substring(1));
					line = readLine();
					if (line == null)
					{
						Utils.warning("Fastq entry read error, trying to recover " + filePointer);
						errors = true;
						break;
					}
					record.setRead(line);
					line = readLine();
					if (line == null || line.isEmpty())
					{
						break;
					}
					if (line.charAt(0) != '+')
					{
						Utils.warning("Fastq entry second header error, trying to recover " + filePointer);
						errors = true;
						continue;
					}
					line = readLine();
					if (line == null)
					{
						errors = true;
						Utils.warning("Fastq entry quality error, trying to recover");
						break;
					}
					record.setQuality(line);
					record.setValid(true);
					if (record.getQualityRaw().length != record.getReadRaw().length)
					{
						Utils.warning(
								"Fastq entry quality was not same size as read " + record.getQuality().length() + " " + record.getRead().length());
						Utils.warning(record.getRead());
						Utils.warning(record.getQuality());
						errors = true;
					}
				}
				else
				{
					Utils.warning("Fastq entry header error, trying to recover " + filePointer);
					Utils.warning(line);
					errors = true;
					continue;
				}
			}
		}
		catch (Exception e)
		{
			Utils.logException(e);
		}
		return record;
	}

	@Override
	public synchronized FastqRecord next()
	{
		FastqRecord rec = next;
		next = readNext();

		return rec;
	}

	@Override
	public synchronized boolean hasNext()
	{
		// readNext() never returns null, so the validity of the held record is the real
		// end-of-input test.
		return next != null && next.isValid();
	}

	@Override
	public boolean hasErrors()
	{
		return errors;
	}
}
