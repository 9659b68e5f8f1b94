/*
 * Serializes FastqRecords into the binary layout FastzReader decodes. For each record it writes
 * the name, the run-length coded quality and the compressed read, in that order, because the
 * reader takes the quality length as the number of bases that follow.
 */
package genetics.lib.data.sequences.fastz;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataWriter;
import genetics.lib.tools.DNACompressor;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FastzWriter implements RawDataWriter {

	private DataOutputStream out;

	public FastzWriter(File file) {
		try{
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
		}
	}

	private String trimToSize(String text, int length){
		if(text.length() > length){
			text = text.substring(0, length);
		}
		return text;
	}

	private void writeName(String name) throws IOException {

		name = trimToSize(name, 120);

		// Names are cut to 120 characters so the length fits one byte; writeChars then stores two
		// bytes per character, matching readChar on the reading side.
		out.writeByte(name.length());
		out.writeChars(name);
	}

	/**
	 * Compresses quality scores in the form 6AH (six 'A' then one 'H' quality score)
	 * @param quality Standard FastQ quality ASCII encoded (Sanger)
	 */
	private String compressQuality(String quality){
		StringBuilder compressed = new StringBuilder();

		if(quality.isEmpty()){
			return "";
		}

		char last = quality.charAt(0);
		int lastCount = 1;

		for(int i = 1 ; i < quality.length() ; i++){

			if(quality.charAt(i) == last){
				lastCount++;
			}
			else{
				if(lastCount > 1){
					compressed.append(lastCount);
				}
				// Characters map to letters by char-33+'A', so '!' becomes 'A'; a count precedes
				// the letter only for runs longer than one.
				compressed.append((char) (last - 33 + 'A'));
				last = quality.charAt(i);
				lastCount = 1;
			}
		}

		// The last run is never flushed inside the loop, so it is written here.
		if(lastCount > 1){
			compressed.append(lastCount);
		}

		compressed.append((char) (last - 33 + 'A'));
		return compressed.toString();
	}

	private void writeQuality(String quality) throws IOException {

		// The uncompressed length is stored, since the reader uses it to stop run decoding and as
		// the base count of the read.
		out.writeShort(quality.length());
		String qualityCompressed = compressQuality(quality);
		char[] qualityArray = qualityCompressed.toCharArray();

		for(int i = 0 ; i < qualityArray.length ; i++){
			out.writeByte(qualityArray[i]);
		}
	}

	private void writeRead(String read) throws IOException {

		final byte[] dna = DNACompressor.compressLong(read);
		out.write(dna);
	}

	@Override
	public void write(FastqRecord record) throws IOException {
		writeName(record.getHeader());
		writeQuality(record.getQuality());
		writeRead(record.getRead());
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
