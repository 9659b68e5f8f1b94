package genetics.lib.resources.variants.data;

/**
 * Enumerated list of clinical significance
 */
public enum ClinicalSignificance {
	/**
	 * Variant stores the ordinal, so reordering these constants changes how stored values decode.
	 * clinsig is the separate external code; OTHER uses 255.
	 */
	EMPTY("", -1, -1), UNKNOWN("", 0, 0), UNTESTED("Untested", 0, 1), BENIGN("Benign", 0, 2), PROBABLE_NON_PATHOGENIC("Probably not pathogenic", 1, 3), DRUGRESPONSE("Drugresponse", 2, 6), HISTOCOMPATIBILITY(
			"Histocompatibility", 2, 7), PROBABLE_PATHOGENIC("Probably pathogenic", 3, 4), PATHOGENIC("Pathogenic", 4, 5), OTHER("Other", 2, 255);

	public final String name;
	/*
	 * Danger level is used for color code and sorting results
	 * 
	 * 0 - Not very interesting, untested or benign 1 - probably not pathogenic
	 * 2 - Drugresponse, histocompatibility 3. Probably pathogenic, 4.
	 * pathogenic.
	 */
	public final int dangerLevel;
	public final int clinsig;

	ClinicalSignificance(String name, int dangerLevel, int clinsig) {
		this.name = name;
		this.dangerLevel = dangerLevel;
		this.clinsig = clinsig;
	}

	/**
	 * Returns the significance with the given clinsig value, or UNKNOWN if
	 * there is none
	 * 
	 * @param clinsig
	 *            the clinsig value
	 * @return the matching significance
	 */
	public static ClinicalSignificance getByClinSig(int clinsig) {
		// Linear scan; any code without a match, such as 8, maps to UNKNOWN.
		for (ClinicalSignificance type : values()) {
			if (type.clinsig == clinsig) {
				return type;
			}
		}
		return UNKNOWN;
	}

	public ConsensusConsequence getConsensus() {
		switch (this) {
		case BENIGN:
		case PROBABLE_NON_PATHOGENIC:
			return ConsensusConsequence.Basic;
		case PROBABLE_PATHOGENIC:
		case PATHOGENIC:
			return ConsensusConsequence.Pathogenic;
		case UNTESTED:
			return ConsensusConsequence.None;
		case DRUGRESPONSE:
		case HISTOCOMPATIBILITY:
		case OTHER:
			return ConsensusConsequence.Important;
		}
		// EMPTY and UNKNOWN end up here.
		return ConsensusConsequence.Unchecked;
	}

	/**
	 * id is an ordinal as stored by Variant. Only -1 is special; any other value outside 0..9
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static ClinicalSignificance getById(int id) {
		if (id == -1) {
			return EMPTY;
		}
		return values()[id];
	}

	/**
	 * Ranks by clinsig, not dangerLevel, so OTHER (255) beats PATHOGENIC (5). On a tie, b is
	 * returned.
	 */
	public static ClinicalSignificance getWorst(ClinicalSignificance a, ClinicalSignificance b) {
		if (a.clinsig > b.clinsig) {
			return a;
		}
		return b;
	}

	/**
	 * An empty array gives EMPTY. Because of <=, ties resolve to the later element.
	 */
	public static ClinicalSignificance getWorst(ClinicalSignificance[] temp) {
		ClinicalSignificance worstType = EMPTY;
		for (ClinicalSignificance a : temp) {
			if (worstType.clinsig <= a.clinsig) {
				worstType = a;
			}
		}
		return worstType;
	}
}
