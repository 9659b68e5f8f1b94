/*
 * Gives random access to a file produced by CompressedBinaryWriter by mapping it read-only into
 * memory. The constructor parses the fixed header and loads the sparse index of (reference
 * position, file offset) pairs. getRegion starts at the nearest index entry at or before the
 * requested position, walks region headers forward and fills an int array, leaving zero wherever
 * nothing was stored. The resolution variant reduces a range to per-bucket maxima, taken from raw
 * values or from the stored overview.
 */
package genetics.lib.data.binaryamount.compressed;

import com.sun.media.sound.InvalidDataException;

import genetics.lib.data.binaryamount.interfaces.BinaryRandomAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

public class CompressedBinaryReaderRandomAccess implements BinaryRandomAccess {
	
	private final FileInputStream stream;
	private final MappedByteBuffer in;
	
	private long referenceLength = 0;
	private long indexPosition = 0;
	private long overviewPosition = 0;
	private int  overviewStart = 0;
	private int  overviewLength = 0;
	private final IndexEntry[] index;
	private int  overviewResolution = 0;

	
	@SuppressWarnings("resource")
	public CompressedBinaryReaderRandomAccess(File file) throws IOException, InvalidDataException{
		stream = new FileInputStream(file);
		FileChannel channel = stream.getChannel();
		in=channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
		parseHeader();
		this.index = loadIndex();
	}
	
	/**
	 * Field order matches the writer's header: key byte, version byte, three longs and three ints,
	 * 38 bytes in all.
	 */
	private void parseHeader() throws IOException, InvalidDataException{
		byte magicKeyword=in.get();
		in.get(); // Skip version number
		if (magicKeyword != CompressedBinaryWriter.ID) throw new InvalidDataException("Input file does not contain correct key");
		referenceLength  = in.getLong();
		indexPosition  = in.getLong();
		overviewPosition  = in.getLong();
		overviewStart  = in.getInt();
		overviewLength  = in.getInt();
		overviewResolution = in.getInt();
	}
	
	private IndexEntry[] loadIndex() throws IOException{
		in.position((int)indexPosition);
		int indexSize = in.getInt();
		IndexEntry[] index = new IndexEntry[indexSize];
		for (int i = 0; i < index.length; i++){
			index[i] = new IndexEntry(in.getInt(), in.getLong());
		}
		return index;
	}
	
	@SuppressWarnings("restriction")
	@Override
	public void close() throws IOException {
		// The mapping is released through the buffer's cleaner when one is reachable; any failure
		// is ignored, and a garbage collection is then requested.
		stream.close();
		try 
	    {
	    	DirectBuffer bb = (DirectBuffer) in;
	    	Cleaner cleaner = bb.cleaner();
	    	if (cleaner != null) cleaner.clean();
	    } catch (Exception ignored) { }
		System.gc();
	}
	
	@Override
	public long getLength() {
		return referenceLength;
	}
	
