/*
 * Aligns one patient's raw reads with BWA MEM run as an external process. runJob loads the
 * references into one file and makes sure a current BWA index exists. align then builds the bwa
 * mem command and starts a feeder thread that streams FASTQ records into the process input,
 * interleaving mates when a pair file is set, while the process output goes to a temporary SAM
 * file. runJob joins that thread, checks the feedFailed flag it sets, converts the SAM to BAM and
 * saves one alignment per reference. setOptions must be called before runJob, because align
 * iterates the stored list.
 */
package genetics.apps.framework.data.external.align.bwa;

import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.nat.ApplicationLauncher;
import genetics.lib.data.nat.ApplicationListener;
import genetics.lib.data.sequences.RawDataReaderFactory;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class BWAAlignerDistributed extends AbstractAligner implements ApplicationListener{

	private final static String READ_GROUP = "@RG\\tID:D\\tSM:default";
	
	private final String bwaPath;
	
	private final String version;
	
	private final int threads;
	
	private List<ConfigOption> options;
	
	private ApplicationLauncher launcher;
	
	private final String read;
	
	private final String readPair;
	
	private String output;
	
	private final PatientRawData entry;
	
	/**
	 * Set by the feeder thread when writing to the process fails, reset by align before each run
	 * and read by runJob after the join.
	 */
	private volatile boolean feedFailed;
	
	/**
	 * Created and started by rawDataReaders; runJob joins it, so align must run before that join.
	 */
	private Thread feeder;
	
	/**
	 * A configured bwa path is made absolute, and a missing or empty one falls back to the bare
	 * name "bwa". The version string is read once here from that executable. With a null entry, no
	 * patient, read file or pair file is set.
	 */
	public BWAAlignerDistributed(FrameWorkConfig config,PatientRawData entry){
		super(entry != null ? entry.getPatient() : null);
		String tempPath = "";
		if(config.getBwaPath() != null && !config.getBwaPath().isEmpty()){
			tempPath = new File(config.getBwaPath()).getAbsolutePath();
		}
		if(tempPath == null || tempPath.isEmpty()){
			tempPath = "bwa";
		}
		bwaPath = tempPath;
		version = BWAAligner.extractVersionInfo(bwaPath);
		threads = config.getThreads();
		this.entry = entry;
		
		if(entry != null){
			read = entry.getRawSourceFile();
			readPair = entry.getRawSourceFilePair();
		} else {
			read = null;
			readPair = null;
		}
	}
	
	public BWAAlignerDistributed(FrameWorkConfig config){
		this(config,null);
	}
	
	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		//TODO use which to check if bwa is available
		return false;
	}

	@Override
	public void setOptions(List<ConfigOption> options) {
		this.options = options;
	}

	@Override
	public List<ConfigOption> getOptions(boolean advanced,
			long referenceLength, int sequences, int averageLength,
			SequencingType type, boolean upToDate) {
		// Default options offered for configuration; once passed back through setOptions, align
		// turns each entry's flag and value into command arguments. Only the thread count default
		// comes from the config; the method's parameters are ignored.
		List<ConfigOption> options = new ArrayList<ConfigOption>();
		
		options.add(new ConfigOption("Thread count","-t", ConfigOption.Type.INTEGER, threads));
		
		options.add(new ConfigOption("Minimum seed length","-k", ConfigOption.Type.INTEGER, 19));
		options.add(new ConfigOption("Band width","-w", ConfigOption.Type.INTEGER, 100));
		options.add(new ConfigOption("Off-diagonal X-dropoff","-d", ConfigOption.Type.INTEGER, 100));
		options.add(new ConfigOption("Trigger re-seeding for a MEM longer than","-r", ConfigOption.Type.DOUBLE, 1.5));
		options.add(new ConfigOption("Max occurences","-c", ConfigOption.Type.INTEGER, 10000));
		options.add(new ConfigOption("Matching score","-A", ConfigOption.Type.INTEGER, 1));
		options.add(new ConfigOption("Mismatch penalty","-B", ConfigOption.Type.INTEGER, 4));
		options.add(new ConfigOption("Gap open penalty","-O", ConfigOption.Type.INTEGER, 6));
		options.add(new ConfigOption("Gap extension penalty","-E", ConfigOption.Type.INTEGER, 1));
		options.add(new ConfigOption("Clipping penalty","-L", ConfigOption.Type.INTEGER, 5));
		options.add(new ConfigOption("Penalty for an unpaired read pair","-U", ConfigOption.Type.INTEGER, 9));
		options.add(new ConfigOption("Don\u2019t output alignment with score lower","-T", ConfigOption.Type.INTEGER, 30));
		options.add(new ConfigOption("Output all found alignments","-a", ConfigOption.Type.BOOLEAN, false));
		options.add(new ConfigOption("Append append FASTA/Q comment to SAM output","-C", ConfigOption.Type.BOOLEAN, false));
		options.add(new ConfigOption("Use hard clipping \u2019H\u2019 in the SAM output","-H", ConfigOption.Type.BOOLEAN, false));

		return options;
	}

	@Override
	public void readLine(String line) {
		System.out.println(line);
	}
	
	@Override
	public String getAlignmentFile() {
		return output;
	}

	@Override
	public void stopJob() {
		// Kills only the most recently launched process, either an index build or an alignment; if
		// none has been launched, only the base stop runs.
		super.stopJob();
		if(launcher != null)
			launcher.killApplication(0);
	}

	/**
	 * Runs bwa index on the reference file; initIndex checks for the index files right after this
	 * call.
	 */
	public void createIndex(String reference){
		String[] command = new String[]{bwaPath,"index",reference};
		launcher = new ApplicationLauncher(command);
		appendLog(launcher.getCommandString());
		launcher.addErrorOutputListener(this);
		launcher.start();
	}
	
	/**
	 * Returns true when a current index is present. An outdated index is deleted first, and a
	 * missing index then gets up to two build attempts. For example, if the first build leaves no
	 * index and the second does, the result is true; if both fail, the job is marked failed and
	 * false is returned.
	 */
	public boolean initIndex(String referenceFilename){
		//index check
		if(BWAAligner.isOldIndex(referenceFilename)){
			//an outdated index is always rebuilt
			BWAAligner.deleteIndex(referenceFilename);
			appendLog("**Deleted outdated index");
		}
		if(!BWAAligner.indexExists(referenceFilename)){
			appendLog("**Create index");
			createIndex(referenceFilename);
			if(!BWAAligner.indexExists(referenceFilename)){
				appendLog("**Second attempt at creating index");
				createIndex(referenceFilename);
				if(!BWAAligner.indexExists(referenceFilename)){
					failed("BWA index creation error");
					return false;
				}
			}
		} else {
			appendLog("**Index already exists");
		}
		return true;
	}
	
	@Override
	public void runJob() {
		
		// Progress is set to 1 once the references load and to 5 after indexing; each failure
		// calls failed and returns before any later step runs.
		String referenceFilename = BWAAligner.loadReference(references);
		if(referenceFilename == null){
			failed("Could not load references");
			return;
		}
		
		setProgress(1);
		
		startProcessStep();
		boolean indexCreated = initIndex(referenceFilename);
		setProgress(5);
		endProcessStep();
		
		if(!indexCreated){
			failed("Index creation error");
			return;
		}
		
		String tempSam; 
		try {
			// The temporary SAM gets a unique name derived from the read file.
			tempSam = FileTools.findUniqueFile(read, ".sam");
		} catch (IOException e1) {
			Utils.logException(e1);
			failed("Output error");
			return;
		}
		startProcessStep();
		align(tempSam, referenceFilename);
		// Waits for the feeder so that feedFailed is final before it is checked; an interrupt is
		// only logged, and the check still runs.
		try {
			feeder.join();
		} catch (InterruptedException e) {
			Utils.logException(e);
		}
		endProcessStep();
		if(feedFailed){
			failed("Input error");
			return;
		}
		
		try {
			convertToBam(tempSam);
		} catch (IOException e) {
			Utils.logException(e);
			failed("Output error");
			return;
		}
		
		finished();
	}
	
	/**
	 * Converts the SAM into a uniquely named BAM derived from the read file, deletes the SAM and
	 * publishes the BAM as the alignment file. The conversion's error count is only logged. Each
	 * reference is named by its file name minus the last extension, for example "hg19.fa" becomes
	 * "hg19" and "chr1.fa.gz" becomes "chr1.fa"; a name without a dot makes substring throw.
	 */
	public void convertToBam(String tempSam) throws IOException{
		startProcessStep();
		
		appendLog("**SAM file conversion to BAM");
		String tempBam = FileTools.findUniqueFile(read, ".bam");
		int errors = BamTools.convertSamToBam(new File(tempSam), new File(tempBam), null);
		
		Utils.info("created bam " + tempBam + " with " + errors + " errors");
		
		new File(tempSam).delete();
		output = tempBam;
	
		setProgress(90);
		endProcessStep();

		List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
		for(FrameWorkReference reference : references){
			File ref = new File(reference.getAbsoluteFile());
			String name = ref.getName().substring(0, ref.getName().lastIndexOf('.'));
			alignments.add(createAlignment(reference, name));
		}
		saveAlignments(entry, alignments);
	}
		
	/**
	 * Streams records into the process's input. When a pair file is set, each record from the
	 * first file is followed by the next record of the second, which is the interleaved order that
	 * -p expects. Only the first file decides when the loop ends. Closing the writer ends the
	 * input so bwa can finish. An IOException while writing sets feedFailed, and the finally block
	 * closes the writer however the loop exits.
	 */
	private void rawDataReaders(final ApplicationLauncher launcher){
		feeder = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Writer out = null;
				try{
					out = new BufferedWriter(new OutputStreamWriter(launcher.getOutputStream()));
					
					RawDataReader first = RawDataReaderFactory.createReader(new File(read),null);
					RawDataReader second = null;
					if(readPair != null && !readPair.isEmpty()){
						 second = RawDataReaderFactory.createReader(new File(readPair),null);
					}
					
					try{
						while(first.hasNext()){
							FastqRecord record = first.next();
							out.write(record.toString());
							if(second != null){
								record = second.next();
								out.write(record.toString());
							}
						}
						out.close();
					} catch(IOException e){
						feedFailed = true;
						Utils.logException(e);
					}
				} catch(InterruptedException e){
					Utils.logException(e);
				} finally {
					if(out != null){
						try{
							out.close();
						} catch(IOException e){
							Utils.logException(e);
						}
					}
				}
			}
		});
		feeder.start();
	}
	
	
	/**
	 * Fixed -t, -M and -R come first, followed by the configured options, an optional -p, the
	 * reference and "-" for standard input.
	 */
	private void align(String tempSam,String reference){
		List<String> command = new ArrayList<String>();
		command.add(bwaPath);
		command.add("mem");
		command.add("-t");
		command.add(""+threads);
		//mark shorter split alignments as secondary
		command.add("-M");
		command.add("-R");
		command.add(READ_GROUP);
		
		// A boolean option adds only its flag, and only when true. Integer and double options add
		// the flag and then the value; for example the default "-k" 19 becomes "-k", "19". Other
		// option types are skipped.
		for(ConfigOption option : options){
			if(option.getType() == ConfigOption.Type.BOOLEAN && (boolean) option.getValue()){
				command.add(option.getOption());
			}
			if(option.getType() == ConfigOption.Type.INTEGER){
				command.add(option.getOption());
				command.add(""+option.getValue());
			}
			if(option.getType() == ConfigOption.Type.DOUBLE){
				command.add(option.getOption());
				command.add(""+option.getValue());
			}
		}
		
		if(readPair != null && !readPair.isEmpty()){
			command.add("-p");
		}
		command.add(reference);
		//read from stdio
		command.add("-");
		
		launcher = new ApplicationLauncher(command.toArray(new String[0]));
		appendLog(launcher.getCommandString());
		// Process standard output is written to the temporary SAM file.
		launcher.setOutputFile(new File(tempSam));
		launcher.addErrorOutputListener(this);
		
		// Reset so that a failure from an earlier run does not carry over; the feeder is already
		// running when the process is started below.
		feedFailed = false;
		rawDataReaders(launcher);
		
		launcher.start();
		
	}
	
	@Override
	public boolean supportsDataType(SequencingType type) {
		return type == SequencingType.DNA;
	}

	@Override
	protected String getNonAlignedFile() {
		return null;
	}

	@Override
	protected int getNonAlignedCount() {
		return 0;
	}

	@Override
	public String getAlignerName() {
		// Includes the version string read from the executable at construction.
		return "BWA MEM " + version;
	}

	@Override
	public boolean isPairedEndCompatible() {
		return true;
	}

	@Override
	public boolean supportsMultipleReference() {
		return true;
	}

	@Override
	public boolean supportGZInput() {
		return true;
	}

	@Override
	protected long getPureAlignmentTime() {
		return -1;
	}

}
