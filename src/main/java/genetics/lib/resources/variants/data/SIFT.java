/*
 * Ranks SIFT predictions by declaration order for max and getWorsePrediction, maps them to two-bit
 * codes and to ConsensusConsequence, and derives a prediction from a raw score.
 */
package genetics.lib.resources.variants.data;

/**
 * Enumerated list of Sift result
 */
public enum SIFT {
	Unchecked(""), Unknown("Unknown"), Tolerated("Tolerated"), Deleterious("Deleterious");

	private final String name;

	SIFT(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isKnown() {
		return this.ordinal() > Unknown.ordinal();
	}

	public static SIFT max(SIFT a, SIFT b) {
		if (a.ordinal() > b.ordinal()) {
			return a;
		}
		return b;
	}

	/**
	 * Unknown maps to 2 and Unchecked to 3; fromCode turns both back into Unknown.
	 */
	public int getCode() {
		switch (this) {
		case Unknown:
			return 2;
		case Tolerated:
			return 0;
		case Deleterious:
			return 1;
		}
		return 3;
	}

	public ConsensusConsequence getConsensus() {
		switch (this) {
		case Unknown:
			return ConsensusConsequence.None;
		case Tolerated:
			return ConsensusConsequence.Basic;
		case Deleterious:
			return ConsensusConsequence.Important;
		}
		return ConsensusConsequence.Unchecked;
	}

	public static SIFT getWorsePrediction(SIFT a, SIFT b) {
		if (a.ordinal() > b.ordinal()) {
			return a;
		}
		return b;
	}

	/**
	 * Scores from 0 to 0.05 are Deleterious, scores above that up to 1.0 are Tolerated, and
	 * anything outside 0 to 1, such as -1, is Unknown; for example, 0.03 gives Deleterious.
	 */
	public static SIFT fromScore(double score) {
		if (score <= 0.05 && score >= 0.0) {
			return Deleterious;
		} else if (score >= 0.00 && score <= 1.0) {
			return Tolerated;
		} else {
			return Unknown;
		}
	}

	public static SIFT fromCode(int code) {
		if (code == 0) {
			return Tolerated;
		} else if (code == 1) {
			return Deleterious;
		} else {
			return Unknown;
		}
	}

	/**
	 * Unlike PolyPhen2, the lower SIFT score is the worse one.
	 */
	public static double getWorseScore(double a, double b) {
		return Math.min(a, b);
	}
}
