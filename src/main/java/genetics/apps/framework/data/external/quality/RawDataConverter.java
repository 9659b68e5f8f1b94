package genetics.apps.framework.data.external.quality;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.data.sequences.fastq.RawDataWriter;
import genetics.lib.data.sequences.raw454.Raw454Reader;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;

/**
 * This class converts 454 files (fasta + quality file) to fastq format.
 */
public class RawDataConverter extends AbstractJob {

	/**
	 * Files removed when conversion fails or is cancelled; getFastq reports the first one.
	 */
	private final File[] outputFiles;
	private final RawDataReader reader;
	private final RawDataWriter writer;
	
	
	/**
	 * Create a raw data converter with a custom reader and output file format.
	 * @param reader the reader to get the sequences from
	 * @param writer the writer that creates the output file(s)
	 * @param outputFiles the list of output file to be deleted in case of errors
	 */
	public RawDataConverter(RawDataReader reader, RawDataWriter writer, File[] outputFiles) {
		this.reader = reader;
		this.writer = writer;
		this.outputFiles = outputFiles;
		this.valid = true;
	}
	
	/**
	 * Creates fastq file from a 454 fa and qual file
	 */
	public RawDataConverter(File fasta, File quality, File fastq) throws IOException {
		// The fastq file is both the writer's target and the only file deleted on failure.
		this(new Raw454Reader(fasta, quality), new FastqWriter(fastq),  new File[] {fastq});
	}
	
	/**
	 * Returns a standard fastq filename based on the fasta filename
	 * @param fastaFile the fasta filename
	 * @return a unique fastq filename
	 */
	public static String generateFastqName(String fastaFile) {
		// Only the last extension is dropped, so "run.sample.fa" gives base "run.sample" before an
		// unused ".fastq" name is looked up; null is returned if that lookup throws.
		int extension = fastaFile.lastIndexOf(".");
		String base = extension < 0 ? fastaFile : fastaFile.substring(0,extension);
		try {
			return FileTools.findUniqueFile(base,".fastq");
		} catch (IOException e) {
			Utils.logException(e);
			return null;
		}
	}
	
	public String getFastq() {
		return outputFiles[0].getAbsolutePath();
	}

	@Override
	public void runJob() {
		// Cleared at the start so an earlier stopJob does not cancel this run.
		stop = false;
		
		try {
			convert(reader,writer);
		} catch (IOException e1) {
			// On a read or write error the partial output is deleted and finished() is not called.
			failed(e1.getMessage());
			for (File output:outputFiles) {
				output.delete();
			}
			return;
		}
		// A cancelled run still reaches finished(), but its output is deleted first.
		if (stop) {
			//user has cancelled, delete
			for (File output:outputFiles) {
				output.delete();
			}
		} 
		finished();
	}
	
	private void convert(RawDataReader reader, RawDataWriter writer) throws IOException {
		int index = 0;
		
		while (!stop && reader.hasNext()) {
			FastqRecord newRead = reader.next();
			
			writer.write(newRead);
			// Progress is reported on the first record and then every 100th (index 0, 100, 200,
			// ...).
			if (index++%100 == 0) {
				startProcessStep();
				setProgress((int)(100*reader.getAdvancement()));
				endProcessStep();
			}
		}
		
		Utils.info(index+" sequences where converted");
		// Taken before closing, so reader errors mark the job invalid even when every record was
		// written.
		valid = !reader.hasErrors();
		writer.close();
		reader.close();
	}

	@Override
	public String getName() {
		return "454 to fastq converter";
	}
	
	@Override
	public void startJob() {
		run();
	}

	@Override
	public void stopJob() {
		stop = true;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}
	
	@Override
	public String getContextName() {
		return "";
	}
}
