/*
 * Aligns a patient's raw reads against several references in one run of a native aligner
 * executable at a fixed path. alignData joins all reference paths and their sequence names into
 * comma-separated arguments. It then adds the read file or files, the thread count and the
 * configured options, and launches the aligner to write a SAM file. convertToBam turns that file
 * into a BAM, deletes the SAM and, unless the job was stopped, saves one alignment per reference.
 * setReferences and setOptions must be called before runJob, since both lists are iterated, and
 * any IOException from these steps marks the job failed with its message.
 */
package genetics.apps.framework.data.external.align.caligner;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.nat.ApplicationLauncher;
import genetics.lib.data.nat.ApplicationListener;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides alignment against multiple reference genome.
 *
 */
public class CAligner extends AbstractAligner implements ApplicationListener{

	
	/**
	 * Fixed executable location, not taken from the configuration.
	 */
	private static final File ALIGNER = new File("/home/jdoe/Development/caligner/Aligner");
	
	private PatientRawData entry;
	
	private int threads;
	
	/**
	 * Can be more than one
	 */
	private List<FrameWorkReference> references;
	
	private List<ConfigOption> options = null;
	
	/**
	 * Leaves entry null and threads at 0; runJob needs an entry, because alignData reads the raw
	 * file names from it.
	 */
	public CAligner() {
		super(null);
	}
	
