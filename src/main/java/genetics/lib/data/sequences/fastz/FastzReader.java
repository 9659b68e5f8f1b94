/*
 * Decodes a binary record stream in the layout FastzWriter produces. Each record holds a
 * byte-counted name, a run-length coded quality string preceded by its decoded length, and packed
 * DNA whose base count equals that length. One record is kept as lookahead: the constructor reads
 * the first, and each next() returns it and reads the following one. A record stays invalid when
 * any part fails to read, which makes hasNext() false and ends iteration.
 */
package genetics.lib.data.sequences.fastz;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.tools.DNACompressor;
import genetics.lib.tools.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FastzReader implements RawDataReader{

	private DataInputStream in;
	private File file;
	private FastqRecord next;

	public FastzReader(File file) {
		this.file = file;
		try{
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			next = readNext();
		}
		catch(FileNotFoundException e){
			Utils.logException(e);
		}
	}

	private String readName(){

		try{
			// At end of stream read() returns -1, so the loop is skipped and an empty name comes
			// back; the end is then caught when readShort in readQuality throws.
			int headerSize = in.read();
			StringBuilder builder = new StringBuilder();

			for(int i = 0 ; i < headerSize ; i++){
				builder.append(in.readChar());
			}
			return builder.toString();
		}
		catch(IOException e){
			return null;
		}
	}

	private String readQuality(){

		try{
			StringBuilder builder = new StringBuilder();

			short qualitySize = in.readShort();

			// Each run is optional decimal digits then one letter, e.g. "6AH" gives six of
			// 'A'-'A'+33 = '!' and then, having no digits, one 'H'-'A'+33 = '('.
			while(builder.length() < qualitySize){

				int count = 0;
				char countPart = (char)in.readByte();

				while(countPart >= '0' && countPart <= '9'){
					count *= 10;
					count += countPart - '0';
					countPart = (char)in.readByte();
				}
				countPart = (char)(countPart-'A'+33);

				// No digits leaves count at 0, which stands for a single character.
				count = Math.max(1, count);
				for(int i = 0 ; i < count ; i++){
					builder.append(countPart);
				}
			}
			return builder.toString();
		}
		catch(IOException e){
			return null;
		}
	}

	private String readDNA(int length){

		try{
			// One byte per three bases, rounded up, e.g. 10 bases read 4 bytes; any surplus
			// decoded from the last byte is cut below.
			final byte[] compressed = new byte[(int)Math.ceil(length/3.0)];
			in.read(compressed);
			String dna = DNACompressor.decompress(compressed);
			if(dna.length() > length){
				dna = dna.substring(0, length);
			}
			return dna;
		}
		catch(IOException e){
			return null;
		}
	}

	private FastqRecord readNext(){
		FastqRecord record = new FastqRecord();
		record.setValid(false);

		String name = readName();
		if(name == null){
			return record;
		}
		else{
			record.setHeader(name);
		}

		String quality = readQuality();
		if(quality == null){
			return record;
		}
		else{
			record.setQuality(quality);
		}

		String dna = readDNA(quality.length());
		if(dna == null){
			return record;
		}
		else{
			record.setRead(dna);
		}

		record.setValid(true);
		return record;
	}

	@Override
	public synchronized FastqRecord next() {
		FastqRecord temp = next;
		try{
			next = readNext();
		}
		catch(Exception e){
			next = null;
		}
		return temp;
	}

	@Override
	public synchronized boolean hasNext() {
		return next != null && next.isValid();
	}

	@Override
	public boolean hasErrors() {
		return false;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public double getAdvancement() {
		return 0.0;
	}

	@Override
	public void close() {
		try{
			in.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}
}
