/*
 * Holds a sample's coverage and its read bases and quality characters at one position.
 */
package genetics.apps.gnaty.mpileup;

import java.util.List;

public class MPileupSample {
	private int coverage;
	private List<Character> reads;
	private List<Character> quality;

}
