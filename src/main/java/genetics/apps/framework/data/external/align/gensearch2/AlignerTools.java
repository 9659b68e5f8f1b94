package genetics.apps.framework.data.external.align.gensearch2;

import genetics.lib.tools.Config;
import genetics.lib.tools.Pair;

/**
 * Tools to help clean up the alignment of reads.
 */
public class AlignerTools {

	/**
	 * Gap lengths tried stay below this value.
	 */
	private static final int MAX_SPLICE_DISTANCE = 60000;
	/**
	 * Largest fraction of mismatching bases allowed in a spliced segment. N's in the read are not counted as
	 * mismatches.
	 * */
	private static final double MAX_SPLICE_WRONG = 0.08;

	/**
	 * Shift indels that sit next to a mismatch so that the mismatch can become a match.
	 * @param cigar Current cigar.
	 * @param read Read bases.
	 * @param ref Reference bases.
	 * @param refStart Reference starting position.
	 * @return A better representation of the alignment.
	 */
	public static String improveIndel(String cigar, byte[] read, byte[] ref, int refStart) {
		char[] cigarArray = cigar.toCharArray();
		int i;
		// The cigar must contain a letter other than S, or this loop runs past the end of the
		// array.
		for (i = 0; cigarArray[i] == 'S'; i++) {
			// Loop through all S's at the beginning.
		}

		int readPosOffset = 0;  // How far off the read is compared to reference.
		// The cigar has one letter per base. readPosOffset turns a cigar index into a read index:
		// each D or N lowers it by one. refStart is the reference position of the current cell and
		// does not move across leading S's.
		for (i = i; i < cigarArray.length; i++) {
			boolean movedLeft = false;
			if (cigarArray[i] == 'I') { // Insertions.
				if (i > 0 && cigarArray[i - 1] == 'X') {
					int indelLength = getIndelLength(cigarArray, i, 1) - 1;
					byte refLeft = ref[refStart - 1];
					byte readRight = read[i + readPosOffset + indelLength];
					if (refLeft == readRight) {
						// Shift the alignment to the left, so I is at beginning.
						cigarArray[i - 1] = 'I';
						// The last cell of the run becomes M, so the whole run moves one cell left
						// and the read base lines up with the former mismatch.
						cigarArray[i + indelLength] = 'M';
						movedLeft = true;
					}
				} else if (i + 1 < cigarArray.length && cigarArray[i + 1] == 'X') {
					// Shift the alignment to the right, so I is at end.
					int indelLength = getIndelLength(cigarArray, i, -1) - 1;
					byte refLeft = ref[refStart];
					byte readRight = read[i + readPosOffset - indelLength];
					if (refLeft == readRight) {
						cigarArray[i - indelLength] = 'M';
						cigarArray[i + 1] = 'I';
					}
				}
			} else if (cigarArray[i] == 'D') { // Deletions.
				if (i > 0 && cigarArray[i - 1] == 'X') {
					// Shift the alignment to the left, so D is at beginning.
					int indelLength = getIndelLength(cigarArray, i, 1) - 1;
					byte readLeft = read[i + readPosOffset - 1];
					byte refRight = ref[refStart + indelLength];
					if (readLeft == refRight) {
						cigarArray[i - 1] = 'D';
						cigarArray[i + indelLength] = 'M';
						movedLeft = true;
					}
				} else if (i + 1 < cigarArray.length && cigarArray[i + 1] == 'X') {
					// Shift the alignment to the right, so D is at end.
					int indelLength = getIndelLength(cigarArray, i, -1) - 1;
					byte refLeft = ref[refStart - indelLength];
					byte readRight = read[i + readPosOffset];
					if (refLeft == readRight) {
						cigarArray[i + 1] = 'D';
						cigarArray[i - indelLength] = 'M';
					}
				}
			}

			if (movedLeft) {
				// Step back so the moved indel is checked again.
				i -= 2;
				// Together with the loop's i++, this resumes at i - 1, which now holds the moved
				// indel. refStart goes back one because that cell consumed a reference base.
				refStart -= 1;
			} else {
				// Update where we are in the reference.
				if (cigarArray[i] != 'D' && cigarArray[i] != 'N') {
					if (cigarArray[i] == 'I') {
						refStart--;
					}
				} else {
					readPosOffset--;
				}
				refStart++;
			}
		}

		return new String(cigarArray);
	}

