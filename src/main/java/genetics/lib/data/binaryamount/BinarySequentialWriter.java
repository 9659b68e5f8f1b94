/*
 * Writes a legacy amount file front to back through a buffered stream: the constructor writes an
 * all-zero 18-byte header, repeat and addAmount append values capped at 65535, and close(true)
 * closes the stream and lets the inherited createTree fill in the header and append the coarser
 * levels. Position-based updates are not supported and only log a warning.
 */
package genetics.lib.data.binaryamount;

import genetics.lib.data.binaryamount.interfaces.SequentialBinaryWriter;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class BinarySequentialWriter extends BinaryFileWriter implements SequentialBinaryWriter {
	/**
	 * Hides the superclass channel; createTree reopens the file by name, so only this stream
	 * carries the base values.
	 */
	private DataOutputStream out;
	private final String file;
	/**
	 * Starts at offset, so getPosition reports positions in offset coordinates while
	 * currentPosition - offset counts the values written.
	 */
	private int currentPosition=0;
	private final int offset;
		
	public BinarySequentialWriter(String file, int offset) throws IOException {
		this(file, LEVEL_RESOLUTION, MIN_LEVEL_SIZE, offset);		
	}
	
	public BinarySequentialWriter(File output, int offset) throws IOException {
		this(output.getAbsolutePath(), offset);
	}

	public BinarySequentialWriter(String file, int levelSize, int minLevelSize, int offset) throws IOException{
		this.treeLevelSize = levelSize;
		this.minLevelSize = minLevelSize;
		this.file = file;
		this.offset = offset;
		this.currentPosition = offset;
		FileTools.createFile(file);
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream( file)));
		out.writeLong(0); //tree level size
		out.writeLong(0); //number of values
		out.writeShort(0); //number of levels
	}
	
	
	@Override
	public void repeat(int count, int amount)throws IOException{
		// Only values above 65535 are capped; a negative amount keeps its low 16 bits, so -1 is
		// stored as 65535.
		if(amount>0xffff)
			amount=0xffff;
		short shortAmount = (short)(amount & 0xffff);
		byte[] shorts = new byte[count*2];
		ByteBuffer byteBuffer = ByteBuffer.wrap(shorts);
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		for(int i=0;i<count;i++){
			shortBuffer.put(shortAmount);
		}
		out.write(shorts);
		currentPosition+=count;
	}
	
	public void addAmount(int amount) throws IOException{
		if(amount>0xffff)
			amount=0xffff;
		out.writeShort((short)(amount & 0xffff));
		currentPosition++;
	}
			
	@Override
	public int getPosition(){
		return currentPosition;
	}

	public void setAmount(int pos, int amount) throws IOException {
		Utils.warning("Not supported operation BinarySequentialWriter::setAmount");
	}

	@Override
	public void addAmount(int pos, short amount, int length) throws IOException{
		Utils.warning("Not supported operation BinarySequentialWriter::addAmount");
	}

	
	@Override
	public void close(boolean tree) throws IOException{
		out.close();
		Utils.info("written "  + (currentPosition - offset));
		if(tree)
			createTree(file, currentPosition - offset);
	}
	
	@Override
	public void close() throws IOException{
		close(true);
	}
	
}
