/*
 * Answers random-position queries on the legacy uncompressed amount file. The constructor reads
 * the header and locates every stored level; single positions and exact regions come from level 0,
 * and downsampled regions come from a coarser level as the maximum over each bin. Positions are
 * shifted by offset, so the first offset positions read as zero, and values come back as unsigned
 * 16-bit ints.
 */
package genetics.lib.data.binaryamount;

import genetics.lib.data.binaryamount.interfaces.BinaryRandomAccess;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class BinaryAmountReader implements BinaryRandomAccess {
	private String file;
	private RandomAccessFile in;
	private long[] length;
	/**
	 * Byte position of the first value in each level, just past that level's count; length holds
	 * the matching value counts, with index 0 the full-resolution data.
	 */
	private long[] levelPos;
	private long treeLevelSize = -1;
	private short levels = 0;
	private final int offset;
	
	public BinaryAmountReader(String file, int offset) throws IOException {
		this.file = file;
		this.offset = offset;
		initRead();
	}
	
	private void initRead() throws IOException {
		if(in==null)
			in = new RandomAccessFile(file,"r");
		treeLevelSize = in.readLong();
		long tempLength = in.readLong();
		levels = in.readShort();
		length = new long[levels+1];
		length[0] = tempLength;
		levelPos = new long[levels+1];
		levelPos[0] = BinaryFileWriter.SIZE_LENGTH;
		long total = tempLength;
		for(int i=0;i<levels;i++){
			// Each later level is preceded by a long holding its count; with 1000 base values,
			// level 1's count sits at 10 + 8 + 2000 = 2018 and its values start at 2026.
			long pos = 10 + 8*(i+1) + total * 2;
			levelPos[i+1] = pos + 8;
			in.seek(pos);
			length[i+1] = in.readLong();
			total += length[i+1];
		}
		Utils.info("File has " + levels + " levels");
	}
	
	@Override
	public long getLength(){
		return offset + length[0];
	}
	
	@Override
	public int getAmount(int pos) throws IOException{
		return getRegion(pos, 1)[0];
	}
	
	@Override
	public int[] getRegion(int pos, int length) throws IOException{
		if(length<=0)
			return new int[0];
		short[] region = new short[length];
		// A region that ends before the offset holds only zeros.
		if(pos + length < this.offset)
			return new int[length];
		pos -=  this.offset;
		
		int offset = 0;
		
		// With offset 100, pos 90 and length 20, pos becomes -10, so the first 10 slots stay zero
		// and file values 0..9 fill slots 10..19.
		if(pos<0){
			offset = -pos;
			pos = 0;
		}
		in.seek(levelPos[0] + pos*2);
		byte[] shorts = new byte[length*2];
		in.read(shorts);
		ByteBuffer byteBuffer = ByteBuffer.wrap(shorts);
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		shortBuffer.get(region, offset, length-offset);
		shorts=null;
		byteBuffer=null;
		shortBuffer=null;
		int[] temp = new int[length];
		for(int i=0;i<temp.length;i++)
			temp[i] = region[i]&0xffff;
		return temp;
	}
	
	@Override
	public int[] getRegion(int pos, int length, int resolution) throws IOException{
		if(length==0)
			return new int[0];
		if(length==resolution)
			return getRegion(pos, length);
		pos-=offset;
		short[] region = new short[resolution];
		// Bins are measured in base positions and then rescaled to the chosen level; with level
		// size 50, length 10000 and resolution 100, bin 100 selects level 1 and each output value
		// spans 2 level-1 values.
		double realBin = length/(double)resolution;
		double bin = Math.ceil(realBin);
		long baseLocation = 0;
		int level = 0;
		// pick the deepest tree level whose bin size does not exceed the requested bin
		while(level<this.length.length){
			if(bin<Math.pow(treeLevelSize,level))
				break;
			level++;
		}
		level = Math.max(0, level-1);
		baseLocation = levelPos[level];
		baseLocation += (int)(pos/Math.pow(treeLevelSize,level))*2;
		bin/=Math.pow(treeLevelSize,level);
		realBin/=Math.pow(treeLevelSize,level);
		int binRounded = (int)bin;
		for(int i=0;i<region.length;i++){
			// Each bin's start is floor(i*realBin) computed afresh, so fractional bin widths do
			// not drift; the read is capped at binRounded values and at the level's end.
			int base = (int)(i*realBin);
			long start = baseLocation + base*2;
			long end = Math.min(start + (long)Math.min(binRounded, (length-base))*2, levelPos[level] + this.length[level]*2);
			start = Math.max(start, levelPos[level]);
			long value = 0;
			// Bins past the end of the chosen level, or before its start, stay 0.
			if(start < end){
				in.seek(start);
				byte[] shorts = new byte[(int)(end-start)];
				in.read(shorts);
				ByteBuffer byteBuffer = ByteBuffer.wrap(shorts);
				ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
				for(int s=0;s<shorts.length/2;s++){
					value = Math.max(value, shortBuffer.get(s)&0xffff);
				}
			} else {
				System.out.println(start + " " + levelPos[level]+ " " + (this.length[level]*2) + " " + level);
			}
			region[i] = (short)value;
		}
		int[] temp = new int[region.length];
		for(int i=0;i<temp.length;i++)
			temp[i] = region[i]&0xffff;
		return temp;
	}

	@Override
	public void close() throws IOException {
		if(in!=null){
			in.close();
		}
	}
	
	
}
