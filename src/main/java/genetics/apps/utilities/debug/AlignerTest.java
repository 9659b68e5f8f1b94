/*
 * Checks that packing a position and a reference id into one int gives the id back: for each id
 * from 0 to 127 it packs a fixed position and prints any id that comes back different.
 */
package genetics.apps.utilities.debug;

public class AlignerTest {

	public AlignerTest() {
		
	}
	
	public static void main(String[] args) {
		int refPos = 25;
		int refPosMask = (int)Math.pow(2, refPos) - 1; //mask to extract position
		for (int i = 0; i < 128; i++){
			int value = 5132451;
			int combined = combinePositionAndRefId(value, i, refPos);
			if (i != getRefIdFromCombined(combined, refPos)) {
				System.out.println("RefId wrong " + getRefIdFromCombined(combined, refPos) + " " + i);
			}
		}
	}
	
	public static int combinePositionAndRefId(int position, int refId, int refPos) {
		int tempPos = (position / 12);  //divide position by 12 so that it fits into the bits below refPos
		tempPos = tempPos | (refId << refPos);
		return tempPos;
	}
	
	public static int getRefIdFromCombined(int combined, int refPos) {
		// The unsigned shift matters here: with refPos 25, id 127 fills bits 25 to 31, sign bit
		// included, and >>> still returns 127.
		int temp = combined >>> refPos;
		return temp & 255; 
	}

	public static int getPosFromCombined(int combined, int refPosMask) {
		// Positions come back only to a multiple of 12: 5132451 is stored as 427704 and read back
		// as 5132448.
		return (combined & refPosMask) * 12;
	}
}
