package genetics.lib.data.alignments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * A Implementation of AlignedRead which supports gaps (used for spliced alignments)
 *
 */
public class SplicedAlignedRead extends AlignedRead {

	/**
	 * A structure to hold information for one splice
	 */
	private static class Splice {
		/**
		 * Index in the raw sequence where the gap starts, and the gap width in aligned positions.
		 */
		final int position;
		final int length;
		public Splice(final int position, final int length) {
			this.position = position;
			this.length = length;
		}
	}

	/** a list of splices for this alignment */
	private final List<Splice> splices = new ArrayList<Splice>();
	/** the sum of all splice lengths */
	private int totalSpliceSize = 0;

	/**
	 * Adds a splice to this alignment
	 * @param position position on read where the splice occurs
	 * @param length length of the splice
	 */
	public void addSplice(final int position, final int length) {
		// Splices must be added in ascending position order; the copies in getAlignedSequenceArray
		// rely on it.
		final Splice splice = new Splice(position, length);
		splices.add(splice);
		totalSpliceSize += length;
	}

	@Override
	public byte[] getAlignedSequenceArray() {
		if(totalSpliceSize == 0) {
			return super.getAlignedSequenceArray();
		}
		// Gaps are filled with spaces. Example: 10 bases with a splice at 4 of length 3 give 13
		// bytes: raw 0..3, three spaces, raw 4..9.
		final byte[] temp = new byte[totalSpliceSize + sequence.length];
		Arrays.fill(temp, (byte)' ');
		int index = 0, inserted = 0;
		for(Splice splice : splices) {
			System.arraycopy(sequence, index, temp, index+inserted, splice.position-index);
			inserted += splice.length;
			index = splice.position;
		}
		System.arraycopy(sequence, index, temp, index+inserted, sequence.length-index);
		return temp;

	}

	@Override
	public byte getBase(int index) {
		if(totalSpliceSize == 0) {
			return sequence[index];
		}

		int spliced = 0;
		for(Splice splice : splices) {
			if(index < splice.position+spliced) {
				return sequence[index-spliced];
			}
			// Inside a gap the base is a space, matching getAlignedSequenceArray.
			if(index < splice.position+spliced+splice.length) {
				return ' ';
			}
			spliced += splice.length;
		}
		return sequence[index-spliced];
	}

	@Override
	public int getAlignedSequnceLength() {
		return sequence.length + totalSpliceSize;
	}

	/** maps an index of the aligned sequence to the index in the raw sequence */
	private int getRealIndex(int index) {
		if(totalSpliceSize == 0) {
			return index;
		}

		int spliced = 0;
		for(Splice splice : splices) {
			if(index < splice.position + spliced) {
				return index - spliced;
			}
			if(index < splice.position + spliced + splice.length) {
				// Gap positions map to the last base before the gap; with splice (4,3), aligned 5
				// maps to raw 3.
				return splice.position - 1;
			}
			spliced += splice.length;
		}
		return index - spliced;
	}

	/** maps an index of the raw sequence to the index in the aligned sequence */
	private int getPublicIndex(int index) {
		int spliced = 0;
		for(Splice splice : splices) {
			// Adds every splice at or before the raw index; raw 4 with splice (4,3) gives 7.
			if(splice.position <= index) {
				spliced += splice.length;
			}
		}
		return index + spliced;
	}
	@Override
	public int getQuality(int index) {
		index = getRealIndex(index);
		return super.getQuality(index);
	}

	@Override
	public int getInsertPos(int index) {
		return getPublicIndex(super.getInsertPos(index));
	}

	@Override
	public int getInsertionAtPosIndex(int index) {
		if(totalSpliceSize == 0) {
			return super.getInsertionAtPosIndex(index);
		}
		// MAX_VALUE means no splice bounded the index, so it lies after all of them.
		int realIndex = Integer.MAX_VALUE;
		int spliced = 0;
		for(Splice splice : splices) {
			if(index < splice.position + spliced) {
				realIndex = index - spliced;
				break;
			}
			if(index < splice.position + spliced + splice.length) {
				// Gap positions carry no insertion.
				realIndex = -1;
				break;
			}
			spliced += splice.length;
		}
		if(realIndex == Integer.MAX_VALUE) {
			realIndex = index - spliced;
		}
		if(realIndex < 0) {
			return -1;
		}
		return super.getInsertionAtPosIndex(realIndex);
	}

	@Override
	public void setQuality(int index, byte quality) {
		if(totalSpliceSize == 0) {
			super.setQuality(index, quality);
			return;
		}
		// Only unspliced reads support setting quality.
		throw new NotImplementedException();
	}

	public int getSpliceLength(final int index) {
		if(totalSpliceSize == 0) {
			return 0;
		}
		int spliced = 0;
		for(Splice splice : splices) {
			if(index < splice.position+spliced) {
				return 0;
			}
			// Any position inside a gap reports the full splice length.
			if(index < splice.position+spliced+splice.length) {
				return splice.length;
			}
			spliced += splice.length;
		}
		return 0;
	}
}
