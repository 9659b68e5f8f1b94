/*
 * Holds one batch of aligned reads as parallel arrays, where index i of every array belongs to the
 * same read id, so the batch can travel through POP-Java's buffer. serialize writes the fields in
 * a fixed order and deserialize reads them back in that same order. Each array is read back as a
 * length followed by its contents. The two cigar arrays are written as an element count followed
 * by one byte array per entry. Changing the order or adding a field in one method without the
 * other corrupts every field read after it.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.popjava;

import popjava.buffer.POPBuffer;
import popjava.dataswaper.IPOPBase;

public class AlignerPOPRecord implements IPOPBase {
	
	/**
	 * Fields start as empty arrays rather than null, so a record built with the no-argument
	 * constructor can be serialized at once as an empty batch.
	 */
	private int[] id = new int[0];
	
	private byte[][] cigarFirst = new byte[0][];
	private int[] positionFirst = new int[0];
	
	private byte[][] cigarSecond = new byte[0][];
	private int[] positionSecond = new int[0];
	
	private int[] referenceIndex = new int[0];
	private int[] referenceIndexSecond = new int[0];
	
	private byte[] scoreFirst = new byte[0];
	private byte[] scoreSecond = new byte[0];
	
	public AlignerPOPRecord() {
	}
	
	/**
	 * The arrays are stored as given, so callers must pass them with equal lengths to keep the
	 * per-index pairing intact.
	 */
	public AlignerPOPRecord(
			final int[] id, 
			final byte[][] cigarFirst, 
			final int[] positionFirst, 
			final byte[][] cigarSecond, 
			final int[] positionSecond, 
			final int[] referenceIndex, 
			final int[] referenceIndexSecond, 
			final byte[] scoreFirst, 
			final byte[] scoreSecond) {
		this.id = id;
		this.cigarFirst = cigarFirst;
		this.positionFirst = positionFirst;
		this.cigarSecond = cigarSecond;
		this.positionSecond = positionSecond;
		this.referenceIndex = referenceIndex;
		this.referenceIndexSecond = referenceIndexSecond;
		this.scoreFirst = scoreFirst;
		this.scoreSecond = scoreSecond;
	}

	@Override
	public boolean serialize(POPBuffer buffer) {
		//Store the id's
		buffer.putIntArray(id);
		//Store the cigar and position and reference index
		buffer.putInt(cigarFirst.length);
		// The count is written first because deserialize uses it to size the outer array before
		// reading the inner ones.
		for(int i = 0; i < cigarFirst.length; i++) {
			buffer.putByteArray(cigarFirst[i]);
		}
		buffer.putIntArray(positionFirst);
		buffer.putInt(cigarSecond.length);
		for(int i = 0; i < cigarSecond.length; i++) {
			buffer.putByteArray(cigarSecond[i]);
		}
		buffer.putIntArray(positionSecond);
		buffer.putIntArray(referenceIndex);
		buffer.putIntArray(referenceIndexSecond);
		//Store scores
		buffer.putByteArray(scoreFirst);
		buffer.putByteArray(scoreSecond);
		return true;
	}

	@Override
	public boolean deserialize(POPBuffer buffer) {
		//read Id's
		int idLength = buffer.getInt();
		// The length is read separately and passed to getIntArray, which matches a length-prefixed
		// write by putIntArray.
		id = buffer.getIntArray(idLength);
		//Read cigar, reference and position
		cigarFirst = new byte[buffer.getInt()][];
		for(int i = 0; i < cigarFirst.length; i++) {
			cigarFirst[i] = buffer.getByteArray(buffer.getInt());
			// A zero-length cigar is restored as null, so an empty cigar and a missing one both
			// read back as null.
			if(cigarFirst[i].length == 0) {
				cigarFirst[i] = null;
			}
		}
		positionFirst = buffer.getIntArray(buffer.getInt());
		cigarSecond = new byte[buffer.getInt()][];
		for(int i = 0; i < cigarSecond.length; i++) {
			cigarSecond[i] = buffer.getByteArray(buffer.getInt());
			if(cigarSecond[i].length == 0) {
				cigarSecond[i] = null;
			}
		}
		positionSecond = buffer.getIntArray(buffer.getInt());		
		referenceIndex = buffer.getIntArray(buffer.getInt());
		referenceIndexSecond = buffer.getIntArray(buffer.getInt());
		//Read scores
		scoreFirst = buffer.getByteArray(buffer.getInt());
		scoreSecond = buffer.getByteArray(buffer.getInt());
		return true;
	}

	public int[] getId() {
		return id;
	}

	public byte[][] getCigarFirst() {
		return cigarFirst;
	}

	public int[] getPositionFirst() {
		return positionFirst;
	}

	public byte[][] getCigarSecond() {
		return cigarSecond;
	}

	public int[] getPositionSecond() {
		return positionSecond;
	}

	public int[] getReferenceIndex() {
		return referenceIndex;
	}

	public int[] getReferenceIndexSecond() {
		return referenceIndexSecond;
	}

	public byte[] getScoreFirst() {
		return scoreFirst;
	}

	public byte[] getScoreSecond() {
		return scoreSecond;
	}

}
