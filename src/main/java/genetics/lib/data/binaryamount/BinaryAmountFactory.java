/*
 * Chooses which implementation handles an amount file: writers are always the compressed kind,
 * while readers first try the compressed format and fall back to the legacy uncompressed readers
 * when the compressed constructor throws InvalidDataException. Any other IOException reaches the
 * caller unchanged.
 */
package genetics.lib.data.binaryamount;

import com.sun.media.sound.InvalidDataException;

import genetics.lib.data.binaryamount.compressed.CompressedBinaryReader;
import genetics.lib.data.binaryamount.compressed.CompressedBinaryReaderRandomAccess;
import genetics.lib.data.binaryamount.compressed.CompressedBinaryWriter;
import genetics.lib.data.binaryamount.interfaces.BinaryRandomAccess;
import genetics.lib.data.binaryamount.interfaces.SequentalBinaryAmountReader;
import genetics.lib.data.binaryamount.interfaces.SequentialBinaryWriter;

import java.io.File;
import java.io.IOException;

public class BinaryAmountFactory {

	public static SequentialBinaryWriter createSequentialWriter(File file, int offset) throws IOException {
		return new CompressedBinaryWriter(file);
	}
	
	/**
	 * A file rejected by the compressed reader is reopened in the legacy layout and read front to
	 * back.
	 */
	public static SequentalBinaryAmountReader createSequentialReader(String file) throws IOException  {
		try{
			return new CompressedBinaryReader(new File(file));
		} catch(InvalidDataException ex){
			//use old uncompressed file
			return new BinaryAmountSequentialReader(file);
		} catch(IOException ex){
			throw ex;
		}		
	}
	
	/**
	 * The offset only reaches the legacy reader, where positions below it read as zero.
	 */
	public static BinaryRandomAccess createRandomAccessReader(String file, int offset) throws IOException  {
		try{
			return new CompressedBinaryReaderRandomAccess(new File(file));
		} catch(InvalidDataException ex){
			//use old uncompressed file
			return new BinaryAmountReader(file, offset);
		} catch(IOException ex){
			throw ex;
		}		
	}
}
