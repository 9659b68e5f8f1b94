/*
 * Holds one pileup column: a position, its reference base and one entry per sample.
 */
package genetics.apps.gnaty.mpileup;

public class MPileupPosition {
	private long position;
	private char reference;
	private MPileupSample[] samples;
	
	public MPileupPosition(int sampleSize){
		// The array is sized by the caller, and its entries start as null.
		samples = new MPileupSample[sampleSize];
	}
	
}