	/**
	 * Shift indels as far to the left as possible.
	 * @param cigar Current cigar.
	 * @param read Read bases.
	 * @param ref Reference bases.
	 * @param refStart Reference starting position.
	 * @return A better representation of the alignment.
	 */
	public static String normalizeIndelLeft(String cigar, byte[] read, byte[] ref, int refStart) {
		char[] cigarArray = cigar.toCharArray();
		int i;
		for (i = 0; cigarArray[i] == 'S'; i++)
			;

		int readPosOffset = 0;  // Offset from the cigar position to the read position.
		for (i = i; i < cigarArray.length; i++) {
			boolean moved = false;

			if (0 < i) {
				if (cigarArray[i] == 'I') { // Insertions.
					int indelLength = getIndelLength(cigarArray, i, 1) - 1;  // Length of indel.
					byte readLeft = read[i + readPosOffset - 1];
					byte readRight = read[i + readPosOffset + indelLength];
					char cigarLeft = cigarArray[i - 1];

					if (cigarLeft == 'M' && readLeft == readRight) {
						// Shift the insertion one base to the left.
						cigarArray[i + indelLength] = 'M';
						cigarArray[i - 1] = 'I';
						moved = true;
					} else if (cigarLeft == 'X') {
						// Next to an X the indel always moves; the freed cell is rescored against
						// the reference.
						byte refRight = ref[refStart - 1];
						// Shift the insertion one base to the left.
						cigarArray[i + indelLength] = refRight == readRight ? 'M' : 'X';
						cigarArray[i - 1] = 'I';
						moved = true;
					}
				} else if (cigarArray[i] == 'D') { // Deletions.
					int indelLength = getIndelLength(cigarArray, i, 1) - 1;  // Length of indel.
					byte refLeft = ref[refStart - 1];
					byte refRight = ref[refStart + indelLength];
					char cigarLeft = cigarArray[i - 1];

					if (refLeft == refRight && cigarLeft == 'M') {
						// Shift the deletion one base to the left.
						cigarArray[i + indelLength] = 'M';
						cigarArray[i - 1] = 'D';
						moved = true;
					} else if (cigarLeft == 'X') {
						byte readLeft = read[i + readPosOffset - 1];
						// Shift the deletion one base to the left.
						cigarArray[i + indelLength] = readLeft == refRight ? 'M' : 'X';
						cigarArray[i - 1] = 'D';
						moved = true;
					}
				}
			}

			if (moved) {
				// Step back so the moved indel is checked again.
				i -= 2;
				refStart -= 1;
			} else {
				// Update where we are in the reference.
				if (cigarArray[i] != 'D' && cigarArray[i] != 'N') {
					if (cigarArray[i] == 'I') {
						refStart--;
					}
				} else {
					readPosOffset--;
				}
				refStart++;
			}
		}

		return new String(cigarArray);
	}

	public static String normalizeIndel(String cigar, byte[] read, byte[] ref, int refStart) {
		return normalizeIndelLeft(cigar, read, ref, refStart);
	}

