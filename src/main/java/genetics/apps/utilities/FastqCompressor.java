/*
 * Copies every record of a FASTQ file, in order, into a FASTZ file through FastzWriter. The writer
 * is closed after the last record.
 */
package genetics.apps.utilities;

import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastz.FastzWriter;

import java.io.File;
import java.io.IOException;

public class FastqCompressor {
	public static void main(String[] args) throws IOException {
		FastqReader reader = new FastqReader(new File("C:\\Users\\someuser\\Desktop\\t est\\newtest\\A81JULABXXs11-50000.txt.filtered.fastq.filtered.fastq"));
		FastzWriter writer = new FastzWriter(new File("C:\\Users\\someuser\\Desktop\\t est\\newtest\\A81JULABXXs11-50000.txt.filtered.fastq.filtered.fastz"));
		
		// Records are streamed one at a time, so the whole file is never held in memory here.
		while (reader.hasNext()){
			FastqRecord record = reader.next();
			writer.write(record);
		}
		
		writer.close();
	}
}
