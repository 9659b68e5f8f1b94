/*
 * Writes synthetic FASTQ records of random bases and qualities to a file through a FastqWriter
 * opened at construction; callers must call close to finish the file.
 */
package genetics.lib.tools.generator;

import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FastqGenerator implements Closeable {
	private final FastqWriter writer;
	
	public FastqGenerator(File output) throws IOException {
		writer = new FastqWriter(output);
		
	}
	
	/**
	 * Each of the count records gets the header "Random i", with i counting from 0, and a read and
	 * a quality that are both exactly length bytes long.
	 */
	public void generateRandom( int count, int length ) throws IOException {
		FastqRecord record;
		for ( int i = 0; i < count; i++ ) {
			record = new FastqRecord();
			record.setHeader("Random " + i);
			record.setQuality(GeneratorTools.getRandomQuality(length));
			record.setRead( getRandomDNA(length));
			writer.write(record);
		}
	}
	
	
	
	
	private byte[] getRandomDNA( int length ) {
		byte[] temp = new byte[length];		
		for ( int i = 0; i < length; i++) {
			temp[i] = GeneratorTools.getRandomBase();
		} 
		return temp;
	}
	
	@Override
	public void close() throws IOException {
		writer.close();
	}

}
