package genetics.apps.utilities.fastq;

import genetics.lib.data.sequences.fastq.FastqReader;

import java.io.File;
import java.io.IOException;

/**
 * This class counts the number of entries within a fastq file.
 *
 */
public class FastqCounter {
	
	/**
	 * Main method - signature expected by java vm.
	 * @param args arguments of application
	 * @throws IOException If the file can not be read
	 */
	public static void main( String[] args ) throws IOException
	{
		FastqReader reader = new FastqReader(new File(args[0]));
		long start = System.currentTimeMillis();
		int count = 0;
		while (reader.hasNext()){
			count++;
			// next() is called only to advance; the record is discarded.
			reader.next();
		}
		
		reader.close();
		// Elapsed time is integer seconds, so runs under one second print 0s.
		System.out.println("Read " + count+" in " + (System.currentTimeMillis() - start)/1000 + "s");
	}
}