	/**
	 * Shift indels in repeated bases as far to the right as possible.
	 * @param cigar Current cigar.
	 * @param read Read bases.
	 * @param ref Reference bases.
	 * @param refStart Reference starting position.
	 * @return A better representation of the alignment.
	 */
	public static String normalizeIndelRight(String cigar, byte[] read, byte[] ref, int refStart) {
		char[] cigarArray = cigar.toCharArray();
		int i;
		for (i = 0; cigarArray[i] == 'S'; i++) {}

		int readPosOffset = 0;  // Offset from the cigar position to the read position.
		for (int j; i < cigarArray.length; i++) {
			boolean foundOther = false;
			if (cigarArray[i] == 'I') { // Insertions.
				int readPos = i + readPosOffset;
				// Check if we can shift to the right.
				for (j = i; readPos >= 0 && readPos + 1 < read.length && read[readPos] == read[readPos + 1] && j + 1 < cigarArray.length; j++) {
					// Swap the insertion one step to the right.
					char temp = cigarArray[j + 1];
					cigarArray[j + 1] = cigarArray[j];
					cigarArray[j] = temp;
					if (cigarArray[j] != 'I' && cigarArray[j] != 'D') {
						foundOther = true;
					}
					readPos++;
				}
			}
			if (cigarArray[i] == 'D') { // Deletions.
				int refPos = refStart;
				// Check if we can shift to the right.
				for (j = i; refPos + 1 < ref.length && ref[refPos] == ref[refPos + 1] && j + 1 < cigarArray.length; j++) {
					// Swap the deletion one step to the right.
					char temp = cigarArray[j + 1];
					cigarArray[j + 1] = cigarArray[j];
					cigarArray[j] = temp;
					if (cigarArray[j] != 'I' && cigarArray[j] != 'D') {
						foundOther = true;
					}
					refPos++;
				}
			}

			// Update where we are in the reference.
			if (cigarArray[i] == 'D') {
				readPosOffset--;
			} else if (cigarArray[i] == 'I') {
				refStart--;
			}
			if (foundOther) {
				// Check this position again.
				i--;
				refStart--;
			}

			// Update where we are in the reference.
			refStart++;
		}

		return new String(cigarArray);
	}

	/**
	 * Returns the length of an indel in a list of cigar characters.
	 * @param cigar Cigar String.
	 * @param position The position in the cigar string.
	 * @param direction The direction of the search.
	 * @return The length of the indel.
	 */
	public static int getIndelLength(char[] cigar, int position, int direction) {
		// Counts the run of the letter at position, going in direction, and is always at least 1.
		// Example: MIIIM at position 1, direction 1, gives 3. Callers subtract 1 to get the offset
		// to the far end of the run.
		char type = cigar[position];
		int length = 1;
		position += direction;
		while (position < cigar.length && position >= 0 && cigar[position] == type) {
			length++;
			position += direction;
		}
		return length;
	}

	/**
	 * Converts an X into an M. X's, mismatches, are a pain in the arse when you're trying to
	 * count things.
	 * @param c Character to convert.
	 * @return A character.
	 */
	private static char simplifyCigarChar(char c) {
		if (c == 'X') {
			return 'M';
		}
		return c;
	}

	/**
	 * Returns the number of mismatches in the cigar string, divided by the number of bases it'd be expected for the
	 * read to cover, i.e., the number of X's, M's and I's.
	 * @param cigar The cigar string.
	 * @return The fraction of mismatches in the cigar string.
	 */
	public static double getMismatchPercentage(String cigar) {
		double length = 0;
		int mismatches = 0;
		if (cigar.length() == 0) {
			return 0;
		}
		for (int i = 0; i < cigar.length(); i++) {
			switch (cigar.charAt(i)) {
				// No break here: an X counts as a mismatch and then falls through to add to the
				// length, like M and I. D, N and S add nothing. Example: MMXMD gives 1 / 4 = 0.25.
				case 'X': 
					mismatches++;
				case 'M':
				case 'I': 
					length++;
			}
		}
		return mismatches / length;
	}

	/**
	 * Takes a cigar string with one letter per base and compresses the letters. For example
	 * MMXMDDD becomes 4M3D.
	 * @param base The cigar string.
	 * @return The cigar string, compressed as in the example.
	 */
	public static String compressCigar(String base) {
		String cigar = "";
		if (base.isEmpty()) {
			return cigar;
		}
		char last = simplifyCigarChar(base.charAt(0));
		int lastCount = 1;
		for (int i = 1; i < base.length(); i++) {
			char c = simplifyCigarChar(base.charAt(i));
			if (c == last) {
				lastCount++;
			} else {
				cigar += lastCount;
				cigar += last;
				last = simplifyCigarChar(base.charAt(i));
				lastCount = 1;
			}
		}
		// X's fold into M, so MMXMDDD becomes 4M3D and never contains an X.
		cigar += lastCount;
		cigar += last;
		return cigar;
	}

