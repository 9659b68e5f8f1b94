/*
 * Bundles a reference byte array, an array of Quality values and a start position; the fields are
 * final and the getters return the stored arrays themselves, not copies.
 */
package genetics.apps.gnaty.common;

import genetics.lib.data.alignments.Quality;

/**
 * container for qualities.
 */
public class QualityContainer {
	final byte[] referenceArray;
	final Quality[] qualities;

	final int start;

	public QualityContainer(byte[] referenceArray, Quality[] qualities,
			int start) {
		this.referenceArray = referenceArray;
		this.qualities = qualities;
		this.start = start;
	}

	public byte[] getReference() {
		return referenceArray;
	}

	public Quality[] getQualities() {
		return qualities;
	}

	public int getStart() {
		return start;
	}
}
