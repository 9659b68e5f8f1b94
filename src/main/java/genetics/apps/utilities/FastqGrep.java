package genetics.apps.utilities;

import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;

public class FastqGrep {
	public static void main(String[] args) {
		// args[0] is the FASTQ path. Records whose name contains args[1] are printed.
		FastqReader reader = new FastqReader(args[0]);
		
		while (reader.hasNext()){
			FastqRecord record = reader.next();
			if (record.getName().contains(args[1])){
				// The record text already ends with a line break.
				System.out.print(record);
			}
		}
	}
}
