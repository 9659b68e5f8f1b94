/*
 * Opens an SCF file and reads its header at once: four bytes are checked against ".scf", then
 * three big-endian ints follow, of which the first is kept as samples and the third as bases. The
 * stream stays open until close.
 */
package genetics.lib.data.sanger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.activation.UnsupportedDataTypeException;

import org.cojen.dirmi.io.BufferedInputStream;

public class SCFFileReader extends AbstractSangerFileReader {

    private static final byte[] MAGIC_NUMBER = ".scf".getBytes();

    private DataInputStream in;
    
    private int samples;
    private int bases;
    
    public SCFFileReader(String file) throws IOException {
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(file))));
        readHeader();
    }
    
    private void readHeader() throws IOException {
        byte[] magicNumber = new byte[4];
        in.read(magicNumber);
        // A mismatch throws UnsupportedDataTypeException out of the constructor, so no reader is
        // returned.
        if (!Arrays.equals(magicNumber, MAGIC_NUMBER)) {
            throw new UnsupportedDataTypeException();
        }
        
        samples = in.readInt();
        // This int is read and dropped so that bases comes from the third int.
        in.readInt();
        bases = in.readInt();
    }
    
    public int getSamples() {
        return samples;
    }
    
    public int getBases() {
        return bases;
    }
    
    @Override
    public void close() throws IOException {
        in.close();
    }
    
}
