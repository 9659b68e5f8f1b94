/*
 * Builds a small ABIF chromatogram file for tests from a string of bases. write draws one
 * bell-shaped peak per base into the trace of that base's letter. It then writes a 128-byte
 * header, a data block holding the four traces, the base calls and the peak positions, and finally
 * a directory of 28-byte entries, each written by entry. Every offset is counted from the start of
 * the file, so each one is 128 plus the bytes already in the data block.
 */
package genetics.tests.jobs.analysis.variants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes a small ABIF chromatogram (.ab1) of a base sequence, laid out the way ABIChromatogram
 * reads it: the directory pointer at byte 26, twelve DATA entries of which 9 to 12 hold the A, C,
 * G and T traces (FWO_ "ACGT"), and PBAS and PLOC read from their second entries. Each base gets
 * one peak, 12 samples wide, in its own trace.
 */
public final class AbiTrace {
	/**
	 * Samples given to each base. This also sets the peak positions and the total trace length.
	 */
	private static final int SPACING = 12;

	public static void write(File file, String bases) throws IOException {
		int samples = bases.length() * SPACING;
		short[][] traces = new short[4][samples];
		byte[] calls = bases.getBytes("US-ASCII");
		short[] positions = new short[bases.length()];
		for (int i = 0; i < bases.length(); i++) {
			// The peak centre of base i is at i * 12 + 6, so base 3 peaks at sample 42.
			positions[i] = (short) (i * SPACING + SPACING / 2);
			// A letter outside upper-case ACGT gives index -1 and throws
			// ArrayIndexOutOfBoundsException, so the input must hold only those four letters.
			short[] trace = traces["ACGT".indexOf(bases.charAt(i))];
			// This is 1000 * exp(-(x - 6)^2 / 8). It reaches 1000 at x = 6 and falls to about 11
			// at x = 0, inside the base's own 12-sample window.
			for (int x = 0; x < SPACING; x++)
				trace[i * SPACING + x] = (short) (1000 * Math.exp(-Math.pow(x - SPACING / 2, 2) / 8));
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		int[] traceOffsets = new int[4];
		for (int c = 0; c < 4; c++) {
			// The traces are written in ACGT order, so trace c starts at 128 + c * samples * 2.
			traceOffsets[c] = 128 + out.size();
			for (short value : traces[c])
				out.writeShort(value);
		}
		int basesOffset = 128 + out.size();
		out.write(calls);
		int positionsOffset = 128 + out.size();
		for (short position : positions)
			out.writeShort(position);

		ByteArrayOutputStream directory = new ByteArrayOutputStream();
		DataOutputStream dir = new DataOutputStream(directory);
		for (int i = 1; i <= 12; i++) {
			boolean trace = i > 8;
			// Entries 1 to 8 are empty placeholders. Entries 9 to 12 each cover samples * 2 bytes
			// of one trace, in ACGT order.
			entry(dir, "DATA", i, 4, 2, trace ? samples : 0, trace ? samples * 2 : 0, trace ? traceOffsets[i - 9] : 0);
		}
		// A value of four bytes or fewer goes in the entry's offset field itself, as ABIF stores
		// such data in-line.
		entry(dir, "FWO_", 1, 2, 1, 4, 4, 0x41434754);
		for (int i = 1; i <= 2; i++) {
			// Both numbered entries point at the same bytes.
			entry(dir, "PBAS", i, 2, 1, calls.length, calls.length, basesOffset);
			entry(dir, "PLOC", i, 4, 2, positions.length, positions.length * 2, positionsOffset);
		}
		// This must equal the entries written above: 12 DATA, 1 FWO_, 2 PBAS and 2 PLOC.
		int entries = 12 + 1 + 4;

		ByteArrayOutputStream file0 = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(file0);
		head.writeBytes("ABIF");
		head.writeShort(101);
		// This entry's offset field lands at byte 26 (4 + 2 header bytes, then 4 + 4 + 2 + 2 + 4 +
		// 4). It points just past the data block, where the directory is appended.
		entry(head, "tdir", 1, 1023, 28, entries, entries * 28, 128 + data.size());
		// The header is 34 bytes, so 94 zero bytes are added and the data starts at byte 128, as
		// every offset assumes.
		head.write(new byte[128 - head.size()]);
		head.write(data.toByteArray());
		head.write(directory.toByteArray());
		Files.write(file.toPath(), file0.toByteArray());
	}

	/**
	 * Each entry is 28 bytes: name, number, type, size, count, byte length, offset and a zero.
	 * name must be exactly four ASCII characters, or every later offset shifts.
	 */
	private static void entry(DataOutputStream out, String name, int number, int type, int size, int elements, int bytes, int offset) throws IOException {
		out.writeBytes(name);
		out.writeInt(number);
		out.writeShort(type);
		out.writeShort(size);
		out.writeInt(elements);
		out.writeInt(bytes);
		out.writeInt(offset);
		out.writeInt(0);
	}
}
