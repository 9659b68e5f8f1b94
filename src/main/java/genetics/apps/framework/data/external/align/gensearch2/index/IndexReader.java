package genetics.apps.framework.data.external.align.gensearch2.index;

import genetics.lib.tools.Utils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

/**
 * Sequential reader over one memory-mapped index file: a header of three ints, then one record per
 * hash, read in turn by readNext.
 */
public class IndexReader implements Closeable {

    private final FileInputStream in;

    private static final int BUFFER_SIZE = 8192;

    private int hashes = 0;
    private int positions = 0;
    private int version = -1;
    private int index = -1;
    private int hash = 0;
    private int[] hashPositions;
    public boolean valid = false;

    public IndexReader(String fasta, String chromosomeName, String geneName,
            int pieceLength) throws IOException {
        String index = IndexGenerator.getIndexFileName(fasta, chromosomeName,
                geneName, pieceLength);

        in = new FileInputStream(index);
        // The whole file is mapped read-only. Every read advances the buffer position, so the
        // header and the records must be read in file order.
        from = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
                in.getChannel().size());

        readHeader();
        // index starts at -1, so a new reader is valid only when the header reports at least one
        // hash.
        valid = this.index < hashes - 1; // the hashes counter in the header
                                         // data are the TOTAL hashes
        if (!valid) {
            Utils.warning("Reference index is too small: " + hashes);
        }
    }

    private MappedByteBuffer from;

    public static boolean indexExists(String fasta, String referenceName,
            String geneName) {
        // Defaults to a piece length of 12.
        return indexExists(fasta, referenceName, geneName, 12);
    }

    public static boolean indexExists(String fasta, String referenceName,
            String geneName, int pieceLength) {
        File file = new File(IndexGenerator.getIndexFileName(fasta,
                referenceName, geneName, pieceLength));
        if (!file.exists()) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file), BUFFER_SIZE));
            int version = in.readInt();
            in.close();
            // Only the first header int is read here. Any other version counts as no index.
            return version == 18;
        } catch (Exception e) {
            Utils.logException(e);
            return false;
        }
    }

    /**
     * This reads out the header of the index file.
     * 
     * @throws IOException
     */
    public final void readHeader() throws IOException {
        version=from.getInt();
        hashes=from.getInt();
        positions=from.getInt();
    }

    /**
     * Reads the next line (=index) in the stored index
     * 
     * @throws IOException
     */
    public void readNext() throws IOException {
        if (index >= hashes - 1) { // the hashes counter in the header data are
                                   // the TOTAL hashes
            hashPositions = null;
        }
        // Example: with 3 hashes, records 0, 1 and 2 are read, and valid turns false after record
        // 2.
        index++;
        valid = index < hashes - 1; // the hashes counter in the header data are
                                    // the TOTAL hashes
        hash = from.getInt();
       // Masked so the count is read unsigned, from 0 to 255.
       final int hashPositionsCount = from.get() & 0xFF;
       hashPositions = new int[hashPositionsCount];
        if (hashPositionsCount == 1) {
            hashPositions[0]=from.getInt();
        } else if (hashPositionsCount < 255) {
            // Positions are stored as consecutive big-endian ints. wrap() defaults to big-endian
            // like the mapped buffer, so this branch decodes the same way as the single getInt
            // above.
            byte[] hashes = new byte[hashPositionsCount*4];
            from.get(hashes);
            IntBuffer intBuffer = ByteBuffer.wrap(hashes).asIntBuffer();      
            intBuffer.get(hashPositions);              

        }
    }

    /**
     * @return the current hash index
     */
    public int getCurrentHash() {
        return hash;
    }

    /**
     * @return the positions stored for the current hash
     */
    public int[] getCurrentPositions() {
        return hashPositions;
    }

    /**
     * @return how many hashes there are in total
     */
    public int getHashes() {
        return hashes;
    }

    /**
     * @return the total number of positions stored in the index
     */
    public int getTotalPositions() {
        return positions;
    }

    /**
     * @return the current line that is readOut
     */
    public int getCurrentIndex() {
        return index;
    }

    /**
     * @return true if the end hasn't been reached
     */
    public boolean isValid() {
        return valid;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void close() throws IOException {
        in.close();
        try {
			// Unmaps the file at once instead of waiting for garbage collection. Any failure here
			// is ignored because these are JDK-internal classes.
			DirectBuffer db = (DirectBuffer) from;
			Cleaner cleaner = db.cleaner();
			if (cleaner != null) {
				cleaner.clean();
			}
		} catch (Exception e) {
		}
		System.gc();
    }

}
