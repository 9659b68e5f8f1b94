/*
 * Ranks PolyPhen2 predictions by declaration order, so max and getWorsePrediction both pick the
 * later, more damaging constant; it also converts predictions to two-bit codes and to the shared
 * ConsensusConsequence scale.
 */
package genetics.lib.resources.variants.data;

/**
 * Enumerated list of polyphen2 result
 */
public enum PolyPhen2 {
	Unchecked(""), Unknown("Unknown"), Benign("Benign"), Possibly_damaging("Possibly damaging"), Probably_damaging("Probably damaging");

	private final String name;

	PolyPhen2(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isKnown() {
		return this.ordinal() > Unknown.ordinal();
	}

	public static PolyPhen2 max(PolyPhen2 a, PolyPhen2 b) {
		if (a.ordinal() > b.ordinal()) {
			return a;
		}
		return b;
	}

	/**
	 * Codes run opposite to declaration order and fit in two bits (0 to 3); Unchecked falls
	 * through to 3, so fromCode(getCode()) turns it into Unknown.
	 */
	public int getCode() {
		switch (this) {
		case Unknown:
			return 3;
		case Benign:
			return 2;
		case Possibly_damaging:
			return 1;
		case Probably_damaging:
			return 0;
		}
		return 3;
	}

	public static PolyPhen2 getWorsePrediction(PolyPhen2 a, PolyPhen2 b) {
		if (a.ordinal() > b.ordinal()) {
			return a;
		}
		return b;
	}

	public ConsensusConsequence getConsensus() {
		switch (this) {
		case Unknown:
			return ConsensusConsequence.None;
		case Benign:
			return ConsensusConsequence.Basic;
		case Possibly_damaging:
		case Probably_damaging:
			return ConsensusConsequence.Important;
		}
		return ConsensusConsequence.Unchecked;
	}

	/**
	 * Any score, including the unset value -1, yields Unknown.
	 */
	public static PolyPhen2 fromScore(double score) {
		// Scores are not mapped to a prediction
		return Unknown;
	}

	public static PolyPhen2 fromCode(int id) {
		switch (id) {
		case 0:
			return Probably_damaging;
		case 1:
			return Possibly_damaging;
		case 2:
			return Benign;
		default:
			return Unknown;
		}
	}

	/**
	 * A higher PolyPhen2 score counts as worse; for example, 0.2 and 0.9 give 0.9.
	 */
	public static double getWorseScore(double a, double b) {
		return Math.max(a, b);
	}
}
