/*
 * Writes integer amounts indexed by reference position into a compact file that the two readers
 * here parse. Each run of consecutive positive values becomes a region: its start, its count, then
 * one unsigned 16-bit value per position; zero values are not stored. A placeholder header is
 * written first. close then writes the last region and an index of region offsets, patches the
 * header through a second handle on the same file, and appends an overview of maxima computed by
 * re-reading the file.
 */
package genetics.lib.data.binaryamount.compressed;

import genetics.lib.data.binaryamount.interfaces.SequentialBinaryWriter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class CompressedBinaryWriter implements SequentialBinaryWriter {
	
	/**
	 * An index entry is added only when a region starts more than this many positions after the
	 * last indexed one.
	 */
	private static final int INDEX_GAPS = 5000;
	private static final int OVERVIEW_RESOLUTION = 500;
	
	public static final byte ID = 23;
	public static final byte VERSION = 1;

	private final DataOutputStream out;
	private final RandomAccessFile randomOut;
	
	private int currentPosition = 0;
	private int currentWrittenPosition = 0;
	private int regionStart = 0;
	private final int regionLength = 0;
	private final long regionLengthPosition = -1;
	private int referenceStart = -1;
	/**
	 * Byte offset of the next write, tracked here because out is buffered; region offsets are
	 * taken from it.
	 */
	private long filePosition = 0;
	private final File file;
	private final List<Integer> outputBuffer = new ArrayList<Integer>();
	private final List<IndexEntry> indexBuffer = new ArrayList<IndexEntry>();
	
	public CompressedBinaryWriter(File file) throws IOException{
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		randomOut = new RandomAccessFile(file, "rw");
		this.file = file;
		out.writeByte(ID);     filePosition += 1; // Key
		out.writeByte(VERSION); filePosition += 1;// File format version
		out.writeLong(0);      filePosition += 8; // Reference length
		out.writeLong(0);      filePosition += 8; // Index offset
		out.writeLong(0);      filePosition += 8; // Overview Offset
		out.writeInt(0);       filePosition += 4; // Overview start position
		out.writeInt(0);       filePosition += 4; // Overview length
		out.writeInt(OVERVIEW_RESOLUTION);        filePosition += 4; // Overview Resolution
	}
		
	public void addValue(int position, int value) throws IOException{
		if (position < currentPosition) throw new InvalidParameterException("Can not add value to previous position");
		currentPosition = position + 1;
		// Zero or negative values still advance the position but are not stored, leaving a gap
		// that readers return as zero.
		if (value <= 0) return;
		if (referenceStart == -1) referenceStart = position;
		// A position not directly after the last stored one starts a new region. For example,
		// values at 10, 11 and then 15 give regions (10, 2) and (15, ...).
		if (currentWrittenPosition != position){
			closeRegion();
			regionStart = position;
		}
		outputBuffer.add(value);
		currentWrittenPosition = currentPosition;
	}
	
	
	private void  closeRegion() throws IOException{
		if (outputBuffer.size() == 0) return;
		long regionFilePointer = filePosition;
		out.writeInt(regionStart);                  filePosition += 4;
		out.writeInt(outputBuffer.size());          filePosition += 4;
		int bufferSize = Math.min(10000,outputBuffer.size());
		byte[] outputBufferBytes = new byte[bufferSize*2];
		ByteBuffer buffer = ByteBuffer.wrap(outputBufferBytes);
		ShortBuffer shorts = buffer.asShortBuffer();
		for (int i = 0; i < outputBuffer.size(); i+=bufferSize){
			int count = Math.min(bufferSize, outputBuffer.size() - i);
			for (int loop = i; loop < i+count; loop++){
				int value = outputBuffer.get(loop);
				// Values above 65535 are clamped so they fit the unsigned 16-bit field.
				if (value > 65535) value = 65535;
				shorts.put((short)(value & 0xffff));
			}
			out.write(outputBufferBytes, 0, count*2);    filePosition += 2*count;
			shorts.clear();
		}
		outputBuffer.clear();
		if (indexBuffer.size() == 0  || regionStart - indexBuffer.get(indexBuffer.size()-1).referencePosition > INDEX_GAPS){
			indexBuffer.add(new IndexEntry(regionStart, regionFilePointer));
		}
	}
	
	private int createIndex() throws IOException{
		out.writeInt(indexBuffer.size());               
		for (IndexEntry entry : indexBuffer){
			out.writeInt(entry.referencePosition);
			out.writeLong(entry.filePosition);
		}
		return indexBuffer.size();
	}
	
	private int createOverview() throws IOException{
		out.flush();
		CompressedBinaryReader reader = new CompressedBinaryReader(file);
		// The reader's stream starts at the first region, which begins at referenceStart, so its
		// counter is set to match.
		reader.setPosition(referenceStart);
		// Positions short of a full block get no entry. First position 100 and last written 1349
		// give (1350 - 100) / 500 = 2 entries.
		int elements = (currentWrittenPosition-referenceStart) / OVERVIEW_RESOLUTION;
		byte[] overviewBytes = new byte[elements * 2];
		ByteBuffer byteBuffer = ByteBuffer.wrap(overviewBytes);
		ShortBuffer shorts = byteBuffer.asShortBuffer();
		for (int i = 0; i < elements; i++){
			int max = 0;
			for (int loop = 0; loop < OVERVIEW_RESOLUTION; loop++){
				max = Math.max(reader.getAmount(), max);
			}
			shorts.put((short)(max & 0xffff));
		}
		randomOut.write(overviewBytes);
		reader.close();
		return elements;
	}

	private void cleanup() throws IOException{
		closeRegion();
		int indexCount = createIndex();
		this.out.flush();
		// Offset 2 skips the key and version bytes. The header must be patched and out flushed
		// before createOverview, because its reader takes the length and first position from the
		// file.
		randomOut.seek(2);
		randomOut.writeLong(currentWrittenPosition);
		randomOut.writeLong(filePosition);
		randomOut.writeLong(filePosition + indexCount*12 + 8);
		randomOut.writeInt(referenceStart);
		long overviewLengthPosition = randomOut.getFilePointer();
		randomOut.seek(filePosition + indexCount*12 + 8);
		int overViewLength = createOverview();
		randomOut.seek(overviewLengthPosition);
		randomOut.writeInt(overViewLength);
		this.out.flush();
	}
	
	@Override
	public void close() throws IOException{
		this.cleanup();
		randomOut.close();
		out.close();
	}

	@Override
	public int getPosition() {
		return currentPosition;
	}

	@Override
	public void repeat(int times, int value) throws IOException {
		for (int i = 0; i < times; i++){
			addValue(currentPosition, value);
		}
		
	}


}
