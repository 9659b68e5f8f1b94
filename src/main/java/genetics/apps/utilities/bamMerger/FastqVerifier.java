/*
 * Scans a FASTQ file and tallies how often each record name occurs in a StringCounter. It prints
 * every name seen more than once with its count, then "Finished".
 */
package genetics.apps.utilities.bamMerger;

import genetics.lib.algos.statistics.StringCounter;
import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;

import java.io.IOException;

public class FastqVerifier
{
    public static void main(String[] args) throws IOException
    {
	FastqReader reader = new FastqReader("/meda/dataShared/NGS/Simulated/gcat/raw/gcat_set_036/gcat_set_036_1.fastq");
	
	StringCounter counter = new StringCounter();
	while (reader.hasNext())
	{
	    FastqRecord record = reader.next();
	    counter.addValue(record.getName(), 1);	    
	}
	
	for (String key : counter.getStrings())
	{
	    // Names seen once print nothing, so output of only "Finished" means no name repeats.
	    if (counter.getStringCount(key) > 1)
		System.out.println(key + " " + counter.getStringCount(key));
	}
	
	reader.close();
	System.out.println("Finished");
    }

}