	@Override
	public int[] getRegion(int pos, int length) throws IOException {
		if (length <= 0) return new int[0];
		// The probe carries only the position, since entries compare by reference position alone.
		// A miss is decoded to the entry before the insertion point: for starts [0, 6000, 12000],
		// pos 7000 gives -3, then 2, then entry 1 at 6000. A pos before every entry clamps to 0.
		int indexPos = Arrays.binarySearch(index, new IndexEntry(pos, -1));
		if (indexPos < 0){
			indexPos++;
			indexPos *= -1;
			indexPos = Math.max(0, indexPos - 1);
		}
		int[] values = new int[length];
		
		// Positions at or past the reference length, or a range ending before the first stored
		// position, hold no data, so the zero-filled array is returned without reading.
		if (pos >= referenceLength || (pos+length) < overviewStart){
			return values;
		}

		in.position((int)index[indexPos].filePosition);
		int currentPosition = index[indexPos].referencePosition;
		
		int currentRegionStart =  in.getInt();
		int currentRegionLength = in.getInt();
		
		/* First seek to start */
		while (currentPosition < pos){
			if (currentRegionStart <= pos && currentRegionStart + currentRegionLength > pos){
				// Each stored value takes two bytes, so pos lies (pos - start)*2 bytes into the
				// current region's data.
				in.position(in.position() + (pos - currentRegionStart)*2);
				currentPosition = pos;
			} else {
				int newPos = in.position() + currentRegionLength*2;
				if (newPos > this.indexPosition) return values;
				in.position(newPos);
				currentRegionStart =  in.getInt();
				currentRegionLength = in.getInt();
				if (pos < currentRegionStart){
					// pos lies in the gap before this region, so reading starts at pos and the gap
					// yields zeros below.
					currentPosition = pos;
				} else {
					currentPosition = currentRegionStart;
				}
			}
		}
		
		/* Load data until end */
		int i = Math.max(0, currentPosition - pos);
		while (i < length && currentPosition < referenceLength){
			// Positions before the current region keep the array's default zero. At a region's end
			// the next header is read and the same position is tested again.
			if (currentPosition >= currentRegionStart){
				if (currentPosition < currentRegionStart + currentRegionLength){
					int tempLength = Math.min(1, 1);
					byte[] bytes = new byte[tempLength * 2];
					in.get(bytes);
				
					ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
					ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
					short[] shortValues = new short[tempLength];
					shortBuffer.get(shortValues, 0, tempLength);
					for (int loop = 0; loop < tempLength; loop++){
						// Values were written as big-endian shorts, and the mask restores the
						// unsigned range 0 to 65535.
						values[i+loop] = shortValues[loop] & 0xffff;
					}
					currentPosition += tempLength;
					i += tempLength;
				} else {
					currentRegionStart =  in.getInt();
					currentRegionLength = in.getInt();
				}
			} else {
				currentPosition++;
				i++;
			}
		}
		return values;
	}
	
	private int[] getOverview(int position, int length) throws IOException {
		if (overviewStart == -1){
			return new int[0];
		}
		if (position < overviewStart){
			position = overviewStart;
		}
		// Each overview entry is a two-byte maximum over overviewResolution positions counted from
		// overviewStart. With start 100, resolution 500 and position 1300, this gives entry 2 at
		// overviewPosition + 4.
		int overviewOffset = (position - overviewStart) / overviewResolution;
		if (overviewPosition+overviewOffset*2 >= in.limit()) return new int[0];
		in.position((int)(overviewPosition+overviewOffset*2));
		int compressedLength = length / overviewResolution; // Raw length to compressed length
		compressedLength = Math.max(0, Math.min(compressedLength, overviewLength - overviewOffset));
		int[] values = new int[compressedLength];
		byte[] overviewBytes = new byte[values.length * 2];
		ByteBuffer byteBuffer = ByteBuffer.wrap(overviewBytes);
		ShortBuffer shorts = byteBuffer.asShortBuffer();
		in.get(overviewBytes);
		for (int i = 0; i < values.length; i++){
			values[i] = shorts.get() & 0xffff;
		}
		return values;
	}
	

	@Override
	public int[] getRegion(int pos, int length, int resolution) throws IOException{
		if (resolution == length) return this.getRegion(pos, length);
			// Each output value is the maximum over one bucket of part positions. Length 10000 at
			// resolution 10 gives part 1000, read from two overview entries, while length 100
			// gives part 10, read raw.
			double part = length / (double)resolution;
			int[] values = new int[resolution];
			for (int i = 0; i < resolution; i++){
				int[] temp;
				if (part < overviewResolution){
					temp = this.getRegion((int)(pos + i*part), Math.max(1, (int)part));
				} else {
					temp = this.getOverview((int)(pos + i*part), (int)(part));
				}
				int max = 0;
				for (int value : temp){
					max = Math.max(value, max);
				}
				values[i] = max;
			}
			return values;
	}

	@Override
	public int getAmount(int pos) throws IOException {
		return this.getRegion(pos, 1)[0];
	}


}
