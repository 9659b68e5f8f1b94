/*
 * Streams the base values of a legacy amount file in order, skipping the tree level size and level
 * count in the header; each getAmount returns the next unsigned 16-bit value, and reads beyond
 * getLength values reach the tree levels stored after them.
 */
package genetics.lib.data.binaryamount;

import genetics.lib.data.binaryamount.interfaces.SequentalBinaryAmountReader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class BinaryAmountSequentialReader implements SequentalBinaryAmountReader {
	private final DataInputStream in;
	private long length=0;
		
	BinaryAmountSequentialReader(String file) throws IOException {
		in = new DataInputStream(new BufferedInputStream(  new FileInputStream(file)));
		in.readLong();
		length = in.readLong();
		in.readShort();
	}

	@Override
	public int getAmount() throws IOException{
		return in.readShort()&0xffff;
	}
	
	@Override
	public long getLength() {
		return length;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
	
}
