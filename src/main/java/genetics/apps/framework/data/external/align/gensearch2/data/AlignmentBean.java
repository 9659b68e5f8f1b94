/*
 * Mutable holder for one candidate alignment, filled through setters: reference index, score,
 * CIGAR text, position, a one-byte alignment score, a neighbour count and an indel count.
 */
package genetics.apps.framework.data.external.align.gensearch2.data;

public class AlignmentBean {
	
	private int index;
	private int score;
	private String cigar;
	private int pos;
	/**
	 * Kept as a byte, separate from the int score field.
	 */
	private byte alignmentScore;
	private int neighbours;
	private int indels;
	
	public int getScore() {
		return score;
	}
	
	public void setScore(int score) {
		this.score = score;
	}
	
	public String getCigar() {
		return cigar;
	}
	
	public void setCigar(String cigar) {
		this.cigar = cigar;
	}
	
	/**
	 * Returns the value stored by setPos; the getter and setter names differ.
	 */
	public int getPosition() {
		return pos;
	}
	
	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public byte getAlignmentScore() {
		return alignmentScore; 
	}
	
	public void setAlignmentScore(byte alignmentScore) {
		this.alignmentScore = alignmentScore;
	}

	public int getNeighbours() {
		return neighbours;
	}

	/**
	 * The argument is stored as neighbours and read back by getNeighbours.
	 */
	public void setNeighbours(int bestNeighbours) {
		this.neighbours = bestNeighbours;
	}

	public int getIndels() {
		return indels;
	}

	public void setIndels(int indels) {
		this.indels = indels;
	}
	
}
