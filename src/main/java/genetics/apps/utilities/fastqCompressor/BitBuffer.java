package genetics.apps.utilities.fastqCompressor;

import genetics.lib.tools.Utils;

import java.util.BitSet;

/**
 * This class buffers bits
 *
 */
public class BitBuffer {

	private BitSet bits = new BitSet();
	/**
	 * Next bit position to write. Each field is stored most significant bit first.
	 */
	int index = 0;
	
	/**
	 * @param value integer to be evaluated
	 * @param index int to be evaluated
	 * @return boolean indicating if given bit from given integer is set
	 */
	private boolean getBit(int value, int index){
		return (value & (1 << index)) != 0;
	}
	
	/**
	 * Adds one bit to buffer
	 * @param value last bit of int is added to buffer
	 */
	public void addBit(int value){
		this.bits.set(index++, getBit(value, 0));
	}
	
	/**
	 * Adds two bits to buffer
	 * @param value last two bits of int are added to buffer
	 */
	public void addTwoBits(int value){
		this.bits.set(index++, getBit(value, 1));
		this.bits.set(index++, getBit(value, 0));
	}
	
	/**
	 * Adds three bits to buffer
	 * @param value last three bits of int are added to buffer
	 */
	public void addThreeBits(int value){
		this.bits.set(index++, getBit(value, 2));
		this.bits.set(index++, getBit(value, 1));
		this.bits.set(index++, getBit(value, 0));
	}
	
	/**
	 * Adds a diff of [-4..-1,1..4] using 1 sign bit and two bits value (abs(value)-1)
	 * @param value value
	 */
	public void addDiff(int value){
		// Sign bit, then abs-1 in two bits; e.g. -3 gives 1,1,0. Only [-4..-1,1..4] round-trip,
		// because 0 encodes like ±4.
		this.bits.set(index++, value < 0);
		value = Math.abs(value) - 1;
		this.bits.set(index++, getBit(value, 1));
		this.bits.set(index++, getBit(value, 0));
	}
	
	/**
	 * Adds value using last 6 bits.
	 * @param value value
	 */
	public void addSixBits(int value){
		this.bits.set(index++, getBit(value, 5));
		this.bits.set(index++, getBit(value, 4));
		this.bits.set(index++, getBit(value, 3));
		this.bits.set(index++, getBit(value, 2));
		this.bits.set(index++, getBit(value, 1));
		this.bits.set(index++, getBit(value, 0));
	}
	
	/**
	 * @return buffer as byte[]
	 */
	public byte[] getBytes(){
		try{
			// BitSet.toByteArray drops trailing zero bits, so the array can be shorter than
			// index/8 rounded up.
			return this.bits.toByteArray();
		} catch (Exception e) {
			Utils.warning("Could not use BitBuffer toByteArray, use Java ");
			// On failure, a warning is logged and an empty array is returned.
			return new byte[0];
		}
	}
}
