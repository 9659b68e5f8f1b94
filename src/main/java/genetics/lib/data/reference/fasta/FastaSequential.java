/*
 * Pulls the bases of one FASTA sequence in chunks. The constructors read or build the index, and
 * select copies the chosen record's layout into fields. getNextBasesArray maps the base counter to
 * a byte offset, reads from there and skips line breaks. reset and skipBases only move the
 * counter, so reads can jump back or forward without reopening anything.
 */
package genetics.lib.data.reference.fasta;

import genetics.lib.tools.Utils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads the bases of one sequence of a FASTA file from the start on, upper-cased and without line
 * breaks. The sequence is found through the FASTA index, which is created if needed.
 */
public class FastaSequential {

	private final FileChannel channel;
	private final ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
	private long offset;
	private int length;
	private int lineBases;
	private int lineWidth;
	/**
	 * Number of bases already read, i.e. the 0-based position of the next base.
	 */
	private int position = 0;

	/**
	 * @param name sequence name, null or empty for the first sequence
	 */
	public FastaSequential(String file, String name, String gene) throws IOException {
		this(new File(file), name, gene);
	}

	public FastaSequential(File file, String name, String gene) throws IOException {
		FastaIndexReader index = readIndex(file);
		select(index, index.findRecord(name, gene, file.getPath()));
		// The channel is opened only after the record is found, so an unknown sequence throws
		// before this file is opened.
		channel = new RandomAccessFile(file, "r").getChannel();
	}

	/**
	 * @param record 0-based number of the sequence in the file
	 */
	public FastaSequential(File file, int record) throws IOException {
		FastaIndexReader index = readIndex(file);
		select(index, record);
		channel = new RandomAccessFile(file, "r").getChannel();
	}

	private static FastaIndexReader readIndex(File file) throws IOException {
		return new FastaIndexReader(new File(FastaIndexGenerator.generateIndexIfNeeded(file)));
	}

	private void select(FastaIndexReader index, int record) {
		offset = index.getOffset(record);
		length = index.getLength(record);
		lineBases = index.getLineBases(record);
		lineWidth = index.getLineWidth(record);
	}

	public int getLength() {
		return length;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Goes back to the first base.
	 */
	public void reset() {
		position = 0;
	}

	public void skipBases(int bases) {
		// Clamped to the range 0 to length, so skipping past either end stops there.
		position = Math.max(0, Math.min(length, position + bases));
	}

	/**
	 * @return the next bases, fewer than asked at the end of the sequence, empty after it
	 */
	public byte[] getNextBasesArray(int bases) throws IOException {
		// A position at or past the end gives an empty array without touching the file.
		byte[] result = new byte[Math.max(0, Math.min(bases, length - position))];
		if (result.length == 0) {
			return result;
		}
		// Byte of the next base: position 130, with 60 bases per line and width 61, gives offset +
		// 2 * 61 + 10.
		long filePosition = offset + (long) (position / lineBases) * lineWidth + position % lineBases;
		int filled = 0;
		while (filled < result.length) {
			buffer.clear();
			// A positional read leaves the channel's own position alone, and each pass refills the
			// buffer from its start.
			int read = channel.read(buffer, filePosition);
			if (read <= 0) {
				throw new EOFException("FASTA file shorter than its index");
			}
			filePosition += read;
			// Bytes beyond the bases still needed are read but not used.
			for (int i = 0; i < read && filled < result.length; i++) {
				byte base = buffer.get(i);
				if (base != '\n' && base != '\r') {
					// Only LF and CR are dropped; every other byte is taken as a base.
					result[filled++] = (byte) Character.toUpperCase(base);
				}
			}
		}
		position += result.length;
		return result;
	}

	/**
	 * @return the next bases, "" at the end of the sequence
	 */
	public String getNextBases(int bases) throws IOException {
		return new String(getNextBasesArray(bases), StandardCharsets.US_ASCII);
	}

	public void close() {
		try {
			channel.close();
		} catch (IOException e) {
			Utils.logException(e);
		}
	}
}
