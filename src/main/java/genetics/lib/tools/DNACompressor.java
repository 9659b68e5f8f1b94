/*
 * Converts between ASCII DNA and two packed forms. For the long form, a static block builds INDEX
 * for encoding and TRIPLETS for decoding. The compress methods turn each group of three bases into
 * a base-6 number, and the decompress methods read the three characters for a code back from
 * TRIPLETS. The fast form maps each base through DNAEncoder and stores the codes in nibbles.
 */
package genetics.lib.tools;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Packs DNA into bytes. The long format stores three bases per byte from the six symbols A, C, G,
 * T, N and '-' (6*6*6 = 216 codes), case-insensitively; other characters are stored as N and a
 * sequence whose length is no multiple of 3 is padded with '-'. The fast format stores two
 * DNAEncoder codes per byte, one per 4-bit nibble, the first base in the high nibble.
 */
public class DNACompressor {

	private static final byte[] SYMBOLS = {'A', 'C', 'G', 'T', 'N', '-'};
	private static final int UNKNOWN = 4;
	private static final int PADDING = 5;
	/**
	 * Symbol index of every ASCII character
	 */
	private static final byte[] INDEX = new byte[256];
	/**
	 * The three ASCII bases of every code, 3 entries per code
	 */
	private static final byte[] TRIPLETS = new byte[216 * 3];

	static {
		// Every byte starts as N, so unlisted characters encode as N.
		Arrays.fill(INDEX, (byte) UNKNOWN);
		for (byte i = 0; i < SYMBOLS.length; i++) {
			// Both cases map to the same index, so decoding always gives uppercase.
			INDEX[SYMBOLS[i]] = i;
			INDEX[Character.toLowerCase(SYMBOLS[i])] = i;
		}
		for (int code = 0; code < 216; code++) {
			// Reverses pack. For example, code 8 gives 8/36 = 0 (A), 8/6%6 = 1 (C) and 8%6 = 2
			// (G).
			TRIPLETS[code * 3] = SYMBOLS[code / 36];
			TRIPLETS[code * 3 + 1] = SYMBOLS[(code / 6) % 6];
			TRIPLETS[code * 3 + 2] = SYMBOLS[code % 6];
		}
	}

	private static int index(int ascii) {
		// Masking keeps a negative byte, or a char above 255, inside the table.
		return INDEX[ascii & 0xFF];
	}

	private static byte pack(int first, int second, int third) {
		// The largest value is 5*36 + 5*6 + 5 = 215, which is outside the byte range, so codes
		// from 128 up are stored as negatives and readers mask with 0xFF.
		return (byte) (first * 36 + second * 6 + third);
	}

	/**
	 * Compress up to three bases into one byte, padding with '-'
	 */
	public static byte compress(String bases) {
		int length = bases.length();
		return pack(length > 0 ? index(bases.charAt(0)) : PADDING, length > 1 ? index(bases.charAt(1)) : PADDING,
				length > 2 ? index(bases.charAt(2)) : PADDING);
	}

	/**
	 * Compress a sequence of ASCII bases into ceil(length / 3) bytes
	 */
	public static byte[] compress(byte[] bases) {
		// (length + 2) / 3 rounds up: 5 bases give 2 bytes, the second holding two bases and one
		// '-'.
		byte[] compressed = new byte[(bases.length + 2) / 3];
		for (int i = 0; i < compressed.length; i++) {
			int pos = i * 3;
			compressed[i] = pack(index(bases[pos]), pos + 1 < bases.length ? index(bases[pos + 1]) : PADDING,
					pos + 2 < bases.length ? index(bases[pos + 2]) : PADDING);
		}
		return compressed;
	}

	/**
	 * Compress a sequence into ceil(length / 3) bytes
	 */
	public static byte[] compressLong(String bases) {
		byte[] compressed = new byte[(bases.length() + 2) / 3];
		for (int i = 0; i < compressed.length; i++) {
			// Each group of up to three characters goes through compress(String), which pads a
			// short last group.
			compressed[i] = compress(bases.substring(i * 3, Math.min(i * 3 + 3, bases.length())));
		}
		return compressed;
	}

