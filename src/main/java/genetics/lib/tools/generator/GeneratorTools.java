/*
 * Static random helpers for synthetic reads, all sharing one Random instance.
 */
package genetics.lib.tools.generator;

import java.util.Random;

public class GeneratorTools {
	private final static Random RANDOM = new Random();
	/**
	 * Bases are drawn uniformly from these four letters.
	 */
	private final static byte[] LOOKUP ={ 'A', 'C', 'T', 'G' }; 
	
	public static byte getRandomBase() {
		return LOOKUP[RANDOM.nextInt(4)];
	}

	public static byte getRandomQuality() {
		// Yields byte values from 43 to 62 inclusive, since nextInt(20) returns 0 to 19.
		return (byte) (43 + RANDOM.nextInt(20)); 	}
	
	public static byte[] getRandomQuality( int length ) {
		byte[] quality = new byte[length];
		for ( int i = 0; i < quality.length; i++ ) {
			quality[i] = getRandomQuality();
		}		
		return quality;
	}

	public static byte[] getRandomDNA( int length ) {
		byte[] dna = new byte[length];
		for ( int i = 0; i < length; i++ ) {
			dna[i] = getRandomBase();
		} 		
		return dna;
	}

}
