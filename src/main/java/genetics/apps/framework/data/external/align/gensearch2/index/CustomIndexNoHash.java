/*
 * Builds an in-memory lookup from every 12-base hash to the positions where it occurs across one
 * or more references, using the sorted per-reference files that IndexGenerator writes. The
 * constructor first ensures each file exists and fixes how bits are split between reference id and
 * position. It then merges all readers in ascending hash order into three arrays: a start offset
 * per hash, a count per hash, and one flat position array. Lookups hash 12 bases, read the count
 * and offset, then copy or decode that slice. A failed load leaves isValid false.
 */
package genetics.apps.framework.data.external.align.gensearch2.index;

import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CustomIndexNoHash implements ReferenceIndex {

	/**
	 * Start offset into indexes for each hash, with one slot per possible 12-base hash (4^12 =
	 * 16,777,216).
	 */
	private int[] indexPositions;
	/**
	 * Stored positions per hash as an unsigned byte, 0 meaning absent. It is read back with & 0xff
	 * so that 255 is not taken as -1.
	 */
	private byte[] indexCounts;
	/**
	 * All stored positions, grouped by hash and, within a hash, by ascending reference id. These
	 * are raw positions for a single reference, otherwise values packed by
	 * combinePositionAndRefId.
	 */
	private int[] indexes;
	
	private static final int MAX_INDEX_PER_HASH = 255;
	public static final int DEFAULT_MAX_INDEX_PER_HASH = 180;
	
	/**
	 * A hash is kept only when its merged list has between 1 and maxIndexesPerHash entries;
	 * improved raises this cap from 180 to 255.
	 */
	private int maxIndexesPerHash = DEFAULT_MAX_INDEX_PER_HASH;
	private static final int PIECE_LENGTH = 12;
	
	private boolean valid = false;
	
	private final int referenceCount;

	/**
	 * Bit where the reference id starts in a packed entry; the bits below hold position /
	 * PIECE_LENGTH.
	 */
	private final int REFERENCE_INDEX_POSITION;
	private final int REFERENCE_POSITION_MASK;
	private final int REFERENCE_INDEX_MASK;
	
	private static final int[] EMPTY_ARRAY = new int[]{};
	private final int[][] EMPTY_2D_ARRAY;
	
	public CustomIndexNoHash(String[] fasta, String[] referenceNames, String[] geneNames, boolean improved) {
		maxIndexesPerHash = improved ? MAX_INDEX_PER_HASH : DEFAULT_MAX_INDEX_PER_HASH ;
		final String[] indexNames = new String[fasta.length];
		for (int i = 0; i < fasta.length; i++) {
			indexNames[i] = createIndexIfNeeded(fasta[i], referenceNames[i], geneNames[i]);
		}
		referenceCount = fasta.length;
		// Up to 128 references get 7 id bits from bit 25. With 200 references, floor(log2 200) =
		// 7, so the id starts at bit 24 with 8 bits, enough for ids 0..199.
		if (referenceCount > 128) {
			REFERENCE_INDEX_POSITION = 32 - (int)(Math.log(referenceCount) / Math.log(2)) - 1;
			System.out.println("Ref positions " + REFERENCE_INDEX_POSITION);
		} else {
			REFERENCE_INDEX_POSITION = 25;
		}
		// With shift 25 the mask is 33,554,431, so packed entries reach positions up to about
		// 402.6 million (mask × 12).
		REFERENCE_POSITION_MASK = (int)Math.pow(2, REFERENCE_INDEX_POSITION) - 1;
		REFERENCE_INDEX_MASK = ~REFERENCE_POSITION_MASK;
		System.out.println("Ref mask " + REFERENCE_POSITION_MASK);
		// Must run after the masks are set, because combinePositionAndRefId packs with
		// REFERENCE_INDEX_POSITION.
		valid = loadFromFile(fasta, referenceNames, geneNames, indexNames, false);
		EMPTY_2D_ARRAY =  new int[referenceCount][0];
	}
	
	/**
	 * Returns the index file name for a reference, generating the file first when IndexReader
	 * reports it absent.
	 */
	public static String createIndexIfNeeded(String reference, String referenceName, String geneName) {
		final String index = IndexGenerator.getIndexFileName(reference, referenceName, geneName, PIECE_LENGTH);
		if (!IndexReader.indexExists(reference, referenceName, geneName, PIECE_LENGTH)) {
			IndexGenerator.generateIndex(reference, referenceName, geneName,
					index, PIECE_LENGTH, PIECE_LENGTH);
		}
		return index;
	}
	
	/**
	 * Opens one reader per reference. Any reader that fails to open, is invalid or carries another
	 * FILE_VERSION is regenerated, and the whole load is retried once. Needing a second
	 * regeneration, or a failed regeneration with no reader, returns false.
	 */
	private boolean loadFromFile(String[] fasta, String[] referenceName, String[] geneName, String[] index, boolean isReloading) {
		Utils.info("load index");
		
		final IndexReader[] reader = new IndexReader[fasta.length];
		boolean reload = false;
		for (int i = 0; i < reader.length; i++) {
			try {
				reader[i] = new IndexReader(fasta[i], referenceName[i], geneName[i], PIECE_LENGTH);
			} catch (IOException e) {
				Utils.logException(e);
				reader[i] = null;
			}
			if (reader[i] == null || !reader[i].isValid() || reader[i].getVersion() != IndexGenerator.FILE_VERSION) {
				final boolean ok = IndexGenerator.generateIndex(fasta[i], referenceName[i], geneName[i],
						index[i], PIECE_LENGTH, PIECE_LENGTH);
				if (ok) reload = true;
				else if (reader[i] == null) return false;
			}
		}
		
		if (reload) {
			if (!isReloading) {
				return loadFromFile(fasta, referenceName, geneName, index, true);
			} else {
				return false;
			}
		}
		
		long start = System.currentTimeMillis();
		
		int pieces = 0;
		int indexCount = 0;
		// pieces sums the hash counts of all files and bounds the merge loop, since each pass
		// consumes every reader's current entry for the chosen hash.
		for (int i = 0; i < reader.length; i++) {
			pieces += reader[i].getHashes();
			indexCount += reader[i].getTotalPositions();
		}
		
		try {
			System.out.println("Index count: " + indexCount + " pieces: " + pieces);
			// Memory: 4^12 int offsets (64 MB) plus 16 MB of counts, plus 4 bytes per stored
			// position.
			indexPositions = new int[(int)Math.pow(4, PIECE_LENGTH)];
			indexCounts = new byte[indexPositions.length];
			indexes = new int[indexCount];
			
			int positionPointer = 0;
			
			for (int i = 0; i < reader.length; i++)
				reader[i].readNext();
			
			ArrayList<Integer> tempPositionList = new ArrayList<Integer>();
			// K-way merge. The generator writes each file sorted by hash, so taking the smallest
			// current hash collects that hash's positions from every reference in one pass.
			for (int i = 0; i < pieces; i++) {
				int lowestHash = Integer.MAX_VALUE;
				for (int loop = 0; loop < reader.length; loop++)
					if (reader[loop].valid) 
						lowestHash = Math.min(lowestHash, reader[loop].getCurrentHash());
				final int hash = lowestHash;
				tempPositionList.clear();
				
				// Readers are visited by ascending index, which is the reference id, so each
				// hash's entries end up grouped by ascending id; getIndexes and getAllIndexes rely
				// on this.
				for (int loop = 0; loop < reader.length; loop++) {
					if (reader[loop].valid && reader[loop].getCurrentHash() == hash) {
						int[] positionsTemp = reader[loop].getCurrentPositions();
						
						// A single reference with 255 or more positions drops the hash for all
						// references, because the filler pushes the combined list past the cap
						// checked below.
						if (positionsTemp.length < MAX_INDEX_PER_HASH) {
							for (int pos : positionsTemp) {
								// With several references each position is stored as position / 12
								// tagged with the reader's index as reference id.
								if (referenceCount == 1) tempPositionList.add(pos);
								else tempPositionList.add(combinePositionAndRefId(pos, loop));
							}
						} else {
							// exceed the limit so this hash is left out of the index
							for (int j = 0; j < maxIndexesPerHash + 1; j++)
								tempPositionList.add(0);
						}
						reader[loop].readNext();
					}
				}
				
				int positions = tempPositionList.size();
				// Example with cap 180: 150 positions on one reference plus 40 on another give
				// 190, so the hash gets no slice and later reads as count 0.
				if (positions > 0 && positions <= maxIndexesPerHash) {
					// add to index
					indexPositions[hash] = positionPointer;
					// A count of 255 casts to byte -1; every reader of indexCounts masks it with &
					// 0xff.
					indexCounts[hash] = (byte) positions;
					int loop = 0;
					for (; loop < positions; loop++) {
						indexes[positionPointer + loop] = tempPositionList.get(loop);
					}
					positionPointer += loop;
				}
			}
			
			for (int i = 0; i < reader.length; i++)
				reader[i].close();
			
		} catch (OutOfMemoryError e) {
			Utils.logException(e);
			indexes = null;
			return false;
		} catch (Exception e) {
			Utils.logException(e);
			indexes = null;
			return false;
		}
		
		long total = indexPositions.length * 4 + indexCounts.length + indexes.length * 4;
		
		Utils.info("index loaded " + ", needed " + total / 1024 / 1024 + "MB");
		Utils.info("Index loaded in " + (System.currentTimeMillis() - start));
		
		return true;
	}
	
	/**
	 * Example with shift 25: position 36 on reference 3 gives 36 / 12 = 3, then 3 | (3 << 25) =
	 * 100,663,299. Generated positions step by 12, so the division loses nothing.
	 */
	public int combinePositionAndRefId(int position, int refId) {
		int tempPos = position / PIECE_LENGTH;
		tempPos |= refId << REFERENCE_INDEX_POSITION;
		return tempPos; 
	}
	
	@Override
	public int[] getIndexesRaw(byte[] sequence, int sequenceStart) {
		int hash = IndexGenerator.customhash(sequence, sequenceStart);
		int count = (indexCounts[hash]) & 0xff;
		if (count == 0) return EMPTY_ARRAY;
		int position = indexPositions[hash];
		final int[] positions = new int[count];
		System.arraycopy(indexes, position, positions, 0, count);
		return positions;
	}
	
	/**
	 * This method loads all occurrences of given hash from every reference
	 * into destination array, one row per reference
	 * 
	 * @param hash
	 * @param destination
	 * @param totalSeedsPosition
	 * @return Number of occurrences of given hash 
	 */
	@Override
	public int getAllIndexes(int hash, int[][] destination,
			long[] totalSeedsPosition) {
		// destination needs referenceCount rows and totalSeedsPosition referenceCount slots. Each
		// non-empty row is a fresh array, and the sum of its positions is added to the matching
		// slot.
		int count = (indexCounts[hash]) & 0xff;
		if (count == 0) {
			Arrays.fill(destination, EMPTY_ARRAY);
			return count;
		}
		final int position = indexPositions[hash];
		if (referenceCount == 1) {
			destination[0] = Arrays.copyOfRange(indexes, position, position + count);
			long totalPos = 0;
			for (int i = 0; i < count; i++) {
				totalPos += destination[0][i];
			}
			totalSeedsPosition[0] += totalPos;
			return count;
		}
		else {
			// The first pass counts entries per reference id. The second pass then takes each
			// reference's run in turn from tempIndex, which works only because entries are grouped
			// by ascending id.
			final int[] referencePositionsCounter = new int[referenceCount];
			int tempRefId;
			int refPositions;
			int tempIndex = position;
			for (int i = 0; i < count; i++) {
				tempRefId = indexes[position + i] >>> REFERENCE_INDEX_POSITION;
				referencePositionsCounter[tempRefId]++;
			}
			for (int i = 0; i < referenceCount; i++) {	
				refPositions = referencePositionsCounter[i];
				
				if (refPositions == 0){
					destination[i] = EMPTY_ARRAY;
				} else {
					destination[i] = new int[refPositions];
					// decode the positions on this reference from the stored values
					int positionTemp;
					int temp;
					long seedPositions = 0;
					for (int loop = 0; loop < refPositions; loop++) {
						temp = indexes[tempIndex++];
						// The low bits hold position / 12; for example, 100,663,299 masks to 3 and
						// decodes to 36.
						positionTemp = (temp & REFERENCE_POSITION_MASK) * PIECE_LENGTH;
						destination[i][loop] = positionTemp;
						seedPositions += positionTemp;
					}
					totalSeedsPosition[i] += seedPositions;
				}
			}
			return count;
		}
	}
	
	@Override
	public int[] getIndexes(int hash, int referenceId) {
		int count = (indexCounts[hash]) & 0xff;
		if (count == 0) return EMPTY_ARRAY;
		int position = indexPositions[hash];
		
		if (referenceCount == 1) {
			// single reference: positions are stored as they are
			return Arrays.copyOfRange(indexes, position, position + count);
		}
		
		// Both passes compare whole entries against the shifted id. The first pass sizes the
		// result and the second fills it, and both stop at the first larger id.
		final int searchMask = referenceId << REFERENCE_INDEX_POSITION;
		int positionCounter = 0;
		
		// detect positions on current reference
		int temp;
		for (int i = 0; i < count; i++) {
			temp = indexes[position + i];
			// The XOR clears the id bits exactly when the entry belongs to referenceId. Entries
			// are grouped by ascending id, so a larger id means that group has passed.
			if (((temp ^ searchMask) & REFERENCE_INDEX_MASK) == 0) positionCounter++;
			else if ((temp >>> REFERENCE_INDEX_POSITION) > referenceId) break;
		}
		if (positionCounter == 0) return EMPTY_ARRAY;
		temp = 0;
		final int[] tempPositions = new int[positionCounter];
		int tempIndex = 0;
		for (int i = 0; i < count; i++) {
			temp = indexes[position++];
			// check if reference belongs to requested ref id using mask
			if (((temp ^ searchMask) & REFERENCE_INDEX_MASK) == 0) {
				tempPositions[tempIndex++] = (temp & REFERENCE_POSITION_MASK)
						* PIECE_LENGTH;
			} else if ((temp >>> REFERENCE_INDEX_POSITION) > referenceId) break;
		}
		return tempPositions;
	}
	
	@Override
	public int[] getIndexes(byte[] sequence, int sequenceStart, int referenceId) {
		// Hashes the 12 bases at sequenceStart, so sequence must hold at least 12 bytes from
		// there.
		return getIndexes(IndexGenerator.customhash(sequence, sequenceStart), referenceId);
	}
	
	@Override
	public int getIndexPiecesLength() {
		return PIECE_LENGTH;
	}
	
	@Override
	public boolean isValid() {
		return valid;
	}
}
