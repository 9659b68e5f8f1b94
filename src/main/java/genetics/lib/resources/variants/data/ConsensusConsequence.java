package genetics.lib.resources.variants.data;

/**
 * The interface capable of representing all the various predictors's output are
 * too different to be compared by themselves. They are all kept seperately and
 * their color output is just generated from a basic representation in terms of
 * the following:
 * 
 */
public enum ConsensusConsequence {
	/**
	 * max compares ordinals, not importance. The two coincide only while the constants stay in
	 * this order.
	 */
	Unchecked(0), None(1), Basic(2), Important(3), Pathogenic(4);

	private final int importance;

	ConsensusConsequence(int importance) {
		this.importance = importance;
	}

	public static ConsensusConsequence max(ConsensusConsequence a, ConsensusConsequence b) {
		if (a.ordinal() > b.ordinal()) {
			return a;
		}
		return b;
	}

	/**
	 * All three predictions must be non-null. A tested variant is at least None; the result is the
	 * highest of the four inputs.
	 */
	public static ConsensusConsequence createConsensus(boolean tested, SIFT sift, PolyPhen2 polyphen2, ClinicalSignificance clinical) {
		ConsensusConsequence cons = tested ? None : Unchecked;
		cons = ConsensusConsequence.max(cons, clinical.getConsensus());
		cons = ConsensusConsequence.max(cons, sift.getConsensus());
		cons = ConsensusConsequence.max(cons, polyphen2.getConsensus());
		return cons;
	}

	public int getImportance() {
		return importance;
	}
}
