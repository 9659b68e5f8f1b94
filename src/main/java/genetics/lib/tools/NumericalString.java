/*
 * Wraps a string so that sorting orders it with Utils.compareNumericalStrings, while toString
 * returns the unchanged text for display.
 */
package genetics.lib.tools;

/**
 * Table cell text that sorts numbers by value and before any other text (see
 * Utils.compareNumericalStrings), e.g. chromosome names.
 */
public class NumericalString implements Comparable<NumericalString> {

	private final String value;

	public NumericalString(String value) {
		this.value = value;
	}

	@Override
	public int compareTo(NumericalString other) {
		return Utils.compareNumericalStrings(value, other.value);
	}

	@Override
	public String toString() {
		return value;
	}
}
