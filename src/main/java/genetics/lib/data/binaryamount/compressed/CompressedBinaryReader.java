/*
 * Reads values one reference position at a time from a file produced by CompressedBinaryWriter.
 * The constructor reads the header and then the first region header, which holds a start position
 * and a count of stored values. getAmount keeps its own position counter. It returns zero outside
 * stored regions, reads an unsigned 16-bit value inside one, and reads the next region header once
 * the counter passes a region's end.
 */
package genetics.lib.data.binaryamount.compressed;

import com.sun.media.sound.InvalidDataException;

import genetics.lib.data.binaryamount.interfaces.SequentalBinaryAmountReader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CompressedBinaryReader implements SequentalBinaryAmountReader {
	
	private final DataInputStream in;
	
	private long length = 0;
	private int regionStart = -1;
	private int regionLength = -1;
	private long currentPosition = 0;
	private long indexPosition = 0;
	private int referenceStart = -1;

	
	public CompressedBinaryReader(File file) throws IOException, InvalidDataException{
		in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		readHeader();
		readRegionHeader();
	}
	
	private void readHeader() throws IOException, InvalidDataException{
		byte magicKeyword=in.readByte();
		in.readByte(); // Skip version number
		if (magicKeyword != CompressedBinaryWriter.ID) throw new InvalidDataException("Input file does not contain correct key");
		length  = in.readLong();
		indexPosition  = in.readLong();
		in.readLong(); // Skip overview offset
		referenceStart = in.readInt();
		in.readInt(); // Skip overview length
		in.readInt(); // Skip overview resolution
	}

	private void readRegionHeader() throws IOException{
		// A reference start of -1 means no value was stored, so the file has no region header to
		// read.
		if (referenceStart != -1){
			regionStart  = in.readInt();
			regionLength = in.readInt();
		}
	}
	
	@Override
	public void close() throws IOException {
		in.close();
	}
	
	
	@Override
	public int getAmount() throws IOException {
		int value = 0;
		if (currentPosition < length && currentPosition >= regionStart){
			if (currentPosition < regionStart + regionLength){
				value = in.readUnsignedShort();
			} else {
				readRegionHeader();
			}
		}
		currentPosition++;
		return value;
	}
	
	/**
	 * Only the counter moves, not the stream, so the next read still comes from wherever the
	 * stream stands.
	 */
	public void setPosition(long position){
		currentPosition = position;
	}

	@Override
	public long getLength() {
		return length;
	}

}
