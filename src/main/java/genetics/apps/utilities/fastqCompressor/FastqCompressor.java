package genetics.apps.utilities.fastqCompressor;

import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;

import java.io.File;
import java.io.IOException;

/**
 * This application compresses a fastq file and prints the compression ratio.
 *
 */
public class FastqCompressor {
	/**
	 * Main method - signature expected by java vm.
	 * @param args Arguments of application
	 * @throws IOException If the file can not be read
	 */
	public static void main( String[] args ) throws IOException
	{
		File in = new File("/home/user/Data/brca12Duplication/SIL-88-BRCA-P1496.fastq");
		File out = new File("/home/user/compr.fastqz");
		FastqReader reader = new FastqReader(in);
		CompressedFastqWriter writer = new CompressedFastqWriter(out);
		
		while (reader.hasNext()){
			FastqRecord record = reader.next();
			writer.write(record);
		}
		reader.close();
		writer.close();
		// Sizes are read after close so buffered bytes are counted; e.g. 250 of 1000 bytes prints
		// 0.25.
		System.out.println("Compression " + ((double)out.length() / in.length()));
		// The compressed output is deleted and only the ratio is reported.
		out.delete();
	}
}
