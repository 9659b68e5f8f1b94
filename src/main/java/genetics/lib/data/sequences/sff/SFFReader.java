/*
 * Parses SFF flowgram files into FastqRecords. The constructor reads the common header once,
 * taking the read count and flows per read from it, then parses the first read as lookahead;
 * next() keeps reading until that count is reached. Bases outside the clip ranges are lowercased,
 * and with setClip(true) they are cut together with their qualities. Sizes taken from the file
 * pass through checkedSize before any array is allocated. Progress is reads consumed over the
 * header's read count.
 */
package genetics.lib.data.sequences.sff;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.tools.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class SFFReader implements RawDataReader {

	private static final int READ_BUFFER_SIZE = 1024 * 1024 * 8;
	private final File sourceFile;
	private FastqRecord next;
	private DataInputStream in;
	private short numberOfFlowsPerRead;
	private long totalReads = 0;
	private long read = 0;
	private boolean clip = false;
	private short[] flowgramValues;
	private boolean readFailed = false;

	public SFFReader(File sourceFile) {
		this.sourceFile = sourceFile;
		try{
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(sourceFile), READ_BUFFER_SIZE));
			readHeader(in);
			next = readNext();
		}
		catch(FileNotFoundException e){
			Utils.logException(e);
		}
		catch(IOException e){
			Utils.logException(e);
		}
	}

	@SuppressWarnings("unused")
	private void readHeader(DataInputStream in) throws IOException {

		// DataInputStream reads every multi-byte field big-endian.
		final byte[] magicNumber = new byte[4];
		in.read(magicNumber);
		System.out.println("magic: " + new String(magicNumber));

		final byte[] version = new byte[4];
		in.read(version);

		final long indexOffset = in.readLong();
		final int indexLength = in.readInt();

		totalReads = in.readInt();
		System.out.println("number of reads " + totalReads);

		short headerLength = in.readShort();
		short keyLength = in.readShort();
		numberOfFlowsPerRead = in.readShort();
		System.out.println("numberOfFlowsPerRead " + numberOfFlowsPerRead);

		final byte flowgramFormatCode = in.readByte();

		System.out.println("flowgramFormatCode " + flowgramFormatCode);

		final byte[] flowChars = new byte[checkedSize(numberOfFlowsPerRead)];
		in.read(flowChars);

		// read the known bases
		final byte keySequence[] = new byte[checkedSize(keyLength)];
		in.read(keySequence);

		// skip the padding
		int realHeaderLength = 31 + numberOfFlowsPerRead + keyLength;
		// The fixed fields read so far total 31 bytes (4+4+8+4+4+2+2+2+1).
		final byte[] padding = new byte[checkedSize(headerLength - realHeaderLength)];
		in.read(padding);

		flowgramValues = new short[numberOfFlowsPerRead];
	}

	@SuppressWarnings("unused")
	private FastqRecord readNext() throws IOException {

		final short headerLength = in.readShort();
		final short nameLength = in.readShort();
		// The base count comes from the file, so the check below uses long arithmetic to keep 3
		// times it from overflowing int.
		final int numberOfBases = in.readInt();
		// bases, qualities and flowgram indexes together take 3 bytes per base
		checkedSize(3L * numberOfBases);

		final short clipQualLeft = in.readShort();
		final short clipQualRight = in.readShort();
		final short clipAdapterLeft = in.readShort();
		final short clipAdapterRight = in.readShort();

		final byte[] name = new byte[checkedSize(nameLength)];
		in.read(name);

		// skip the padding
		final short realHeaderLength = (short) (16 + nameLength);
		byte[] padding = new byte[checkedSize(headerLength - realHeaderLength)];
		in.read(padding);

		FastqRecord record = new FastqRecord();
		record.setHeader(name);

		// Skips the flowgram values (two bytes per flow) and then one flow index byte per base;
		// skipBytes may skip less than asked, hence the loops.
		int skip = 2 * numberOfFlowsPerRead;
		while(skip > 0){
			skip -= in.skipBytes(skip);
		}

		skip = numberOfBases;
		while(skip > 0){
			skip -= in.skipBytes(skip);
		}

		final byte[] data = new byte[2 * numberOfBases];
		in.read(data);

		byte[] bases = Arrays.copyOfRange(data, 0, numberOfBases);
		byte[] quality = Arrays.copyOfRange(data, numberOfBases, 2 * numberOfBases);

		// Clip positions are 1-based with 0 as unset. Example: 100 bases with quality clips 5 and
		// 90 and adapter clips 0 give start 4 and end 90, so bases 0-3 and 90-99 are lowercased,
		// and with clip on 86 remain.
		final int start = Math.max(0, Math.max(clipQualLeft - 1, clipAdapterLeft - 1));
		for(int i = 0 ; i < start ; i++){
			// Adding 'a'-'A' lowercases uppercase letters; bytes at or above 'a' are left alone.
			if(bases[i] < 'a'){
				bases[i] += ('a' - 'A');
			}
		}

		int end = numberOfBases;
		if(clipQualRight != 0){
			end = Math.min(end, clipQualRight);
		}

		if(clipAdapterRight != 0){
			end = Math.min(end, clipAdapterRight);
		}

		for(int i = end ; i < numberOfBases ; i++){
			if(bases[i] < 'a'){
				bases[i] += ('a' - 'A');
			}
		}

		if(clip){

			bases = trim(bases, start, end);
			quality = trim(quality, start, end);
		}

		record.setRead(bases);
		record.setQuality(getFastqQuality(quality));

		final int dataLength = (2 * numberOfFlowsPerRead) + 3 * numberOfBases;
		// The data section is padded to a multiple of 8, e.g. 400 flows and 250 bases give 800+750
		// = 1550 bytes, remainder 6, so 2 padding bytes.
		final int dataPadding = (8 - (dataLength % 8)) % 8;
		padding = new byte[dataPadding];
		in.read(padding);
		read++;
		return record;
	}

	private int checkedSize(long size) throws IOException {
		final long maxArray = Integer.MAX_VALUE - 8;
		final long available = sourceFile.length();
		// No single field can exceed the file size; when length() gives 0, only the array limit
		// applies.
		final long limit = available > 0 ? Math.min(available, maxArray) : maxArray;
		if(size < 0 || size > limit){
			throw new IOException("Invalid size in SFF file " + sourceFile + ": " + size);
		}
		return (int) size;
	}

	private byte[] trim(byte[] data, int start, int end) {

		// Returns the same array when nothing is cut, avoiding a copy.
		if(start == 0 && end == data.length){
			return data;
		}
		else{
			return Arrays.copyOfRange(data, start, end);
		}
	}

	private String getFastqQuality(byte[] quality) {
		final StringBuilder qualityString = new StringBuilder(quality.length);
		for(byte q : quality){
			// Quality bytes are Phred values; adding 33 gives FASTQ characters.
			qualityString.append((char) (33 + q));
		}
		return qualityString.toString();
	}

	@Override
	public FastqRecord next() {
		FastqRecord temp = next;

		try{
			// Once the header's read count is reached, no further bytes are parsed.
			if(read < totalReads){
				next = readNext();
			}
			else{
				next = null;
			}
		}
		catch(IOException e){
			Utils.logException(e);
			readFailed = true;
			next = null;
		}
		return temp;
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public boolean hasErrors() {
		// True when the stream could not be opened or a record could not be read.
		return in == null || readFailed;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	@Override
	public File getFile() {
		return sourceFile;
	}

	@Override
	public double getAdvancement() {
		// -1 signals that no read count is known, e.g. when the header could not be read.
		if(totalReads == 0){
			return -1.0;
		}
		else{
			return (double) read / (double) totalReads;
		}
	}

	/**
	 * The first record is parsed in the constructor, so clipping applies only from the second
	 * record on.
	 */
	public void setClip(boolean clip) {
		this.clip = clip;
	}
}
