/*
 * Maps nucleotide characters to 4-bit base masks and back through two tables filled once in the
 * static block; fromString and fromArray apply the single-character conversions to each element,
 * and equals compares two characters by the overlap of their masks.
 */
package genetics.lib.tools;

/**
 * Encodes IUPAC nucleotide codes in one byte as a bitmask of the bases they stand for: A=1, C=2,
 * G=4 and T=8, so R (A or G) is 5 and N is 15. Two codes are equal when their masks share a base.
 * Characters that are no IUPAC code, such as '-', encode as 0.
 */
public class DNAEncoder {

	/**
	 * Each code sits at the index equal to its mask, for example M at 3 (A or C), so this one
	 * array also serves for decoding.
	 */
	private static final char[] CODES = {'-', 'A', 'C', 'M', 'G', 'R', 'S', 'V', 'T', 'W', 'Y', 'H', 'K', 'D', 'B', 'N'};
	private static final byte[] ENCODED = new byte[128];

	static {
		// The loop starts at 1, so '-' and every unlisted character keep the table's default 0.
		for (byte i = 1; i < CODES.length; i++) {
			ENCODED[CODES[i]] = i;
			ENCODED[Character.toLowerCase(CODES[i])] = i;
		}
	}

	public static byte fromAscii(char base) {
		return base < ENCODED.length ? ENCODED[base] : 0;
	}

	public static char fromEncoded(byte code) {
		return CODES[code & 0x0F];
	}

	public static byte[] fromString(String bases) {
		byte[] encoded = new byte[bases.length()];
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = fromAscii(bases.charAt(i));
		}
		return encoded;
	}

	public static String fromArray(byte[] encoded) {
		char[] bases = new char[encoded.length];
		for (int i = 0; i < bases.length; i++) {
			bases[i] = fromEncoded(encoded[i]);
		}
		return new String(bases);
	}

	/**
	 * True if both codes can stand for a common base, ignoring case
	 */
	public static boolean equals(char a, char b) {
		return (fromAscii(a) & fromAscii(b)) != 0;
	}
}
