/*
 * Orders strings so that embedded numbers compare by value. compare walks both strings with
 * separate indexes and hands each pair of digit runs to compareNumbers. compareNumbers strips
 * leading zeros, then compares by length and then digit by digit. All other characters compare by
 * their char code.
 */
package genetics.lib.algos.natorder;

import java.util.Comparator;

/**
 * Compares strings in natural order: runs of digits compare by their numeric value, everything else
 * character by character, so "s2.bam" comes before "s10.bam".
 */
public class NaturalOrderComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int endA = digitsEnd(a, i);
				int endB = digitsEnd(b, j);
				int result = compareNumbers(a.substring(i, endA), b.substring(j, endB));
				if (result != 0) {
					return result;
				}
				// The two indexes can drift apart here, because equal values may be spelled with
				// different run lengths: "007" against "7" moves i by 3 and j by 1.
				i = endA;
				j = endB;
			} else {
				if (ca != cb) {
					return ca - cb;
				}
				i++;
				j++;
			}
		}
		// One string ran out first, so it is a prefix of the other in this walk, and the longer
		// one sorts after: "s1" comes before "s1a".
		if (i < a.length() || j < b.length()) {
			return i < a.length() ? 1 : -1;
		}
		// equal apart from leading zeros, e.g. "s02" and "s2"
		return a.compareTo(b);
	}

	private static int digitsEnd(String s, int start) {
		while (start < s.length() && Character.isDigit(s.charAt(start))) {
			start++;
		}
		return start;
	}

	/**
	 * Compare two digit runs by value, without parsing, so any length works
	 */
	private static int compareNumbers(String a, String b) {
		a = stripZeros(a);
		b = stripZeros(b);
		if (a.length() != b.length()) {
			// Once the zeros are stripped, more digits means a larger value: "100" against "99"
			// gives 3 - 2 = 1.
			return a.length() - b.length();
		}
		return a.compareTo(b);
	}

	private static String stripZeros(String digits) {
		int i = 0;
		// Stops before the last digit, so an all-zero run keeps a single "0" to compare.
		while (i < digits.length() - 1 && digits.charAt(i) == '0') {
			i++;
		}
		return digits.substring(i);
	}
}
