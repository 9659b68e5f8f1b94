package genetics.apps.utilities.fastqCompressor;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.tools.DNACompressor;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes fastq record to output.
 *
 */
public class CompressedFastqWriter {

	private DataOutputStream stream;

	/**
	 * Byte totals per section, including each 4-byte length prefix, printed on close.
	 */
	private long header;
	private long qual;
	private long dna;
	
	private int longRepeats;
	private int shortRepeats;
	private int diffCount;
	private int literalCount;
	
	/**
	 * Default constructor
	 * @param output file to write to
	 * @throws FileNotFoundException if the output file can not be opened
	 */
	public CompressedFastqWriter(File output) throws FileNotFoundException{
		this.stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
	}
	
	/**
	 * Saves FastqRecord to output in compressed form.
	 *
	 * @param record FastqRecord
	 * @throws IOException exception
	 */
	public void write(FastqRecord record) throws IOException{
		// The header, DNA, quality order is the record layout that a reader must follow.
		saveHeader(record.getHeader());
		saveDNA(record.getRead());
		saveQuality(record.getQualityAsByteArray());
	}
	
	private void saveHeader(String header) throws IOException{
		this.stream.writeInt(header.length());
		// writeBytes writes one byte per char, so the length prefix equals the byte count.
		this.stream.writeBytes(header);
		this.header += 4 + header.length();
	}
	
	private void saveDNA(String dna) throws IOException{
		byte[] dnaComressed = DNACompressor.compressLong(dna);
		this.stream.writeInt(dnaComressed.length);
		this.stream.write(dnaComressed);
		this.dna += 4 + dnaComressed.length;
	}
	
	private void saveQuality(byte[] qual) throws IOException {
		BitBuffer buffer = new BitBuffer();
		// MAX_VALUE makes the first compared value differ, so it is coded as a literal.
		int last = Integer.MAX_VALUE;
		int repeats = 0;
		for (int i = 0; i < qual.length; i++){
			int diff = last - qual[i];
			if (diff == 0){
				repeats++;
				// Runs reaching 63 are flushed as code 100 with a six-bit count, and counting restarts
				// at zero.
				if (repeats == 63){
					addRepeats(buffer, repeats);
					repeats = 0;
				}
			} else {
				if (repeats > 0){
					addRepeats(buffer, repeats);
					repeats = 0;
				}
				
				
				// diff is nonzero here, so addDiff gets a valid value. Small changes cost 4 bits:
				// prefix 1, sign, abs-1.
				if (Math.abs(diff) <= 4){
					//diff
					buffer.addBit(1);
					buffer.addDiff(diff);
					this.diffCount++;
					
				} else {
					//literal
					buffer.addThreeBits(5);
					buffer.addSixBits(qual[i]);
					this.literalCount++;
				}
			}
			last = qual[i];
		}
		
		if (repeats > 0){
			addRepeats(buffer, repeats);
		}
		
		byte[] bytes = buffer.getBytes();
		// DataOutputStream writes this length prefix as a 4-byte big-endian int.
		this.stream.writeInt(bytes.length);
		this.stream.write(bytes);
		this.qual += 4 + bytes.length;
	}
	
	private void addRepeats(BitBuffer buffer, int repeats) {
		// Runs of 1 or 2 cost 2 bits each (code 11). Runs of 3 or more use the 9-bit form.
		if (repeats < 3){
			for (int loop = 0; loop < repeats; loop++){
				//short repeat
				buffer.addTwoBits(3);
				this.shortRepeats++;
			}
		} else {
			this.longRepeats++;
			buffer.addThreeBits(4);
			buffer.addSixBits(repeats);
		}
	}
	
	/**
	 * Closes writer and prints statistics.
	 * @throws IOException exception
	 */
	public void close() throws IOException {
		this.stream.close();
		System.out.println(this.header);
		System.out.println(this.dna);
		System.out.println(this.qual);
		System.out.println();
		System.out.println(this.longRepeats);
		System.out.println(this.shortRepeats);
		System.out.println(this.diffCount);
		System.out.println(this.literalCount);
	}
}
