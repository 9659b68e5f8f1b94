/*
 * Writes the reads chosen by SequenceExporter into a new coordinate-sorted BAM with an index,
 * whose header holds only the one exported reference sequence. Each record is rebuilt against that
 * header with reference index 0. Mate data is kept only when the mate lies on the same sequence,
 * and records that fail htsjdk validation are skipped.
 */
package genetics.apps.framework.data.external.exporter;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.bamtools.BamTools;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;

import java.io.File;

public class AlignmentExporter extends SequenceExporter {

	private SAMFileWriter writer;
	private SAMFileHeader header;

	public AlignmentExporter(ReferenceAlignment alignment, long start,	long stop, File output) {
		super(alignment, start, stop, output);
	}

	@Override
	public String getName() {
		return "Alignment exporter";
	}

	@Override
	protected void setupOutput(File outputFile, SamReader alignment,String gene, String chromosome) {
		SAMFileHeader originalHeader=alignment.getFileHeader();
		// The same BamTools lookup as in SequenceExporter picks the source sequence, so the name
		// and length copied below match the records being exported.
		SAMSequenceRecord originalSequence=originalHeader.getSequence((BamTools.findSequence(alignment, chromosome, gene)));			
		String sequence=originalSequence.getSequenceName();				
		header=new SAMFileHeader();		
		header.setComments(originalHeader.getComments());
		header.addComment("Exported by GensearchNGS");
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);		
		SAMSequenceRecord rec=new SAMSequenceRecord(sequence,originalSequence.getSequenceLength());
		header.addSequence(rec);		
		// Read groups are copied so that the RG attributes set on the rebuilt records refer to
		// groups present in the header.
		header.setReadGroups(originalHeader.getReadGroups());		
		SAMFileWriterFactory factory=new SAMFileWriterFactory();
		factory.setCreateIndex(true);
		// Passing presorted=false makes the writer sort the records itself, and createIndex
		// produces the index next to the output.
		writer=factory.makeBAMWriter(header,false,outputFile);		
	}

	@Override
	protected boolean writeRecord(SAMRecord record) {
		SAMRecord newRecord = new SAMRecord(header);
		newRecord.setReadName(record.getReadName());
		newRecord.setReadString(record.getReadString());
		newRecord.setAlignmentStart(record.getAlignmentStart());
		newRecord.setReadNegativeStrandFlag(record.getReadNegativeStrandFlag());
		newRecord.setBaseQualities(record.getBaseQualities());
		newRecord.setMappingQuality(record.getMappingQuality());
		// The new header holds a single sequence, so every record points at index 0.
		newRecord.setReferenceIndex(0);
		newRecord.setCigar(record.getCigar());
		newRecord.setNotPrimaryAlignmentFlag(record.getNotPrimaryAlignmentFlag());
		SAMReadGroupRecord reagGroup = record.getReadGroup();
		if(reagGroup!=null)newRecord.setAttribute("RG", reagGroup.getId());
		// A mate on another sequence cannot be referenced in a one-sequence header, so such reads
		// are written as unpaired with mate reference index -1.
		if(record.getReadPairedFlag()&&record.getMateReferenceIndex().equals(record.getReferenceIndex())){
			newRecord.setReadPairedFlag(true);
			newRecord.setMateReferenceIndex(0);
			newRecord.setMateAlignmentStart(record.getMateAlignmentStart());
			newRecord.setMateUnmappedFlag(false);
			newRecord.setMateNegativeStrandFlag(record.getMateNegativeStrandFlag());
			newRecord.setFirstOfPairFlag(record.getFirstOfPairFlag());
			newRecord.setSecondOfPairFlag(record.getSecondOfPairFlag());
		} else {
			newRecord.setReadPairedFlag(false);
			newRecord.setMateReferenceIndex(-1);
		}
		// htsjdk's isValid returns null or an empty list for a valid record; returning false tells
		// the base class not to count the record.
		if(newRecord.isValid()==null||newRecord.isValid().isEmpty()){
			writer.addAlignment(newRecord);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void closeOutput() {
		writer.close();
	}

}