	/**
	 * Changes anything other than M's at the beginning and end of a read to S's and removes any deletions there.
	 * Some basic error correction.
	 * @param cigar The cigar object 
	 * @return The amount the reference start of the read changes by, due to editing.
	 */
	public static int cleanCigar(StringBuilder cigar) {
		int offset = 0;
		int i;
		for (i = 0; i < cigar.length() && cigar.charAt(i) == 'S'; i++) {
			// Loop through all S's at the beginning.
		}
		for (i = i; i < cigar.length() && cigar.charAt(i) != 'M'; i++) {
			switch (cigar.charAt(i)) {
				case 'D':
					cigar.deleteCharAt(i);
					offset++;
					// The next letter has shifted into i, so step back before the loop advances.
					i--;
					break;
				case 'I':
					cigar.setCharAt(i, 'S');
					break;
				default:
					cigar.setCharAt(i, 'S');
					offset++;
			}
		}

		// Same to the end.
		for (i = cigar.length() - 1; i >= 0 && cigar.charAt(i) == 'S'; i--) {}
		// Trailing edits never change the start, so offset is left alone here. Example for the
		// whole method: SXDIMM becomes SSSMM and returns 2.
		for (i = i; i >= 0 && cigar.charAt(i) != 'M'; i--) {
			if (cigar.charAt(i) == 'D') {
				cigar.deleteCharAt(i);
			} else {
				cigar.setCharAt(i, 'S');
			}
		}
		return offset;
	}

	public static int minSpliceSize = 5;
	/**
	 * Shifted junction positions tried are 1 to 4 bases.
	 */
	private static final int SPLICE_MOVING = 5;
	/**
	 * Each row holds two bytes that must start the reference gap, then two bytes that must end it.
	 */
	private static final byte[][] JUNCTIONS = new byte[][]{
			{            'G','T','A','G'},
			{            'G','C','A','G'},
			{            'A','T','A','C'},
			{            'C','T','A','C'},
			{            'C','T','G','C'},
			{            'G','T','A','T'}
	};

