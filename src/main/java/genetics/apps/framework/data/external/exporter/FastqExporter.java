/*
 * Writes the reads chosen by SequenceExporter as FASTQ records, turning reads on the reverse
 * strand back into their read orientation.
 */
package genetics.apps.framework.data.external.exporter;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.tools.Utils;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.io.IOException;

public class FastqExporter extends SequenceExporter {

	private FastqWriter writer;
	
	public FastqExporter(ReferenceAlignment alignment, long start,	long stop, File output) {
		super(alignment, start, stop, output);		
	}

	@Override
	public String getName() {
		return "Fastq exporter";
	}

	@Override
	protected void setupOutput(File outputFile, SamReader alignment,String gene, String chromosome) throws IOException {
		writer=new FastqWriter(outputFile);		
	}
	
	private String getQualityString(byte[]quality){
		String result="";
		for(byte q:quality){
			// Each quality uses Phred+33 encoding, so a quality of 30 becomes character 63, '?'.
			result+=(char)(q+33);
		}
		return result;
	}

	@Override
	protected boolean writeRecord(SAMRecord samRecord) throws IOException {
		FastqRecord record=new FastqRecord();
		record.setHeader(samRecord.getReadName());
		record.setQuality(getQualityString(samRecord.getBaseQualities()));
		// Reads flagged as negative strand are reverse-complemented before being written; the
		// quality string is written unchanged.
		if(samRecord.getReadNegativeStrandFlag()){
			record.setRead(Utils.reverseComplement(samRecord.getReadString()));
		} else {
			record.setRead(samRecord.getReadString());
		}
		record.setValid(true);
		writer.write(record);
		// Always returns true, so every record passed in counts as exported.
		return true;
	}

	@Override
	protected void closeOutput() throws IOException {
		writer.close();
	}

}
