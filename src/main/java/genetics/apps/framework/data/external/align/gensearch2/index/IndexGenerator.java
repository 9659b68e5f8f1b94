/*
 * Builds the on-disk index for one reference. It reads the reference in non-overlapping pieces,
 * drops pieces holding 'N' or a single repeated base, and hashes each remaining piece at 2 bits
 * per base. Each hash is packed with its start position into a long, the longs are sorted, and
 * positions are written grouped by hash. The header's two counts are written as zeros and patched
 * afterwards, since they are only known after grouping. CustomIndexNoHash reads these files and
 * calls customhash on query sequences so that the hashes match.
 */
package genetics.apps.framework.data.external.align.gensearch2.index;

import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.tools.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.LinkedList;

public class IndexGenerator {
	
	/**
	 * Written first in each file; the loader regenerates any file whose version differs.
	 */
	public static final int FILE_VERSION = 18;
	public static final int DEFAULT_PIECE_SIZE = 12;
	public static final int DEFAULT_PIECE_DISPLACEMENT = 12;
	/**
	 * A hash with more positions than this is saved as a marker with no positions.
	 */
	private static final int MAX_SAVED_PIECES_PER_HASH = 230;
	
	public static boolean generateIndex(String fasta, String referenceName, String geneName) {
		return generateIndex(fasta, referenceName, geneName, getIndexFileName(fasta, referenceName, geneName, DEFAULT_PIECE_SIZE), DEFAULT_PIECE_SIZE, DEFAULT_PIECE_DISPLACEMENT);
	}
	
	public static boolean generateIndex(String fasta, String referenceName, String geneName, String index, int pieceSize, int pieceDisplacement) {
		
		// Returns false when the hash array could not be built, through an I/O error or lack of
		// memory. A reference shorter than one piece throws UnsupportedOperationException instead,
		// since only those two failures are caught.
		return generateIndex(getHashArrayFromFile(fasta, referenceName, geneName, pieceSize, pieceDisplacement), index);
	}
	
	/**
	 * Example: fasta ref.fa with pieceSize 12, reference chr1 and an empty gene gives
	 * ref.fa.chr1.gin; pieceSize 10 would give ref.fa.10.chr1.gin.
	 */
	public static String getIndexFileName(String fasta, String referenceName, String geneName, int pieceSize) {
		String indexFile = fasta;
		if (pieceSize != DEFAULT_PIECE_SIZE) {
			indexFile += "." + pieceSize;
		}
		if (referenceName != null && !referenceName.isEmpty()) {
			indexFile += "." + referenceName;
		}
		if (geneName != null && !geneName.isEmpty()) {
			indexFile += "." + geneName;
		}
		indexFile += ".gin";
		return indexFile;
	}
	
	private static long[] getHashArrayFromFile(String fasta, String referenceName, String geneName, int pieceSize, int pieceDisplacement)  {
		
		long[] hashArray = null;
		try {
			
			hashArray = createHashArray(fasta, referenceName, geneName, pieceSize, pieceDisplacement);
		} catch (IOException e) {
			
		} catch (OutOfMemoryError e) {
			Utils.warning("Index creation failed, out of memory");
		}
		
		return hashArray;
	}
	
	/**
	 * Example: length 100 with pieces of 12 gives 8 slots and starts at 0, 12, …, 84, leaving the
	 * last 4 bases unindexed. Each valid piece is stored with its hash in the high half and its
	 * start i in the low half.
	 */
	private static long[] createHashArray(String fasta, String referenceName, String geneName, int pieceSize, int pieceDisplacement) throws IOException {
		FastaSequential seq = new FastaSequential(fasta, referenceName, geneName);
		int length = seq.getLength();
		int total = length / pieceSize;
		Utils.info("Reference length " + length);
		
		Utils.info("Memory needed " + ((total * 2 * 32) / 8 )/1024 + "kb " + total);//8kb per 1000!!!
		
		if(total <= 0)
			throw new UnsupportedOperationException("Negative array size: " + total + " (" + seq.getLength() + " " + new File(fasta).length() + " " +  fasta + " )");
		
		long[] hashArray = new long[total];
		int index = 0;
		for(int i = 0; i <= length - pieceSize; i += pieceSize) {
			
			byte[] piece = seq.getNextBasesArray(pieceSize);
			if(pieceIsValid(piece, 0, pieceSize)) {
				int hash = customhash(piece, 0, pieceSize);

				hashArray[index] = CustomHeapSort.combineInts(hash, i);
				index++;
			}
		}
		seq.close();
		Utils.info("length " + length + " piecesLength " + pieceSize + " " + total + " indexEnd " + index);
		
		return hashArray;
	}
	