	/**
	 * Tries to splice the soft clipped ends of a read back onto the reference. Finds the right and the left
	 * clipped parts and then sees if they can be placed further away in the reference behind a splice junction.
	 * @param cigar {@link StringBuilder} for the cigar code of the read.
	 * @param reference The reference bytes.
	 * @param read The read bytes.
	 * @param refStart The start point of the read in the reference.
	 * @param rna Whether it's mRNA or not.
	 * @return The offset or amount that the read start will change by, due to editing.
	 */
	public static int splice(StringBuilder cigar, byte[] reference, byte[] read, int refStart, boolean rna) {
		// For DNA no rows are tested, so junctionFound is empty and foundJunctionStart starts
		// true. The unshifted try then accepts any gap end, and the shifted tries never run.
		byte[][] junctions = rna ? JUNCTIONS : new byte[0][0]; // For faster testing.
		// Right trim.
		int right = 0;
		char c;
		do {
			// Walk back from the end of the cigar.
			int j = cigar.length() - right - 1;
			c = cigar.charAt(j);
			if (c == 'S') {
				right++;
			} else if (c == 'I') {
				cigar.setCharAt(j, 'S');
				c = 'S';
				right++;
			} else if (c == 'D') {
				c = 'S';
				cigar.deleteCharAt(j);
			}
		} while (right < cigar.length() && c == 'S');

		// Clipped ends shorter than minSpliceSize are never spliced.
		if (right >= minSpliceSize) {
			int refOffset = 0;
			int readOffset = 0;
			for (int j = 0; j < cigar.length() - right; j++) {
				// Work out offset of the positions.
				switch (cigar.charAt(j)) {
					case 'D': readOffset++; refOffset--; break;
					case 'I': refOffset++; break;
					case 'S': refOffset++; break;
					default: break; // Do nothing.
				}
			}
			// First reference base after the aligned part. Leading S's add to refOffset because
			// refStart is where the first aligned base sits. Example: refStart 100, read length
			// 20, cigar SS + 12 M + 6 S gives right 6, refOffset 2, refPos 112 and readPos 14.
			int refPos = refStart + read.length - right - refOffset;
			int readPos = read.length - right;

			boolean[] junctionFound = new boolean[junctions.length];
			boolean foundJunctionStart = !rna;
			for (int j = 0; j < junctions.length; j++) {
				junctionFound[j] = reference[refPos] == junctions[j][0] && reference[refPos + 1] == junctions[j][1];
				foundJunctionStart |= junctionFound[j];
			}

			boolean done = false;
			if (foundJunctionStart) {
				done = spliceRightIfPossible(cigar, reference, read, refStart, right, refOffset, readOffset, junctionFound, foundJunctionStart);
			}
			if (!done) {
				// Try moving the expected junction start 1 to SPLICE_MOVING - 1 bases left, into
				// the aligned part.
				for (int p = 1; !done && p < SPLICE_MOVING; p++) {
					int junctionOffset = -1;
					foundJunctionStart = false;
					for (int j = 0; j < junctions.length; j++) {
						junctionFound[j] = reference[refPos - p] == junctions[j][0] && reference[refPos + 1 - p] == junctions[j][1];
						foundJunctionStart |= junctionFound[j];
					}
					if (foundJunctionStart) {
						junctionOffset = p;

						int readOffsetFrozen = readOffset;
						// Work on copies so that a failed try leaves cigar and its counters
						// unchanged; they are copied back only when the splice succeeds.
						StringBuilder cigarTemp = new StringBuilder(cigar.toString());
						int rightTemp = right;
						int refOffsetTemp = refOffset;
						int readOffsetTemp = readOffset;
						// Soft clip the bases between the clipped end and the shifted junction.
						for (int j = 0; j < junctionOffset; j++) {
							switch (cigarTemp.charAt(readPos - 1 - j + readOffsetFrozen)) {
								case 'M':
								case 'X':
									rightTemp++;
									cigarTemp.setCharAt(readPos - 1 - j + readOffsetFrozen, 'S');
									break;
								case 'D':
									refOffsetTemp++;
									readOffsetTemp--;
									cigarTemp.deleteCharAt(readPos - 1 - j + readOffsetFrozen);
									break;
								case 'I':
									rightTemp++;
									refOffsetTemp--;
									cigarTemp.setCharAt(readPos - 1 - j + readOffsetFrozen, 'S');
									break;
								default:
									break;
							}
						}
						int j = 1;
						char e = ' ';
						do {
							// Also clip any indels right before the new clip point, so the clipped
							// part starts after an aligned base.
							e = cigarTemp.charAt(readPos - 1 - j);
							if (e == 'D') {
								refOffsetTemp++;
								readOffsetTemp--;
								cigarTemp.deleteCharAt(readPos - 1 - j);
							} else if (e == 'I') {
								cigarTemp.setCharAt(readPos - 1 - j, 'S');
								rightTemp++;
								refOffsetTemp--;
								j++;
							}
						} while (e == 'D' || e == 'I');
						done = spliceRightIfPossible(cigarTemp, reference, read, refStart, rightTemp, refOffsetTemp, readOffsetTemp, junctionFound, foundJunctionStart);
						if (done) {
							cigar.setLength(0);
							cigar.append(cigarTemp.toString());
							right = rightTemp;
							refOffset = refOffsetTemp;
							readOffset = readOffsetTemp;
						}
					}
				}
			}
		}

		int left = 0;
		for (left = 0; left < cigar.length() && cigar.charAt(left) == 'S'; left++) {}

		int offset = 0;
		if (left >= minSpliceSize) {
			// Example: 25 clipped bases allow 2 mismatches. Fewer than 13 allow none, since 0.08 *
			// 12 = 0.96 truncates to 0.
			int maxError = (int)(MAX_SPLICE_WRONG * left);
			// Reference base just before the first aligned base; the last two bytes of a junction
			// row must end there.
			int refPos = refStart - 1;
			int readPos = left - 1;

			boolean[] junctionFound = new boolean[junctions.length];
			boolean foundJunctionStart = !rna;
			for (int j = 0; j < junctions.length; j++) {
				junctionFound[j] = reference[refPos] == junctions[j][3] && reference[refPos - 1] == junctions[j][2];
				foundJunctionStart |= junctionFound[j];
			}
			if (foundJunctionStart) {
				Pair<Integer, Boolean> leftSpliceResult = splitLeftIfPossible(cigar, reference, read, left, offset, maxError, refPos, junctionFound, foundJunctionStart);
				if (leftSpliceResult.b) {
					return leftSpliceResult.a;
				}
			}
			foundJunctionStart = false;
			for (int p = 1; p < SPLICE_MOVING; p++) {
				foundJunctionStart = false;
				for (int j = 0; j < junctions.length; j++) {
					junctionFound[j] = reference[refPos + p] == junctions[j][3] && reference[refPos - 1 + p] == junctions[j][2];
					foundJunctionStart |= junctionFound[j];
				}
				if (foundJunctionStart) {
					int junctionOffset = p;
					StringBuilder cigarTemp = new StringBuilder(cigar.toString());
					int leftTemp = left;
					int refPosTemp = refPos;
					int offsetTemp = offset;
					// Soft clip the bases between the clipped start and the shifted junction.
					for (int j = 0; j < junctionOffset; j++) {
						switch (cigarTemp.charAt(readPos + j + 1)) {
							case 'M':
							case 'X':
								refPosTemp++;
								leftTemp++;
								offsetTemp++;
								cigarTemp.setCharAt(readPos + j + 1, 'S');
								break;
							case 'D':
								refPosTemp++;
								offsetTemp++;
								cigarTemp.deleteCharAt(readPos + j + 1);
								j--;
								junctionOffset--;
								break;
							case 'I':
								leftTemp++;
								junctionOffset++;
								cigarTemp.setCharAt(readPos + j + 1, 'S');
								break;
							default:
								break;
						}
					}
					int j = 1;
					char e = ' ';
					do {
						e = cigarTemp.charAt(readPos + j + 1);
						if (e == 'D') {
							cigarTemp.deleteCharAt(readPos + j + 1);
							refPosTemp++;
							offsetTemp++;
						} else if (e == 'I') {
							cigarTemp.setCharAt(readPos + j + 1, 'S');
							leftTemp++;
							j++;
						}
					} while (e == 'D' || e == 'I');
					Pair<Integer, Boolean> leftSpliceResult = splitLeftIfPossible(cigarTemp, reference, read, leftTemp, offsetTemp, maxError, refPosTemp, junctionFound, foundJunctionStart);
					if (leftSpliceResult.b) { // Did the splice!
						cigar.setLength(0);
						cigar.append(cigarTemp.toString());
						return leftSpliceResult.a;
					}
				}
			}
		}
		// Reached only when no left splice happened. The right-side splice never moves the read
		// start, so this is 0.
		return offset;
	}

