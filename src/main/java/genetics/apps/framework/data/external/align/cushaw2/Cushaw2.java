/*
 * Runs the external cushaw2 aligner as an aligner job for one patient's raw reads. The constructor
 * takes the read files and thread count from the entry and config, and it probes the executable's
 * error output for a version string. runJob merges all references into one FASTA and builds an
 * index when one is missing. It then aligns the reads to a uniquely named SAM file, converts that
 * to BAM and records one alignment per reference. getAlignmentFile stays null until convertToBam
 * has run, and every error-output line from the launched processes reaches readLine.
 */
package genetics.apps.framework.data.external.align.cushaw2;

import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.nat.ApplicationLauncher;
import genetics.lib.data.nat.ApplicationListener;
import genetics.lib.data.nat.NativeApplication;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cushaw2 extends AbstractAligner implements ApplicationListener {

	/**
	 * Command name shared by the version probe, the availability check, indexing and alignment.
	 */
	private static final String executable = "cushaw2";
	
	/** The version info. */
	private final String versionInfo;
	
	/** The filename of the read. */
	private final String read;
	
	/** The filename of the second read. */
	private final String readPair;
	
	/** The number of threads for cushaw2. */
	private final int threads;
	
	/** The filename of the output file. */
	private String output;
	
	/**
	 * Null when the no-argument constructor is used; convertToBam passes it to saveAlignments.
	 */
	private final PatientRawData entry;
	/**
	 * Set in align to the milliseconds elapsed around the launcher start call.
	 */
	private long alignmentTime;
	
	/**
	 * Leaves both read paths null and uses one thread, but still runs the version probe.
	 */
	public Cushaw2() {
		this(null, null);
	}
	
	public Cushaw2(FrameWorkConfig config, PatientRawData entry) {
		super(entry != null ? entry.getPatient() : null);		
		// Launches the executable during construction, even when entry and config are null.
		versionInfo = extractVersionInfo();
		if(entry != null) {
			read = entry.getRawSourceFile();
			readPair = entry.getRawSourceFilePair();
		}
		else {
			read = null;
			readPair = null;
		}
		if(config != null) {
			threads = config.getThreads();
		}
		else {
			threads = 1;
		}
		this.entry = entry;
	}
	
	/**
	 * Extracts the string from the version command.
	 * 
	 * @return The version string or an empty string.
	 */
	public String extractVersionInfo()  {
		String version = "";
		try {
			// Runs the executable with no arguments and scans standard error for the version line,
			// e.g. "cushaw2 (vX.Y) ..." yields "X.Y".
			Process proc = Runtime.getRuntime().exec(executable);
		     
			BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			String s=null;
			while ((s = stdError.readLine()) != null) {
				if(s.startsWith("cushaw2 (v")) {
					version = s.replace("cushaw2 (v", "");
					version = version.substring(0, version.indexOf(")"));
				}
			}
			// The process is destroyed only after its error stream has been read to the end.
			proc.destroy();
		}
		catch(IOException e) {
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Options are ignored, so only the thread count from the config affects the command.
	 */
	@Override
	public void setOptions(List<ConfigOption> options) {

	}
	
	@Override
	public boolean isPairedEndCompatible() {
		return true;
	}
	
	@Override
	public boolean supportsMultipleReference() {
		return true;
	}
	
	/**
	 * Only DNA sequencing data is accepted; every other type returns false.
	 */
	@Override
	public boolean supportsDataType(SequencingType type) {
		if(type == SequencingType.DNA) {
			return true;
		}
		return false;
	}
		
	@Override
	public boolean supportGZInput() {
		return false;
	}
	
	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return NativeApplication.isCommandAvailable(executable);
	}

	@Override
	public String getAlignmentFile() {
		return output;
	}

	/**
	 * No file or count of unaligned reads is produced, so null and zero are reported.
	 */
	@Override
	protected String getNonAlignedFile() {
		return null;
	}

	@Override
	protected int getNonAlignedCount() {
		return 0;
	}

	@Override
	protected long getPureAlignmentTime() {
		return alignmentTime;
	}

	@Override
	protected String getAlignerName() {
		return "CUSHAW2";
	}

	@Override
	public String getVersion() {
		return versionInfo;
	}

	/**
	 * Progress goes from 0, to 3 after indexing, to 90 inside convertToBam; a null reference or an
	 * IOException from align marks the job failed.
	 */
	@Override
	public void runJob() {
		setProgress(0);
		String reference = loadReference(references);
		if(reference == null) {
			failed("Reference error");
			return;
		}
		
		// index part
		handleReferenceIndex(reference);
		setProgress(3);
		
		try {
			align(reference);
		} catch (IOException e) {
			Utils.logException(e);
			failed(e.getMessage());
			return;
		}				
		finished();
	}
	
	/**
	 * Loads the reference. Combines all references into a single file.
	 * 
	 * @return The reference.
	 */
	public static String loadReference(List<FrameWorkReference> references) {
		String referenceFilename = "";
		
		// sort the references and exclude duplicates
		Set<String> tempSet = new HashSet<String>();
		for(FrameWorkReference reference : references) {
			tempSet.add(reference.getAbsoluteFile());
		}
		
		String referenceName = "";
		List<String> referenceFilesSorted = new ArrayList<String>(tempSet);
		Collections.sort(referenceFilesSorted);
		for(String ref : referenceFilesSorted) {
			referenceName += ref;
		}
		// Only sorted, de-duplicated file paths feed the hash, so the same set of references in
		// any order maps to one combined file. For example, /r/b.fa and /r/a.fa give
		// "/r/a.fa/r/b.fa".hashCode() + ".cushaw2.fasta". The hash may be negative.
		referenceName = referenceName.hashCode() + ".cushaw2.fasta";
		
		// The folder comes from the first reference in the given order, not the sorted one.
		String folder = new File(references.get(0).getAbsoluteFile()).getParent();
		if(folder != null) {
			referenceFilename = folder + File.separatorChar + referenceName;
		}
		else {
			referenceFilename = referenceName;
		}

		// When the file is missing, the first sorted file is copied in and each later one is
		// appended in sorted order.
		if(!new File(referenceFilename).exists()) {
			try {
				FileTools.createFile(referenceFilename);
			} catch (IOException e) {
				Utils.logException(e);
				return null;
			}
			FileTools.copyFile(referenceFilesSorted.get(0), referenceFilename);
			File reference = new File(referenceFilename);
			
			for(int i = 1; i < referenceFilesSorted.size(); i++) {
				FileTools.appendFile(reference, new File(referenceFilesSorted.get(i)));
			}
		}
		return referenceFilename;
	}

	private void align(String reference) throws IOException {
		String tempSam;
		try {
			// The SAM path is made unique from the read's filename so that earlier results are not
			// overwritten.
			tempSam = FileTools.findUniqueFile(read, ".sam");
		} catch (IOException e1) {
			Utils.logException(e1);
			failed("Output error");
			return;
		}
		
		List<String> command = new ArrayList<String>();
		command.add(executable);
		command.add("align");
		command.add("-o");
		command.add(tempSam);
		command.add("-r");
		command.add(reference);
		command.add("-t");
		command.add(threads + "");
		command.add("-f");
		command.add(read);
		// For paired-end data the mate file follows the first read after -f.
		if(readPair != null && !readPair.isEmpty()) {
			command.add(readPair);
		}
		
		// execute command
		alignmentTime = System.currentTimeMillis();
		ApplicationLauncher launcher = new ApplicationLauncher(command.toArray(new String[0]));
		appendLog(launcher.getCommandString());
		launcher.addErrorOutputListener(this);
		launcher.start();
		
		alignmentTime = System.currentTimeMillis() - alignmentTime;
		convertToBam(tempSam);
	}
	
	private void handleReferenceIndex(String reference) {
		// Indexing is skipped only when both the .ann and .rbwt files already exist beside the
		// combined reference.
		if(!indexExists(reference)) {
			System.out.println("Create index for " + reference);

			String[] command = new String[] {executable, "index", reference};
			ApplicationLauncher launcher = new ApplicationLauncher(command);
			appendLog(launcher.getCommandString());
			launcher.addErrorOutputListener(this);
			launcher.start();
		}
	}
	
	
	/**
	 * Builds the BAM beside the read and deletes the SAM. It sets output before saving alignments;
	 * the conversion error count is only logged.
	 */
	public void convertToBam(String tempSam) throws IOException {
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
		for(FrameWorkReference reference : references) {
			File ref = new File(reference.getAbsoluteFile());
			// The alignment name is the file name without its last extension, e.g. /r/hg.fa gives
			// "hg".
			String name = ref.getName().substring(0, ref.getName().lastIndexOf('.'));
			alignments.add(createAlignment(reference, name));
		}
		saveAlignments(entry, alignments);
	}
	
	private boolean indexExists(String reference) {
		if(new File(reference + ".ann").exists() && new File(reference + ".rbwt").exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Error-output callback from both launchers; each line is echoed to standard out.
	 */
	@Override
	public void readLine(String line) {
		System.out.println(line);
	}
}