	/**
	 * With offset 0, true only when the pieceSize bases hold no 'N' and are not all one base.
	 */
	public static boolean pieceIsValid(byte[] dna, int piecesLength, int pieceSize) {
		
		// piece starts as the first base. After the first mismatch it becomes 0 and stays 0, so
		// only an 'N' can still reject. For example, AAAAAAAAAAAA keeps 'A' and fails, while
		// AAAAAAAAAAAC passes.
		byte piece = dna[0];
		for(int i = piecesLength; i < piecesLength + pieceSize; i++) {
			if(dna[i] == 'N') {
				piece = 'N';
				break;
			}
			if(piece != dna[i]) {
				piece = 0;
			}
		}
		return (piece == 0) ? true : false;
	}
	
	// packs each base into 2 bits taken from bits 1-2 of its character code
	public static int customhash(byte[] dna, int sequenceStart) {
		return customhash(dna, sequenceStart, IndexGenerator.DEFAULT_PIECE_SIZE);
	}
	
	private static int customhash(byte[] dna, int sequenceStart, int pieceSize) {
		// Example: G, then C, then ten A's gives 3 | (1 << 2) = 7.
		int hash = 0;
		byte c;
		int value;
		for (int i = 0; i < pieceSize; i++) {
			c = dna[sequenceStart + i];
			// Maps A→0, C→1, T→2 and G→3 in either case; 'N' also yields 3.
			value = (c & 6) >> 1;
			// Base i fills bits 2i and 2i+1, so for 12 bases the hash is in 0..16,777,215,
			// matching the 4^12 table.
			hash |= value << (i + i);
		}
		
		return hash;
	}
	
	private static boolean generateIndex(long[] hashArray, String indexFile)  {
		Utils.info("Create index");
		// A null array means building failed. saveToFile logs its own exceptions, so true only
		// says that a sorted array was handed on.
		if (hashArray == null) return false;
		// Sorting the longs orders them by hash, then by position, because both halves are
		// non-negative here: 12-base hashes use 24 bits and starts count up from 0.
		Arrays.sort(hashArray);
		saveToFile(indexFile, hashArray);
		hashArray = null;
		return true;
	}
	
	private static void saveToFile(String index, long[] temp) {
		Utils.info("save indexfile " + index + " " + temp.length);
		try {
			
			// Layout: version, piece count, position count, then for each hash an int hash, a
			// count byte and that many int positions.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(index)));
			out.writeInt(FILE_VERSION);// version
			out.writeInt(0); //length of pieces count
			out.writeInt(0); // length of positions count
			
			int pieces = 0;
			int positions = 0;
			LinkedList<Integer> tempList = new LinkedList<Integer>();
			for(int i = 0; i < temp.length; i++) {
				
				tempList.clear();
				// Scans forward over equal hashes. Setting i = loop - 1, plus the loop's own
				// increment, lands on the next hash; for example, hashes 5, 5, 9 form groups at i
				// = 0 and i = 2.
				int loop = i + 1;
				tempList.add(CustomHeapSort.getPosition(temp[i]));
				int hash1 = CustomHeapSort.getHash(temp[i]);
				
				for(; loop < temp.length; loop++) {

					int hash2 = CustomHeapSort.getHash(temp[loop]);
					if(hash1 != hash2)
						break;
					tempList.add(CustomHeapSort.getPosition(temp[loop]));
				}
				i = loop-1;
				// At most 230, so a real count byte never reaches 255 and the marker below stays
				// distinct.
				if (tempList.size() <= MAX_SAVED_PIECES_PER_HASH) {
					out.writeInt(hash1);
					
					pieces++;
					
					out.writeByte(tempList.size()); 
					
					for (int pos : tempList) {
						out.writeInt(pos);
						positions ++;
					}
				} else {
					out.writeInt(hash1);
					pieces++;
					// Marker for a dropped hash; no positions follow, and it adds nothing to
					// positions.
					out.writeByte(255);
				}
			}
			
			temp = null;
			tempList.clear();
			tempList = null;
			out.close();
		
			// Overwrites the two zero counts that sit right after the 4-byte version.
			RandomAccessFile ra = new RandomAccessFile(index, "rw");
			ra.seek(4L);
			ra.writeInt(pieces);
			ra.writeInt(positions);
			ra.close();
			
		} catch (Exception e) {
			Utils.logException(e);
		}
		Utils.info("index file created");
	}
}