	/**
	 * The entry must not be null, since its patient is passed to the base class.
	 */
	public CAligner(FrameWorkController controller,PatientRawData entry){
		super(entry.getPatient());
		this.entry = entry;
		threads = controller.getConfig().getThreads();
	}
	
	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return false;
	}

	@Override
	public void readLine(String line) {
		appendLog(line);
	}

	@Override
	public String getAlignmentFile() {
		return null;
	}
	
	@Override
	public List<ConfigOption> getOptions(boolean advanced,
			long referenceLength, int sequences, int averageLength,
			SequencingType type, boolean updated) {
		// The -e default of 0.08 is typed as a percentage, and -m -1 aligns all sequences, as its
		// label says. The method's parameters are ignored.
		ArrayList<ConfigOption> options = new ArrayList<ConfigOption>();
		options.add(new ConfigOption("Allowed errors (Percentage)","-e", ConfigOption.Type.PERCENTAGE, 0.08));
		options.add(new ConfigOption("Maximum indel size","-i", ConfigOption.Type.INTEGER, 8));
		options.add(new ConfigOption("Sequences to align (-1 == all)","-m", ConfigOption.Type.INTEGER, -1));
		return options;
	}

	@Override
	public void setOptions(List<ConfigOption> options) {
		this.options = options;
	}

	@Override
	public boolean isPairedEndCompatible() {
		return false;
	}

	@Override
	public boolean supportsMultipleReference() {
		return true;
	}

	@Override
	public void setReferences(List<FrameWorkReference> references) {
		this.references = references;
	}
	
	@Override
	public void runJob() {
		setProgress(0);
		
		// Timings are printed in whole seconds by integer division, so 2500 ms shows as 2s.
		long alignStart = System.currentTimeMillis();
		try{
			String output = alignData();
			System.out.println("Alignment time: " + (System.currentTimeMillis() - alignStart)/1000 + "s");
			long converStart = System.currentTimeMillis();
			convertToBam(output);
			System.out.println("Conversion time: " + (System.currentTimeMillis() - converStart)/1000 + "s");
		} catch(IOException e){
			Utils.logException(e);
			failed(e.getMessage());
			return;
		}
		
		finished();
	}
	
    private String alignData() throws IOException{
    	startProcessStep();
 
    	String output = FileTools.findUniqueFile(entry.getRawSourceFile(), ".sam");
		
    	Utils.info("start alignment");
    	
    	ArrayList<String> arguments = new ArrayList<String>();
    	arguments.add(ALIGNER.getAbsolutePath());
    	arguments.add("-r");
    	String referencesString = "";
    	String referenceNames = "";
    	// Builds two parallel comma-separated lists without a trailing comma. For example, a.fa
    	// with gene "ABC" and b.fa with no gene on chromosome "chr2" give the two absolute paths
    	// joined by a comma and "ABC,chr2". An empty reference list gives two empty strings.
    	for(int i = 0; i < references.size(); i++){
    		FrameWorkReference reference = references.get(i);
    		referencesString += reference.getAbsoluteFile();
    		referenceNames += getSequenceName(reference);
    		if(i != references.size() -1){
    			referencesString += ",";
    			referenceNames += ",";
    		}
    	}
    	arguments.add(referencesString);
    	arguments.add("-n");
    	arguments.add(referenceNames);
    	
    	arguments.add("-d");
    	arguments.add(entry.getRawSourceFile());
    	// Paired data adds the mate file after -p.
    	if(entry.isPairedEnd()){
    		arguments.add("-p");
    		arguments.add(entry.getRawSourceFilePair());    	
    	}
    
    	arguments.add("-t");
    	arguments.add(""+threads);
    	arguments.addAll(getOptionsArguments());
    	arguments.add("-o");
    	arguments.add(output);
    	
    	appendLog("Align data " + output);
    	String[] command = new String[arguments.size()];
		for (int i = 0; i < arguments.size(); i++) {
			command[i] = arguments.get(i);
		}
		ApplicationLauncher launcher = new ApplicationLauncher(command);
		appendLog(launcher.getCommandString());
		// The text returned by start, which includes error output, is appended to the log;
		// progress moves to 60 afterwards.
		launcher.setReturnErrors(true);
		String bowtieLog = launcher.start();
		appendLog(bowtieLog);
	
		setProgress(60);
		endProcessStep();
    
		return output;
	}

	/**
	 * Every option adds its flag. PERCENTAGE, DOUBLE and INTEGER options also add their value as
	 * text, so -e 0.08 gives "-e", "0.08". Any other type adds the flag alone.
	 */
	private List<String> getOptionsArguments() {
		List<String> arguments = new ArrayList<String>();
		for(ConfigOption option : options){
			arguments.add(option.getOption());
			switch (option.getType()) {
			case PERCENTAGE:
			case DOUBLE:
				arguments.add(""+option.getValue());
				break;
			case INTEGER:
				arguments.add(""+option.getValue());
				break;
			}
		}
		return arguments;
	}
	
	private  void convertToBam(String output) throws IOException{
		appendLog("**Convert c++ aligner output(SAM) to BAM " + output);
		startProcessStep();
		String bam = FileTools.findUniqueFile(output, ".bam");
		
		int errors = BamTools.convertSamToBam(new File(output), new File(bam), null);
		// A positive result is the number of SAM errors and a negative one means the header was
		// not valid; both are only logged, and the job goes on.
		if(errors > 0){
			appendLog("The SAM file had " + errors + " errors");
		} else if(errors < 0){
			appendLog("The SAM file did not have a valid header");
		}

		new File(output).delete();
		// From here on, output names the BAM, so the cleanup in the catch below deletes the BAM
		// rather than the already removed SAM.
		output = bam;
		
		endProcessStep();

		setProgress(90);
	
		// If a stop was requested, saving is skipped and the method returns normally.
		if(!stop){
			startProcessStep();
			
			try{
				List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
				for(FrameWorkReference reference : references){
					String name = getReferenceName(new File(reference.getAbsoluteFile()));
					alignments.add(createAlignment(reference, name));
				}
				saveAlignments(entry, alignments);
			} catch(Exception e){
				Utils.logException(e);
				new File(output).delete();
				endProcessStep();
				throw new IOException("Alignment failed", e);
			}
			
			endProcessStep();
		}

	}

	/**
	 * Strips the last extension, so "hg19.fa" becomes "hg19"; the file name must contain a dot, or
	 * substring throws.
	 */
	private String getReferenceName(File file) {
		return file.getName().substring(0, file.getName().lastIndexOf('.'));
	}
	
	/**
	 * Returns the sequence name of a reference: its gene, or its chromosome name if it has no gene
	 * @param reference
	 * @return
	 */
	private String getSequenceName(FrameWorkReference reference){
		String probableSequenceName = reference.getGene();
		// getGene must not return null, since isEmpty is called on its result.
		if(probableSequenceName.isEmpty()){
			probableSequenceName = reference.getChromosomeName();
		}
		return probableSequenceName;
	}
	
	@Override
	public String getAlignerName() {
		return "Native";
	}

	@Override
	protected List<FrameWorkReference> getReferences() {
		return references;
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
	protected List<ConfigOption> getOptions() {
		return options;
	}

	@Override
	public boolean supportsDataType(SequencingType type) {
		return type == SequencingType.DNA;
	}

	@Override
	public boolean supportGZInput() {
		return false;
	}

	@Override
	protected long getPureAlignmentTime() {
		return -1;
	}

}
