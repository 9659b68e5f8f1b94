/*
 * Serves the bases of a compressed single-sequence reference to ReferenceBase. setup gets a local
 * file through the Cache, opens it and scans the tail for the real length. ReferenceBase then
 * calls setDataLocation to decompress a range into data, and readLine to take that range once.
 * Each byte holds three bases, so base position p lives in byte p / 3.
 */
package genetics.lib.data.reference.binary;

import genetics.lib.data.reference.ReferenceBase;
import genetics.lib.tools.Cache;
import genetics.lib.tools.DNACompressor;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a reference stored as .bfa, as written by FastaCompressor: DNACompressor bytes of three
 * bases each, with no header and no line breaks, padded with '-' at the end. URLs and .gz/.zip
 * files are first fetched or unpacked through the Cache. For ReferenceBase the whole file is one
 * line of bases, so a file position is a base position.
 */
public class ReferenceBinary extends ReferenceBase {
	private static final int BLOCK = 15000;

	private RandomAccessFile file;
	private String data;
	private int length = 0;

	/**
	 * Errors are logged, and the reference is then not ready.
	 */
	public ReferenceBinary(String source, int offset) {
		super(offset);
		// Lines never end and no newline bytes sit between bases.
		fastaLineLength = Integer.MAX_VALUE;
		newLineLength = 0;
		try {
			setup(source, null, null);
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	/**
	 * A .bfa file holds one sequence, so name and gene are not used.
	 */
	@Override
	public void setup(String filePath, String name, String gene) throws IOException {
		File local = Cache.getLocalFile(filePath, true, false, "");
		file = new RandomAccessFile(local, "r");
		length = findLength();
		valid = true;
	}

	/**
	 * Number of bases before the '-' padding at the end of the file.
	 */
	private int findLength() throws IOException {
		// Walks backwards in blocks of BLOCK bytes until a block holds a base other than padding.
		// A file that is empty, or all padding, gives 0.
		for (long end = file.length(); end > 0; end -= BLOCK) {
			byte[] block = new byte[(int) Math.min(BLOCK, end)];
			file.seek(end - block.length);
			file.readFully(block);
			String bases = DNACompressor.decompress(block);
			for (int i = bases.length() - 1; i >= 0; i--) {
				if (bases.charAt(i) != '-') {
					// Bases before the block times 3, plus the index in the block, plus 1. With
					// 20000 bytes the last block starts at byte 5000, so i = 7 gives 5000 * 3 + 8
					// = 15008.
					return (int) ((end - block.length) * 3 + i + 1);
				}
			}
		}
		return 0;
	}

	/**
	 * Decompresses the bases from position on, at most length of them and no further than the
	 * end of the file.
	 */
	@Override
	protected void setDataLocation(long position, int length) throws IOException {
		long first = position / 3;
		// last is the final base index to return, clipped to three bases per file byte. Position
		// 10 with length 5 in a 100-byte file gives last = 14.
		long last = Math.min(file.length() * 3, position + length) - 1;
		// A zero length, or a start at or past the end, leaves an empty line.
		if (last < position) {
			data = "";
			return;
		}
		// Bytes first through last / 3 cover the range: positions 10 to 14 read bytes 3 and 4.
		byte[] bytes = new byte[(int) (last / 3 - first + 1)];
		file.seek(first);
		file.readFully(bytes);
		// Offsets are relative to the first decoded base, first * 3 = 9, so 10 to 14 becomes 1 to
		// 5.
		data = new String(DNACompressor.decompressSubSequence(bytes, (int) (position - first * 3), (int) (last - first * 3)));
	}

	/**
	 * All bases of the current location at once, then null.
	 */
	@Override
	protected String readLine() {
		String line = data;
		data = null;
		return line;
	}

	@Override
	protected void closeData() {
		data = null;
	}

	@Override
	protected long fileSize() {
		try {
			// The size is given in bases, three per byte, the same unit setDataLocation takes.
			return file == null ? 0 : file.length() * 3;
		} catch (IOException e) {
			Utils.logException(e);
			return 0;
		}
	}

	@Override
	protected int lineEnd() {
		return 0;
	}

	@Override
	public String getName() {
		return "Binary Reference";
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
