/*
 * Base job that reads the alignment records overlapping a region of one reference sequence in a
 * BAM and hands each record to a subclass to write. runJob calls setupOutput once, then
 * writeRecord for each mapped read inside the region, then closeOutput. The job fails when setup
 * throws or when no record was written. The region is shifted by the alignment's reference offset
 * unless the BAM sequence is taken to span the whole chromosome.
 */
package genetics.apps.framework.data.external.exporter;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.tools.Utils;

import htsjdk.samtools.BAMIndexMetaData;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.io.IOException;

/**
 * A job to export sequences to various formats
 * 
 */
public abstract class SequenceExporter extends AbstractJob{
	
	private final File bam;
	private final File index;
	private final File outputFile;
	private final String geneName;
	private final String chromosomeName;
	/**
	 * runJob may reset referenceOffset to 0 and shifts start and stop in place, so the shift is
	 * applied once for each run.
	 */
	private int referenceOffset=0;
	private long start;
	private long stop;
	/**
	 * Widens the index query by 100 positions on each side, and isReadInsideRegion then filters
	 * the results against the exact region.
	 */
	private static final int MARGIN=100;	
	private final Patient patient;
	
	/**
	 * Create a new sequence exporter job
	 * @param alignment
	 * @param start
	 * @param stop
	 * @param output
	 */
	public SequenceExporter(ReferenceAlignment alignment,long start,long stop,File output){
		bam=new File(alignment.getRawAlignment().getAlignmentFile());
		index=new File(BamTools.findIndexFile(bam.getAbsolutePath()));
		this.outputFile=output;
		this.start=start;
		this.stop=stop;
		referenceOffset=alignment.getReferenceOffset();
		geneName=alignment.getReferenceGene();
		chromosomeName=alignment.getReferenceChromosomeName();
		patient=alignment.getRawAlignment().getRawData().getPatient();
	}
	

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void runJob() {
		setProgress(0);
		SamReader alignment=BamTools.openAlignment(bam.getAbsolutePath(), index.getAbsolutePath());
		int sequenceNumber=BamTools.findSequence(alignment, chromosomeName, geneName);
		String sequence=alignment.getFileHeader().getSequence(sequenceNumber).getSequenceName();
		Utils.log("Export "+sequence+" for "+chromosomeName +" "+geneName);		
		Utils.log("Source has "+alignment.getFileHeader().getSequenceDictionary().size() +" sequences");
		try{
			// If setup throws, the reader is closed and the job fails before any record is read.
			setupOutput(outputFile, alignment,geneName,chromosomeName);
		} catch (IOException e) {
			Utils.logException(e);
			failed("Sequence exporter faield");
			try {
				alignment.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		int size=alignment.getFileHeader().getSequence(sequenceNumber).getSequenceLength();
		BAMIndexMetaData metaData=alignment.indexing().getIndex().getMetaData(sequenceNumber);
		// Progress is measured against all aligned records of the whole sequence, not just the
		// region, so it can stay below 100.
		long originalCount=metaData.getAlignedRecordCount();
		// The offset is dropped when the sequence is longer than the offset and either no gene is
		// given or the sequence is named after the chromosome. For example, offset 5000 with a
		// 3000-long sequence keeps the offset, so a region of 5100-5200 becomes 100-200.
		if(size>referenceOffset&&(geneName.isEmpty()||sequence.equalsIgnoreCase(chromosomeName)))referenceOffset=0;
		start-=referenceOffset;
		stop-=referenceOffset;
		// The query start is clamped at 0, and contained=false returns every record that overlaps
		// the range.
		SAMRecordIterator it=alignment.query(sequence,Math.max(0,(int)start-MARGIN) ,(int)stop+MARGIN, false);
		long counter=0;
		while(it.hasNext()){
			SAMRecord r=it.next();
			if(isReadInsideRegion(r)&&!r.getReadUnmappedFlag()){
				try {
					// An IOException on one record is logged, and the loop goes on with the next
					// record.
					if(writeRecord(r))counter++;
				} catch (IOException e) {
					Utils.logException(e);
				}
				// Progress is updated only when counter is a multiple of 1000, which includes 0.
				if(counter%1000==0)setProgress((int)((counter/(double)originalCount)*100));
			}
		}
		try {
			closeOutput();
			alignment.close();
		} catch (IOException e) {
			Utils.logException(e);
		}
		appendLog("Exported "+counter+" sequences");
		if(counter<=0){
			failed("No sequences where found");
		} else finished();
	}
	

	private boolean isReadInsideRegion(SAMRecord r){		
		// A read is kept if its start or end falls inside the region or if it spans the whole
		// region; for a region of 100-200, reads at 90-110 and 50-250 are both kept.
		return (r.getAlignmentStart()>=start&&r.getAlignmentStart()<=stop)||
				(r.getAlignmentEnd()>=start&&r.getAlignmentEnd()<=stop)||
				(r.getAlignmentStart()<=start&&r.getAlignmentEnd()>=stop);				
	}
	
	@Override
	public String getContextName() {
		if(patient!=null)return patient.getName();
		return "";
	}

	/**
	 * Setup the output
	 * @param outputFile
	 * @param alignment
	 * @param geneName
	 * @param chromosomeName
	 * @throws IOException 
	 */
	protected abstract void setupOutput(File outputFile, SamReader alignment,String geneName,String chromosomeName) throws IOException;
	
	/**
	 * Write a single SAMRecord
	 * @param r
	 * @throws IOException 
	 */
	protected abstract boolean writeRecord(SAMRecord r) throws IOException;	
	
	/**
	 * Finish the output
	 * @throws IOException 
	 */
	protected abstract void closeOutput() throws IOException;
	
}
