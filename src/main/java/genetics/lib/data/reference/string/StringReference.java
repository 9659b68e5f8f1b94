/*
 * Serves a reference sequence held wholly in a String whose first character sits at genome
 * position offset, so every position argument is shifted by offset before substring. loadRegion
 * keeps one substring until unloadRegion clears it, and getRegionSequence returns null before any
 * load.
 */
package genetics.lib.data.reference.string;

import genetics.lib.data.reference.Reference;

public class StringReference implements Reference {

	private final String reference;
	private final int offset;
	private String currentRegion;
	
	public StringReference(String reference, int offset) {
		this.reference = reference;
		this.offset = offset;
	}
	
	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getName() {
		return "RAM Reference";
	}

	@Override
	public void close() {
		// Nothing to close
	}

	@Override
	public void loadRegion(int start, int stop) {
		// stop is exclusive: offset 1000 and loadRegion(1005, 1010) keep characters 5 to 9;
		// positions outside the string throw StringIndexOutOfBoundsException.
		currentRegion = reference.substring(start - offset, stop - offset);
	}

	@Override
	public void unloadRegion() {
		currentRegion = null;
	}

	@Override
	public String getRegionSequence() {
		return currentRegion;
	}

	@Override
	public String getSequence(int start, int stop) {
		return reference.substring(start - offset, stop - offset);
	}

	@Override
	public String getRandomSequence(int start, int stop) {
		return reference.substring(start - offset, stop - offset);
	}

	@Override
	public int getLength() {
		// Counts characters, not the last position; the end position is getStart() plus this
		// value.
		return reference.length();
	}

	@Override
	public void setMargin(int margin) {
		// Unused
	}

	@Override
	public void setForwardCacheOnly(boolean forward) {
		// Unused
	}

	@Override
	public int getStart() {
		return offset;
	}

}
