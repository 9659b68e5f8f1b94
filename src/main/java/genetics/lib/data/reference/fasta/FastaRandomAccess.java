/*
 * Lets ReferenceBase read one sequence of a plain FASTA file. setup gets a local copy, builds or
 * reads the index and picks the record. It then sets the line layout and the start and end
 * positions that ReferenceBase works from. After that, setDataLocation opens a length-limited
 * reader at a file position, and readLine hands out its lines until closeData drops it.
 */
package genetics.lib.data.reference.fasta;

import genetics.lib.data.reference.ReferenceBase;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

import com.google.common.io.ByteStreams;

/**
 * Reads one sequence of a local FASTA file by random access. URLs and .gz/.zip files are first
 * fetched or unpacked through the Cache. The sequence is found through the FASTA index, which is
 * created if needed.
 */
public class FastaRandomAccess extends ReferenceBase {
	private RandomAccessFile file;
	private BufferedReader reader;
	private int length = 0;
	/**
	 * File position just after the last base of the sequence.
	 */
	private long sequenceEnd = 0;

	public FastaRandomAccess(int offset) {
		super(offset);
		this.setMargin(400);
	}

	/**
	 * @param name sequence name, null or empty for the first sequence
	 */
	@Override
	public void setup(String filePath, String name, String gene) throws IOException {
		File local = Cache.getLocalFile(filePath, true, false, "");
		FastaIndexReader index = new FastaIndexReader(new File(FastaIndexGenerator.generateIndexIfNeeded(local)));
		int record = index.findRecord(name, gene, filePath);
		length = index.getLength(record);
		fastaLineLength = index.getLineBases(record);
		// Bytes per line minus bases per line gives the line-break length: 1 for LF, 2 for CRLF.
		newLineLength = index.getLineWidth(record) - fastaLineLength;
		// ReferenceBase reads from fastaStart + newLineLength - 1
		fastaStart = index.getOffset(record) - (newLineLength - 1);
		if (fastaLineLength > 0) {
			// End = first base + whole lines * width + remainder. 130 bases at 60 per line with
			// width 61 gives offset + 2 * 61 + 10.
			sequenceEnd = index.getOffset(record) + (long) (length / fastaLineLength) * index.getLineWidth(record) + length % fastaLineLength;
		}
		file = new RandomAccessFile(local, "r");
		// A record with zero bases per line leaves the reference not valid; the guard above keeps
		// the division from running.
		valid = fastaLineLength > 0;
	}

	/**
	 * Reading stops at the end of the sequence, so later sequences of the file are never
	 * returned.
	 */
	@Override
	protected void setDataLocation(long position, int length) throws IOException {
		file.seek(position);
		reader = new BufferedReader(new InputStreamReader(
				ByteStreams.limit(Channels.newInputStream(file.getChannel()), Math.max(0, sequenceEnd - position)),
				StandardCharsets.US_ASCII), Math.max(16, Math.min(length, 1 << 16)));
	}

	@Override
	protected String readLine() throws IOException {
		return reader.readLine();
	}

	/**
	 * The reader is dropped, not closed, as closing it would close the file.
	 */
	@Override
	protected void closeData() {
		reader = null;
	}

	@Override
	protected long fileSize() {
		return sequenceEnd;
	}

	@Override
	protected int lineEnd() {
		return newLineLength;
	}

	@Override
	public String getName() {
		return "Fasta Reference";
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void close() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			Utils.logException(e);
		}
	}
}
