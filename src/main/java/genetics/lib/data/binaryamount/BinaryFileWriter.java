/*
 * Builds a legacy amount file in place: the constructor deletes any old file and zero-fills room
 * for the requested values after the 18-byte header, the addAmount methods read a range, add to
 * each stored value and write it back, and close(true) closes the channel and calls createTree.
 * createTree fills in the header and appends coarser levels, each holding averages of
 * treeLevelSize values of the level below; BinarySequentialWriter reuses it after streaming the
 * base values itself.
 */
package genetics.lib.data.binaryamount;

import genetics.lib.tools.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public class BinaryFileWriter {
	private String file;
	private FileChannel out;
	
	public static final int SIZE_LENGTH = 18; //8 (tree level size) + 8 (number of shorts) + 2 (number of levels)
	public static final int AMOUNT_LENGTH = 2;
	
	protected int treeLevelSize;
	protected int minLevelSize;
	/**
	 * Count of values zero-filled so far; close passes it to createTree as the base level's size.
	 */
	private int maxWritten=0;
	
	protected static final int LEVEL_RESOLUTION = 50;
	protected static final int MIN_LEVEL_SIZE = 100;
	public static final boolean USE_MAX_FOR_TREE = true;
	
	protected BinaryFileWriter(){			
	}
	
	public BinaryFileWriter(String file, int length){
		this(file, length, LEVEL_RESOLUTION, MIN_LEVEL_SIZE);
	}
	
	/**
	 * I/O failures here are logged rather than thrown, leaving the writer without an open channel.
	 */
	public BinaryFileWriter(String file, int length, int levelSize, int minLevelSize){
		this.file = file;
		this.treeLevelSize = levelSize;
		this.minLevelSize = minLevelSize;
		try {
			new File(file).delete();
			out = new RandomAccessFile(file,"rw").getChannel();
			clearArea(length);
		} catch (IOException e) {
			Utils.logException(e);
		}
	}
	
	private void clearArea(int end) throws IOException{
		if(end<=maxWritten)
			return;
		synchronized(this){
			int written=0;
			// Only the range past maxWritten is written; growing from 0 to 100000 values writes
			// 200000 zero bytes as chunks of 128000 and 72000.
			int toWrite = 2*(end - maxWritten);
			while(written<toWrite){
				ByteBuffer buffer = ByteBuffer.allocate(Math.min(toWrite - written, 128000));
				out.write(buffer, SIZE_LENGTH + maxWritten*2 + written);
				written+=buffer.capacity();
			}
			maxWritten = end;
		}
	}
	
	public void addAmount(int pos, short[] values, int start, int stop) throws IOException{
		int length = stop-start;
		pos+=start;
		ByteBuffer byteBuffer = ByteBuffer.allocate(length*2);
		out.read(byteBuffer, SIZE_LENGTH + pos*AMOUNT_LENGTH);
		byteBuffer.rewind();
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		short[] original = new short[length];
		for(int i=0;i<length;i++){
			int temp = shortBuffer.get()&0xffff;
			// The sum is kept modulo 65536, so a stored 65535 plus 2 becomes 1.
			original[i] = (short) ((temp + values[start + i]) & 0xffff);
		}
		ShortBuffer shortBufferOut = ShortBuffer.wrap(original);
		ByteBuffer byteBufferOut = ByteBuffer.allocate(length*AMOUNT_LENGTH);
		for(int i=0;i<length;i++){
			byteBufferOut.putShort(shortBufferOut.get());
		}
		byteBufferOut.rewind();
		out.write(byteBufferOut, SIZE_LENGTH + pos*AMOUNT_LENGTH);
	}
	
	/**
	 * Adds one amount to length consecutive values starting at pos, with the same modulo 65536
	 * wraparound.
	 */
	public void addAmount(int pos, short amount, int length) throws IOException{
		long position = SIZE_LENGTH + pos*AMOUNT_LENGTH;
		ByteBuffer byteBuffer = ByteBuffer.allocate(length*2);
		out.read(byteBuffer, position);
		byteBuffer.rewind();
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		short[] original = new short[length];
		for(int i=0;i<length;i++){
			original[i] = (short) (((shortBuffer.get()&0xffff) + amount) & 0xffff);
		}
		ShortBuffer shortBufferOut = ShortBuffer.wrap(original);
		ByteBuffer byteBufferOut = ByteBuffer.allocate(length*AMOUNT_LENGTH);
		for(int i=0;i<length;i++){
			byteBufferOut.putShort(shortBufferOut.get());
		}
		byteBufferOut.rewind();
		out.write(byteBufferOut, position);
	}
	
	
	public void close(boolean tree) throws IOException{
		out.close();
		out=null;
		if(tree)
			createTree(file, maxWritten);
	}
	
	
	protected void createTree(String file, int totalSize) throws IOException {
		
		RandomAccessFile outRandom = new RandomAccessFile(file, "rw");
		FileOutputStream outstream = new FileOutputStream(file, true);
		FileChannel outChannel = outstream.getChannel();
		DataOutputStream outBuffered = new DataOutputStream(new BufferedOutputStream( outstream));
		
		// The header is written through a separate handle at the file start, while levels are
		// appended through the stream opened in append mode.
		outRandom.writeLong(treeLevelSize);
		long size = totalSize;
		outRandom.writeLong(size);

		FileInputStream inStream = new FileInputStream(file);
		DataInputStream in = new DataInputStream(new BufferedInputStream( inStream));
		outChannel.position(SIZE_LENGTH + size * 2);
		int levels = 0;
		// Skipping 10 bytes and then reading a long lands on the first base value; every later
		// level begins with its count, consumed by the same readLong.
		in.skip(10);
		long levelSize = (long) Math.ceil(size/(double)treeLevelSize);
		// Levels stop once the next would hold fewer than minLevelSize values or would not shrink;
		// with 1000000 values, level size 50 and minimum 100, levels of 20000 and 400 are written
		// and 8 is rejected.
		while(levelSize>=minLevelSize && size!=levelSize){
			outBuffered.writeLong(levelSize);
			in.readLong();
			for(int loop=0;loop<levelSize;loop++){
				long value = 0;
				// The last group of a level may hold fewer than treeLevelSize values, and the
				// integer mean divides by the actual count.
				byte[] shorts = new byte[(int)Math.min(treeLevelSize, (size-(loop*treeLevelSize)))*2];
				in.read(shorts);
				ByteBuffer byteBuffer = ByteBuffer.wrap(shorts);
				ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
				for(int i=0;i<shorts.length/2;i++){
					value += shortBuffer.get()&0xffff;
				}
				value = value / (shorts.length/2);
				if(value>0xffff)
					value = 0xffff;
				outBuffered.writeShort((short)(value & 0xffff));
			}
			size = levelSize;
			levelSize = (long) Math.ceil(size/(double)treeLevelSize);
			levels++;
			// Flushing puts this level on disk before the next pass reads it back through in.
			outBuffered.flush();
		}
		outRandom.seek(16); //put back the levels. We do not know how many apriori
		outRandom.writeShort(levels);
		Utils.info("we have " + levels + " levels");
		outBuffered.close();
		outRandom.close();
		in.close();
	}
}