	private static boolean spliceRightIfPossible(StringBuilder cigar, byte[] reference, byte[] read, int refStart, int right, int refOffset, int readOffset, boolean[] junctionFound, boolean foundJunctionStart) {
		int refPos = refStart + read.length - right - refOffset;
		int readPos = read.length - right;
		int maxError = (int) (MAX_SPLICE_WRONG * right);
		boolean spliced = false;
		for (int p = Config.minSpliceLength + 1; foundJunctionStart && !spliced && p < MAX_SPLICE_DISTANCE && refPos + p + right <= reference.length && (readPos + right - 1) < read.length; p++) {
			// Check potential junctions.
			for (int j = 0; !spliced && j < JUNCTIONS.length; j++) {
				// An empty junctionFound accepts every row, so any two reference bases may end the
				// gap. Otherwise the row must match at the gap start and its last two bytes must
				// sit just before the placed segment.
				if ((junctionFound.length == 0 || junctionFound[j]) && (junctionFound.length == 0 || (reference[refPos + p - 2] == JUNCTIONS[j][2] && reference[refPos + p - 1] == JUNCTIONS[j][3]))) {
					int wrong = 0;
					int q;
					// Score possible.
					for (q = 0; q < right && wrong <= maxError; q++) {
						// N's in the read never count as wrong. Scoring stops early once wrong
						// passes maxError, which leaves q below right and rejects this gap.
						if (reference[refPos + p + q] != read[readPos + q] && read[readPos + q] != 'N') {
							wrong++;
						}
					}
					if (q == right && wrong <= maxError) {
						// Move the spliced in area around a bit to make it left aligned.
						int improvementOffset = 1;
						// Pull the placed segment left over trailing X's whose read base matches
						// the reference after the gap. The final decrement undoes the step that
						// failed.
						while (refPos + p - improvementOffset >= 0 && readPos - improvementOffset >= 0 &&
								reference[refPos + p - improvementOffset] == read[readPos - improvementOffset] &&
								cigar.charAt(readPos +readOffset- improvementOffset) == 'X') {
							improvementOffset++;
						}
						// Adjust cigar code.
						improvementOffset--;
						for (q = 0; q < right + improvementOffset; q++) {
							char c;
							if (reference[refPos + p + q - improvementOffset] != read[readPos + q - improvementOffset]) {
								c = 'X';
							} else {
								c = 'M';
							}
							cigar.setCharAt(readPos + q + readOffset - improvementOffset, c);
						}
						for (int temp = 0; temp < p; temp++) {
							// p N's are inserted, one for each reference base skipped between
							// refPos and refPos + p.
							cigar.insert(readPos + readOffset - improvementOffset, 'N');
						}
						// Set return vars.
						spliced = true;
					}
				}
			}
		}
		return spliced;
	}

