/*
 * Converts a patient's raw fastq input (one file, or two for paired-end data) into fastz files
 * written beside the originals, then points the raw data at the new files. runJob blocks the raw
 * data and calls compressFastq once per file, and each call reports progress over its own share of
 * the range. When the job is stopped, the partial outputs are deleted and the paths are left
 * unchanged.
 */
package genetics.apps.framework.data.external.compressor;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastz.FastzWriter;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;

/**
 * A job used to turn a fastq file into a fastz file
 * 
 */
public class FastzCompressorJob extends AbstractJob {

	private final PatientRawData read;

	/**
	 * Create a new job using the given data
	 * @param read
	 */
	public FastzCompressorJob(PatientRawData read) {
		super();
		this.read=read;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	private String compressFastq(String fastq,int start,int total) throws IOException{
		FastqReader reader=new FastqReader(fastq);
		// The output name is the input path up to its last '.', turned into a unique name ending
		// in .fastz, so the input path must contain a '.' for substring to succeed.
		String fastz=FileTools.findUniqueFile(fastq.substring(0, fastq.lastIndexOf('.')),".fastz");
		FastzWriter writer=new FastzWriter(new File(fastz));
		int counter=0;
		while(reader.hasNext()&&!stop){
			// Progress is reported only on records 0, 256, 512 and so on, where the low eight bits
			// of counter are zero; for a single-end file (start 0, total 100), an advancement of
			// 0.4 gives progress 40.
			if((counter&0xFF)==0)startProcessStep();
			writer.write(reader.next());		
			if((counter&0xFF)==0){
				endProcessStep();
				setProgress((int)(start+(reader.getAdvancement()*total)));
			}
			counter++;
		}
		reader.close();
		writer.close();		
		long beforeSize=new File(fastq).length();
		long afterSize=new File(fastz).length();
		// The ratio is output size over input size, so 0.25 means the fastz file is a quarter of
		// the fastq size.
		appendLog("Compression ratio "+(afterSize/(double)beforeSize));
		return fastz;
	}
	
	@Override
	public void runJob() {
		setProgress(0);
		// The raw data stays blocked for the whole job and is unblocked both after a normal or
		// stopped run and in the exception path.
		read.setBlocked(true);
		try {
			String fastz1=compressFastq(read.getRawSourceFile(),0,read.isPairedEnd()?50:100);
			String fastz2="";
			if(read.isPairedEnd()&&!stop)fastz2=compressFastq(read.getRawSourceFilePair(),50,100);
			if(!stop){
				// For single-end data fastz2 is still "", so the pair path is set to an empty
				// string.
				read.setRawSourceFilePair(fastz2);
				read.setRawSourceFile(fastz1);
			} else {
				new File(fastz1).delete();
				if(read.isPairedEnd())new File(fastz2).delete();
			}
			read.setBlocked(false);
		} catch (Exception e) {
			Utils.logException(e);
			failed("");
			read.setBlocked(false);
			return;
		}
		finished();
	}

	@Override
	public String getName() {
		return "FastqCompressor";
	}

	@Override
	public String getContextName() {
		return "";
	}

}