	/**
	 * The three bases of one byte
	 */
	public static char[] decompress(byte compressed) {
		int pos = (compressed & 0xFF) * 3;
		return new char[] {(char) TRIPLETS[pos], (char) TRIPLETS[pos + 1], (char) TRIPLETS[pos + 2]};
	}

	/**
	 * The base at index of the compressed sequence
	 */
	public static char decompress(byte[] compressed, int index) {
		// For example, index 4 reads byte 1 and takes the second base of its triplet.
		return (char) TRIPLETS[(compressed[index / 3] & 0xFF) * 3 + index % 3];
	}

	/**
	 * All bases, including the padding, as ASCII bytes
	 */
	public static byte[] decompressToCharArray(byte[] compressed) {
		// The output length is always a multiple of 3, so it includes the padding.
		byte[] bases = new byte[compressed.length * 3];
		for (int i = 0; i < compressed.length; i++) {
			System.arraycopy(TRIPLETS, (compressed[i] & 0xFF) * 3, bases, i * 3, 3);
		}
		return bases;
	}

	/**
	 * The bases without the padding of the last byte, as ASCII bytes
	 */
	public static byte[] decompressTrimmedArray(byte[] compressed) {
		byte[] bases = decompressToCharArray(compressed);
		int length = bases.length;
		// At most two '-' are removed, the most padding one byte can hold. For example, 'ACGTA'
		// decompresses to 'ACGTA-' and trims back to 'ACGTA'.
		while (length > 0 && length > bases.length - 2 && bases[length - 1] == '-') {
			length--;
		}
		// No copy is made when nothing was trimmed.
		return length == bases.length ? bases : Arrays.copyOf(bases, length);
	}

	/**
	 * All bases, including the padding
	 */
	public static String decompress(byte[] compressed) {
		return new String(decompressToCharArray(compressed), StandardCharsets.US_ASCII);
	}

	/**
	 * The bases without the padding of the last byte
	 */
	public static String decompressTrimmed(byte[] compressed) {
		return new String(decompressTrimmedArray(compressed), StandardCharsets.US_ASCII);
	}

	/**
	 * The bases from index from to index to, both inclusive
	 */
	public static char[] decompressSubSequence(byte[] compressed, int from, int to) {
		// Both bounds are inclusive, so from 2 to 4 returns three bases.
		char[] bases = new char[to - from + 1];
		for (int i = from; i <= to; i++) {
			bases[i - from] = decompress(compressed, i);
		}
		return bases;
	}

	/**
	 * The DNAEncoder code of every ASCII base, the values the fast format stores
	 */
	public static byte[] convertToPureBase(byte[] bases) {
		byte[] codes = new byte[bases.length];
		for (int i = 0; i < bases.length; i++) {
			codes[i] = DNAEncoder.fromAscii((char) (bases[i] & 0xFF));
		}
		return codes;
	}

	/**
	 * Compress ASCII bases into two DNAEncoder codes per byte
	 */
	public static byte[] compressFast(byte[] bases) {
		byte[] codes = convertToPureBase(bases);
		byte[] compressed = new byte[(codes.length + 1) / 2];
		for (int i = 0; i < codes.length; i++) {
			// Even indexes go to the high nibble and odd ones to the low nibble, assuming each
			// code fits in 4 bits. For example, codes 3 and 1 give 0x31, and an odd length leaves
			// the last low nibble at 0.
			compressed[i >> 1] |= (i & 1) == 0 ? codes[i] << 4 : codes[i];
		}
		return compressed;
	}

	/**
	 * The DNAEncoder code at index of the fast format
	 */
	public static byte decompressFast(byte[] compressed, int index) {
		// The byte is sign-extended here, so both branches mask with 0x0F.
		int value = compressed[index >> 1];
		return (byte) ((index & 1) == 0 ? (value >> 4) & 0x0F : value & 0x0F);
	}
}
