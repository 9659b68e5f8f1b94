/*
 * Copies a FASTQ file to a sibling "_fixed" file record by record. Each header gets an underscore
 * and a running record number appended, so records that share a header come out with distinct
 * ones.
 */
package genetics.apps.utilities.bamMerger;

import genetics.lib.data.sequences.RawDataReaderFactory;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.data.sequences.fastq.RawDataReader;

import java.io.File;
import java.io.IOException;

public class FastqFixer
{

    public static void main(String[] args) throws IOException
    {
	RawDataReader reader = RawDataReaderFactory.createReader(new File("/meda/dataShared/NGS/Simulated/gcat/raw/gcat_set_036/gcat_set_036_1.fastq"), null);
	FastqWriter writer = new FastqWriter("/meda/dataShared/NGS/Simulated/gcat/raw/gcat_set_036/gcat_set_036_1_fixed.fastq");
	
	int index = 0;
	while (reader.hasNext())
	{
	    FastqRecord record = reader.next();
	    // The post-increment numbers records from zero: a first header "r" becomes "r_0", and the
	    // next becomes "r_1".
	    record.setHeader(record.getHeader() + "_" + index++);
	    writer.write(record);
	}
	
	reader.close();
	writer.close();
    }

}
