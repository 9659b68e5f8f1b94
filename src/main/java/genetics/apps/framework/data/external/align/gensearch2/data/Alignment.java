/*
 * Holds the result of aligning one record: up to two reads, each with a start position, a CIGAR
 * byte array, a reference index and a one-byte score. Validity is derived from the CIGAR arrays
 * alone; positions, references and scores play no part in it.
 */
package genetics.apps.framework.data.external.align.gensearch2.data;

public class Alignment {
	
	private final int id;
	private final int referenceIndex;
	private final int referenceIndexSecond;
	private final byte scoreFirst;
	private final byte scoreSecond;
	
	private final RawRead first;
	private byte[] cigarFirst;
	
	private final RawRead second;
	private byte[] cigarSecond;
	
	private final int firstPosition;
	private final int secondPosition;
	
	/**
	 * Parameter order differs from field order: both reference indexes come after the two reads,
	 * then the two scores. The arrays are stored as given, not copied.
	 */
	public Alignment(int id, RawRead first, int firstPosition, byte[] cigarFirst, RawRead second, int secondPosition, byte[] cigarSecond, int referenceIndex, int referenceIndexSecond, byte scoreFirst, byte scoreSecond) {
		this.id = id;
		
		this.first = first;
		this.second = second;
		
		this.firstPosition = firstPosition;
		this.secondPosition = secondPosition;
		
		this.cigarFirst = cigarFirst;
		this.cigarSecond = cigarSecond;
		
		this.referenceIndex = referenceIndex;
		
		this.scoreFirst = scoreFirst;
		this.scoreSecond = scoreSecond;
		
		this.referenceIndexSecond = referenceIndexSecond;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * True when at least one mate has a CIGAR, so a single-end or half-aligned pair still counts.
	 */
	public boolean isValid() {
		return cigarFirst != null || cigarSecond != null;
	}
	
	/**
	 * Needs both CIGARs. An alignment with only one non-null CIGAR is valid but not paired-end.
	 */
	public boolean isPairedEnd() {
		return cigarFirst != null && cigarSecond != null;
	}

	public RawRead getFirst() {
		return first;
	}

	public RawRead getSecond() {
		return second;
	}

	public int getFirstPosition() {
		return firstPosition;
	}

	public int getSecondPosition() {
		return secondPosition;
	}

	public byte[] getCigarFirst() {
		return cigarFirst;
	}

	public byte[] getCigarSecond() {
		return cigarSecond;
	}

	public int getReferenceIndex() {
		return referenceIndex;
	}

	public int getReferenceIndexSecond() {
		return referenceIndexSecond;
	}

	public byte getScoreFirst() {
		return scoreFirst;
	}

	public byte getScoreSecond() {
		return scoreSecond;
	}
}