	private static Pair<Integer, Boolean> splitLeftIfPossible(StringBuilder cigar, byte[] reference, byte[] read, int left, int offset, int maxError, int refPos, boolean[] junctionFound, boolean foundJunctionStart) {
		int readPos = left - 1;
		boolean spliced = false;
		// The shortest gap that scores well wins, because the loop stops at the first splice. Gaps
		// must leave room for all left bases at or after reference index 0.
		for (int p = Config.minSpliceLength; foundJunctionStart && !spliced && p < MAX_SPLICE_DISTANCE && refPos - p - left + 1 >= 0; p++) {
			// Check potential junctions.
			for (int j = 0; !spliced && j < JUNCTIONS.length; j++) {
				if ((junctionFound.length == 0 || junctionFound[j]) && (junctionFound.length == 0 || (reference[refPos - p + 1] == JUNCTIONS[j][0] && reference[refPos - p + 2] == JUNCTIONS[j][1]))) {
					int wrong = 0;
					int q;
					// Score possible.
					for (q = 0; q < left && wrong <= maxError; q++) {
						if (reference[refPos - p - q] != read[readPos - q] && read[readPos - q] != 'N') {
							wrong++;
						}
					}
					if (q == left && wrong <= maxError) {
						// Move the spliced in area around a bit to make it right aligned.
						int improvementOffset = 1;
						while (refPos - p + improvementOffset < reference.length && readPos + improvementOffset < read.length && reference[refPos - p + improvementOffset] == read[readPos + improvementOffset] && cigar.charAt(readPos + improvementOffset) == 'X') {
							improvementOffset++;
						}
						// Adjust cigar code.
						improvementOffset--;
						for (q = 0; q < left + improvementOffset && wrong <= maxError; q++) {
							char c;
							if (reference[refPos - p - q + improvementOffset] != read[readPos - q + improvementOffset]) {
								c = 'X';
							} else {
								c = 'M';
							}
							if (cigar.charAt(readPos - q + improvementOffset) == 'S') {
								// The read start moves left for every clipped base that becomes
								// aligned.
								offset--;
							}
							cigar.setCharAt(readPos - q + improvementOffset, c);
						}
						// Put the N's in the cigar.
						for (int temp = 0; temp < p; temp++) {
							// The N's go right after the placed segment; each one moves the read
							// start one base left.
							cigar.insert(readPos + 1 + improvementOffset, 'N');
							offset--;
						}
						spliced = true;
					}
				}
			}
		}
		return new Pair<>(offset, spliced);
	}

	/**
	 * Replaces every N byte in place with A; all other bytes are unchanged.
	 */
	public static void replaceNs(byte[] bases) {
		for (int x = 0; x < bases.length; x++) {
			if (bases[x] == 'N') {
				bases[x] = 'A';
			}
		}
	}
}
