/*
 * Runs the external bwa program as an alignment job, from the reference index to the final BAM
 * file. runJob drives the steps: loadReference yields one FASTA path, initIndex makes sure an
 * index exists, and the average read length picks the short-read path (aln, then samse or sampe)
 * or the long-read path (mem, or bwasw when the version is older). convertToBam then turns the SAM
 * output into BAM and records the alignments. Each external step goes through the shared launcher
 * field, which stopJob kills, and bwa's stderr lines come back through readLine to log messages
 * and update progress. The fields additionalOptions, aliginingPair and alignmentTime are filled in
 * along the way and read back by the getters.
 */
package genetics.apps.framework.data.external.align.bwa;

import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.ConfigOption.Type;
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

public class BWAAligner extends AbstractAligner implements ApplicationListener {

	/**
	 * Reads whose average length is below this go through the aln backtrack path; longer reads use
	 * mem or bwasw. getOptions uses the same limit to decide whether to offer the aln parameters.
	 */
	private static final int LONG_READ_MINIMUM_LENGTH = 70;
	/**
	 * Read group line given to bwa through -R or -r. The Java escape "\\t" reaches bwa as a
	 * backslash followed by t, which bwa reads as a tab inside read group headers.
	 */
	private static final String READ_GROUP = "@RG\\tID:D\\tSM:default";

	/**
	 * Path of the final BAM file. It stays null until convertToBam has run.
	 */
	private String output;	

	private String referenceFilename;
	private final String read;
	/**
	 * Second file of a paired-end run. Null or empty means single-end data.
	 */
	private final String readPair;

	private String bwaPath;
	
	/**
	 * Read count from the patient entry, used as the denominator for progress in readLine. A value
	 * of 0 turns off the parsing of aln progress lines.
	 */
	private long totalReads = 0;
	private final PatientRawData entry;
	private List<ConfigOption> options;

	/**
	 * Defaults to the CPU count and is replaced by the configured thread count only when an entry
	 * is given.
	 */
	private int threads = Runtime.getRuntime().availableProcessors();
	
	/**
	 * The process started most recently. Each bwa step replaces it, so stopJob always kills the
	 * step that is currently running.
	 */
	private ApplicationLauncher launcher;

	/**
	 * Set to true just before the second file of a pair is aligned, which moves readLine's
	 * progress into the upper half of the aligning range.
	 */
	private boolean aliginingPair = false;
	private boolean shortReads = true;
	private final String versionInfo;
	/**
	 * Collects mode labels such as "mem ", "bwa-sw " and "backtrack " as the steps run.
	 * getAdditionalOptions returns them.
	 */
	private String additionalOptions = "";

	/**
	 * Wall-clock milliseconds spent on the alignment step alone. It stays -1 until runJob measures
	 * it.
	 */
	private long alignmentTime = -1;
	
	
	/**
	 * Calls the parent's stop first, then kills the running bwa process if one has been launched.
	 */
	@Override
	public void stopJob() {
		super.stopJob();
		if (launcher != null) {
			launcher.killApplication(0);
		}
	}


	/**
	 * With no entry, read and readPair are null and the job is marked invalid.
	 */
	public BWAAligner(FrameWorkConfig config) {
		this(config, null);
		valid = false;
	}


	/**
	 * Returns true if the configured path exists as a file. Otherwise it falls back to looking up
	 * "bwa" as a command.
	 */
	public static boolean isBWAAvailable(String command) {
		if (command != null && !command.isEmpty() && new File(command).exists()) {
			return true;
		}
		return NativeApplication.isCommandAvailable("bwa");
	}


	/**
	 * Uses the configured path if that file exists, else "bwa" if the command can be found;
	 * otherwise bwaPath stays null and versionInfo comes out empty. For example, an average read
	 * length of 50 sets shortReads to true, while 100 sets it to false.
	 */
	public BWAAligner(FrameWorkConfig config, PatientRawData entry) {
		super(entry!=null?entry.getPatient():null);
		if (config.getBwaPath()!=null && !config.getBwaPath().isEmpty() && new File(config.getBwaPath()).exists()) {
			bwaPath = new File(config.getBwaPath()).getAbsolutePath();
		} else if (NativeApplication.isCommandAvailable("bwa")) {
			bwaPath = "bwa";
		}	

		versionInfo = extractVersionInfo(bwaPath);
		if (entry != null) {
			read = entry.getRawSourceFile();
			readPair = entry.getRawSourceFilePair();
			this.totalReads = entry.getReads();
			this.threads = config.getThreads();
			this.shortReads = entry.getAverageReadLength() < LONG_READ_MINIMUM_LENGTH;
			valid = true;
		} else {
			readPair = null;
			read = null;
		}
		this.entry = entry;
	}


	/**
	 * Runs the executable with no arguments and scans its stderr to the end, keeping the text
	 * after "Version: " from the last matching line. For example, "Version: 0.7.17-r1188" gives
	 * "0.7.17-r1188". It returns an empty string for a null or empty path, or when the process
	 * cannot be started.
	 */
	public static String extractVersionInfo(String path) {
		// Determine version info by running the executable
		String version = "";
		if (path != null && !path.isEmpty()) {
			try {
				Process proc = Runtime.getRuntime().exec(path);
				BufferedReader stdError = new BufferedReader(new InputStreamReader(proc
						.getErrorStream()));
				String s = null;
				while ((s = stdError.readLine()) != null) {
					if (s.startsWith("Version: ")) {
						version = s.replace("Version: ", "");
					}
				}
				proc.destroy();
			} catch (IOException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			return version;
		}
		return version;
	}


	@Override
	public String getAlignmentFile() {
		return output;
	}



	/**
	 * Runs "bwa index" on the reference. Its stderr goes through readLine so the messages are
	 * logged, and it is stored in launcher so stopJob can end it.
	 */
	public void createIndex(String reference) {
		String[] command = { bwaPath, "index", reference };
		launcher = new ApplicationLauncher(command);
		appendLog(launcher.getCommandString());
		launcher.addErrorOutputListener(this);
		launcher.start();
	}


	/**
	 * initIndex treats the presence of both .rbwt and .rpac as a sign that the index is outdated.
	 */
	public static boolean isOldIndex(String reference) {
		return new File(reference+".rbwt").exists() && new File(reference+".rpac").exists();
	}
	
	
	/**
	 * Only .ann and .bwt are checked as evidence that an index is present.
	 */
	public static boolean indexExists(String reference) {
		return new File(reference+".ann").exists() && new File(reference+".bwt").exists();
	}


	/**
	 * Deletes every possible index companion file. Files that do not exist are skipped, because
	 * File.delete just returns false for them.
	 */
	public static void deleteIndex(String reference) {
		String[] endings = new String[] { "amb", "ann", "bwt", "pac", "rbwt", "rpac", "rsa", "sa" };
		for(String ending : endings) {
			new File(reference+"."+ending).delete();
		}
	}


	/**
	 * INTEGER options become a flag followed by its value. The -n value is stored as a percentage
	 * and divided by 100, so 4 becomes "0.04". FREE options are split on single spaces, so an
	 * empty value yields one empty token. Options of any other type are left out.
	 */
	public List<String> createBWAOptions(List<ConfigOption> options) {
		List<String> command = new ArrayList<>();
		for (ConfigOption option : options) {
			if (option.getType() == Type.INTEGER) {
				command.add(option.getOption());
				if (option.getOption().equals("-n")) {command.add(""+ (((Integer) option.getValue())/100.0));
				} else {
					command.add("" + option.getValue());
				}
			} else if (option.getType() == Type.FREE) {
				String[] tokens = option.getValue().toString().split(" ");
				for(String token : tokens) {
					command.add(token);
				}
			}
		}
		return command;
	}


	/**
	 * Builds "bwa aln <reference> <read> -t <threads>" followed by the converted options. With the
	 * default options this comes out as, for example, "... -t 8 -n 0.04 -o 1 -e -1" followed by
	 * the token from the custom option.
	 */
	private String[] createAlignerCommand(String reference, String read) {
		List<String> command = new ArrayList<>();
		command.add(bwaPath);
		command.add("aln");
		command.add(reference);
		command.add(read);
		command.add("-t");
        command.add(""+threads);
        command.addAll(createBWAOptions(options));
        return command.toArray(new String[0]);
    }

	
	/**
	 * Keeps only the leading digits and dots, then compares major and minor version numbers. For
	 * example, "0.7.17-r1188" gives "0.7.17" and parts [0,7,17]; the major 0 is not above 1, but
	 * the minor 7 is at least 7, so the result is true. "0.6.2" gives false, and so does "1.5",
	 * because its minor 5 is below 7. A major version of 2 or higher gives true.
	 */
	public static boolean supportsMEMAligner(String version) {
		if (version != null && !version.isEmpty()) {
			/* BWA mem algorithm requires bwa version 0.7 or higher */
			String temp = "";
			for(int i = 0; i < version.length(); i++) {
				// Keep the leading digits and dots only
				if (!Character.isDigit(version.charAt(i)) && version.charAt(i)!='.') {
					break;
				}
				temp += version.charAt(i);	
			}
			if (temp.isEmpty()) {
				return false;
			}
			String[] partsVersion = temp.split("\\.");
			try {
				// major version
				if (partsVersion.length > 0 && Integer.parseInt(partsVersion[0]) > 1) {
					return true;
				}
				if (partsVersion.length <= 1) {
					return false;
				}
				return Integer.parseInt(partsVersion[1]) >= 7;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	
	/**
	 * mem writes SAM to stdout, which alignLongReads sends to the output file, while bwasw is
	 * given the file through -f. Options come before the positional arguments, and empty tokens
	 * are left out here. The second read file is added only when it is non-empty, so one run
	 * covers both ends of a pair. Each call appends the mode label to additionalOptions.
	 */
	private String[] createAlignerCommandLong(String reference, String read1, String read2, String output, boolean useMem) {
		List<String> command = new ArrayList<>();
		command.add(bwaPath);
		if (useMem) {
			command.add("mem");
			additionalOptions += "mem ";
		} else {
			command.add("bwasw");
			additionalOptions += "bwa-sw ";
		}
		command.add("-t");
		command.add("" + threads);
		if (!useMem) {
			command.add("-f");
			command.add(output);
		} else {
			command.add("-M"); // Mark shorter split hits as secondary (for Picard compatibility)
			command.add("-R"); // Specify additional read group info required by some GATK tools
			command.add(READ_GROUP);
		}
		if (options != null) {
			for (String option : createBWAOptions(options)) {
				if (!option.isEmpty()) {
					command.add(option);
				}
			}
		}
		command.add(reference);
		command.add(read1);
		if (read2 != null && !read2.isEmpty()) {
			command.add(read2);
		}
		return command.toArray(new String[0]);
	}


	
	/**
	 * When every reference is the same file after removing duplicates, that path is used directly.
	 * Otherwise a merged FASTA is built or reused. Null is returned only when the merged file
	 * cannot be created.
	 */
	public static String loadReference(List<FrameWorkReference> references) {
		String referenceFilename = "";
		Set<String> tempSet = new HashSet<>();
		for (FrameWorkReference reference : references) {
			tempSet.add(reference.getAbsoluteFile());
		}
		if (tempSet.size() == 1) {
			FrameWorkReference reference = references.get(0);
			referenceFilename = reference.getAbsoluteFile();
		} else {
			String referenceName = "";
			List<String> referenceFilesSorted = new ArrayList<>(tempSet);
			Collections.sort(referenceFilesSorted);
			for(String ref : referenceFilesSorted) {
				referenceName += ref;
			}
			// Several references are merged into one file named after the hash of their sorted
			// file paths and placed beside the first reference. The same set therefore always maps
			// to the same merged file, and its index is reused. The file is only built when it is
			// missing. Example: /r/a.fa and /r/b.fa give "/r/a.fa/r/b.fa".hashCode() + ".fasta",
			// which may start with a minus sign.
			referenceName = referenceName.hashCode()+".fasta";
			
			// getParent is null for a bare file name, and in that case the merged file is placed
			// relative to the working directory.
			String folder = new File(references.get(0).getAbsoluteFile()).getParent();
			if (folder != null) {
				referenceFilename = folder + File.separatorChar + referenceName;
			} else {
				referenceFilename = referenceName;
			}
			if (!new File(referenceFilename).exists()) {
				try {
					FileTools.createFile(referenceFilename);
				} catch (IOException e1) {
					Utils.logException(e1);
					return null;
				}
				// The first sorted file is copied and the rest are appended in sorted order, which
				// keeps the file content the same as the one its hash-based name refers to.
				FileTools.copyFile(referenceFilesSorted.get(0), referenceFilename);
				File reference = new File(referenceFilename);
				for (int i = 1; i < referenceFilesSorted.size(); i++) {
					FileTools.appendFile(reference, new File(referenceFilesSorted.get(i)));
				}
			}
		}
		return referenceFilename;
	}


	/**
	 * An outdated index is removed first so that indexExists does not count it. The index is then
	 * built if .ann or .bwt is missing, checked, rebuilt once if still missing, and the job is
	 * failed after a second miss. It returns true whenever an index is in place at the end.
	 */
	public boolean initIndex(String referenceFilename) {
		// first delete an outdated index
		if (isOldIndex(referenceFilename)) {
			deleteIndex(referenceFilename);
			appendLog("**Deleted outdated index");
		}
		if (!indexExists(referenceFilename)) {
			appendLog("**Create index");
			createIndex(referenceFilename);
			if (!indexExists(referenceFilename)) {
				/*
				 * Retry index creation once
				 */
				appendLog("**Second attempt at creating index");
				createIndex(referenceFilename);
				if (!indexExists(referenceFilename)) {
					failed("BWA index creation error");
					return false;
				}
			}	
		} else {
			appendLog("**Index already exists");
		}
		return true;
	}


	/**
	 * Progress moves through 1 after the references load, 5 after indexing, 5 to 55 from readLine
	 * while aligning, then 70 and 90. The index must exist before alignment starts. The stop flag
	 * is checked after alignment so that an aborted run is not converted to BAM.
	 */
	@Override
	public void runJob() {

		appendLog("**Align using BWA");

		referenceFilename = loadReference(references);
		if (referenceFilename == null) {
			failed("Could not load references");
			return;
		}
		
		setProgress(1);
		String tempSam;

		startProcessStep();
		boolean indexCreated = initIndex(referenceFilename);
		setProgress(5);
		endProcessStep();
		if (!indexCreated) {
			failed("Index creation error");
			return;
		}
		
		startProcessStep();
		try {
			// Gets a temporary SAM path from FileTools, using the read path and the .sam suffix.
			// Both alignment paths write their final SAM there.
			tempSam = FileTools.findUniqueFile(read, ".sam");
		} catch (IOException e1) {
			Utils.logException(e1);
			failed("Output error");
			return;
		}

		// The timer covers only the alignment calls, not indexing or BAM conversion.
		alignmentTime = System.currentTimeMillis();
		if (shortReads) {
			try {
				alignShortReads(tempSam);
			} catch (IOException e1) {
				Utils.logException(e1);
				failed("Output error");
				return;
			}
		} else {
			alignLongReads(tempSam);
		}
		alignmentTime = System.currentTimeMillis() - alignmentTime;
		
		setProgress(70);
		endProcessStep();

		if (stop) {
			failed("Aborted");
			return;
		}

		try {
			convertToBam(tempSam);
		} catch (Exception e) {
			Utils.logException(e);
			failed("Alignment failed");
			return;
		}

		finished();
	}


	/**
	 * The count of conversion errors is only logged, and the temporary SAM is deleted either way.
	 * One alignment record is then saved per reference, named after its file name up to the last
	 * dot, so "chr1.fa" becomes "chr1".
	 */
	public void convertToBam(String tempSam) throws IOException {
		startProcessStep();
		appendLog("**SAM file conversion to BAM");
		String tempBam = FileTools.findUniqueFile(read, ".bam");
		int errors = BamTools.convertSamToBam(new File(tempSam), new File(tempBam), null);
		Utils.info("created bam "+tempBam+" with " + errors + " errors");
		new File(tempSam).delete();
		output = tempBam;
		setProgress(90);
		endProcessStep();

		List<ReferenceAlignment> alignments = new ArrayList<>();
		for(FrameWorkReference reference : references) {
			File ref = new File(reference.getAbsoluteFile());
			String name = ref.getName().substring(0, ref.getName().lastIndexOf('.'));
			alignments.add(createAlignment(reference, name));
		}
		saveAlignments(entry, alignments);
	}


	/**
	 * mem is chosen when versionInfo allows it, and bwasw otherwise. Both read files go into one
	 * run, so aliginingPair stays false and progress uses the 0 to 25 range for a pair.
	 */
	private void alignLongReads(String tempSam) {
		appendLog("**Align long reads");

		boolean useMEM = supportsMEMAligner(versionInfo);
		String[] command = createAlignerCommandLong(referenceFilename, read, readPair, tempSam, useMEM);
		launcher = new ApplicationLauncher(command);
		appendLog(launcher.getCommandString());
		if (useMEM) {
			/* bwa mem will return its results over STDOUT */
			launcher.setOutputFile(new File(tempSam));
		}
		launcher.addErrorOutputListener(this);
		launcher.start();
		appendLog("**Alignment finished");
	}


	/**
	 * Each read file is aligned by aln into a .sai file through stdout, and then samse or sampe
	 * combines the .sai files with the reads into tempSam. The .sai files are deleted once the SAM
	 * step has been launched, or at once after an abort during the pair step.
	 */
	private void alignShortReads(String tempSam) throws IOException {
		
		String tempAlign;
		
		tempAlign = FileTools.findUniqueFile(read, ".sai");
		String[] command = createAlignerCommand(referenceFilename, read);
		launcher = new ApplicationLauncher(command);
		appendLog(launcher.getCommandString());
		launcher.setOutputFile(new File(tempAlign));
		launcher.addErrorOutputListener(this);
		launcher.start();
		if (stop) {
			failed("Aborted");
			return;
		}
		// The label is added only after the first aln run has finished without a stop.
		additionalOptions += "backtrack ";
		
		if (readPair != null && !readPair.isEmpty()) {
			appendLog("**Align paired end reads");
			String tempAlignPair = FileTools.findUniqueFile(readPair, ".sai");
			// From here on readLine maps progress into the second half of the aligning range.
			aliginingPair = true;
			command = createAlignerCommand(referenceFilename, readPair);
			launcher = new ApplicationLauncher(command);
			appendLog(launcher.getCommandString());
			launcher.setOutputFile(new File(tempAlignPair));
			launcher.addErrorOutputListener(this);
			launcher.start();
			if (stop) {
				failed("Aborted");
				new File(tempAlignPair).delete();
				new File(tempAlign).delete();
				return;
			}
			setProgress(55);
			endProcessStep();

			appendLog("**BWA output conversion to SAM");
			List<String> commmandsTemp = new ArrayList<>();
			commmandsTemp.add(bwaPath);
			commmandsTemp.add("sampe");
			// the -r option is only passed to versions that also support bwa mem
			if (supportsMEMAligner(versionInfo)) {
				commmandsTemp.add("-r");
				commmandsTemp.add(READ_GROUP);
			}
			commmandsTemp.add(referenceFilename);
			commmandsTemp.add(tempAlign);
			commmandsTemp.add(tempAlignPair);
			commmandsTemp.add(read);
			commmandsTemp.add(readPair);
			command = commmandsTemp.toArray(new String[0]);
			launcher = new ApplicationLauncher(command);
			appendLog(launcher.getCommandString());
			launcher.setOutputFile(new File(tempSam));
			launcher.start();
			// Only the pair's .sai file is deleted here; the first one is deleted at the end of
			// the method for both branches.
			new File(tempAlignPair).delete();
		} else {
			appendLog("**Align reads");
			setProgress(55);
			endProcessStep();

			startProcessStep();
			appendLog("**BWA output conversion to SAM");
			List<String> commmandsTemp = new ArrayList<>();
			commmandsTemp.add(bwaPath);
			commmandsTemp.add("samse");
			// the -r option is only passed to versions that also support bwa mem
			if (supportsMEMAligner(versionInfo)) {
				commmandsTemp.add("-r");
				commmandsTemp.add(READ_GROUP);
			}
			commmandsTemp.add(referenceFilename);
			commmandsTemp.add(tempAlign);
			commmandsTemp.add(read);
			command = commmandsTemp.toArray(new String[0]);
			launcher = new ApplicationLauncher(command);
			appendLog(launcher.getCommandString());
			launcher.setOutputFile(new File(tempSam));
			launcher.start();
		}
		new File(tempAlign).delete();
	}


	@Override
	public String getAlignerName() {
		return "BWA";
	}


	/**
	 * The aln parameters are offered only for short reads, because they are used only by the
	 * backtrack command. The error rate is given as a percentage, so 4 reaches bwa as 0.04. The
	 * free-form custom option is always offered.
	 */
	@Override
	public List<ConfigOption> getOptions(boolean advanced, long referenceLength, int sequences, int averageLength, SequencingType type, boolean updated) {

		ArrayList<ConfigOption> options = new ArrayList<>();

		if (averageLength < LONG_READ_MINIMUM_LENGTH) {
			/* BWA parameters for the backtrack (aln) command */
			options.add(new ConfigOption("Allowed error rate (%)", "-n", Type.INTEGER, 4));
			options.add(new ConfigOption("Maximum number of gap opens", "-o", Type.INTEGER, 1));
			options.add(new ConfigOption("Maximum gap extensions", "-e", Type.INTEGER, -1));
		}
		options.add(new ConfigOption("Custom options", "", Type.FREE, "", !advanced));
		return options;
	}
	

	@Override
	public void setOptions(List<ConfigOption> options) {
		this.options = options;
	}

	@Override
	public boolean isPairedEndCompatible() {
		return true;
	}


	/**
	 * A JVM architecture whose name does not contain "64" is rejected. After that, either the
	 * configured path must exist and be executable, or "bwa" must be found as a command.
	 */
	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		String command = config.getBwaPath();
        boolean is64Bit = System.getProperty("os.arch").contains("64");
        if(!is64Bit) {
        	return false;
        }
		if (command.isEmpty() || !new File(command).exists()) {
			if (NativeApplication.isCommandAvailable("bwa")) {
				command = "bwa";
			} else if (command.isEmpty() || !FileTools.isExecutable(new File(command))) {
				return false;
			}
		} else {
			if (command.isEmpty() || !FileTools.isExecutable(new File(command))) {
				return false;
			}
		}
		return !command.isEmpty();
	}

	
	/**
	 * Static, so it is shared by every BWAAligner and sums counts across runs. Nothing in this
	 * class resets it.
	 */
	private static int totalProcessed = 0;

	/**
	 * Each stderr line is logged. aln lines carry a running total, for example "[bwa_aln_core]
	 * 262144 sequences have been processed." where parts[1] is 262144. The bwasw and mem lines
	 * report counts per batch, which are added to totalProcessed. For single-end data with
	 * 1,000,000 reads, 262144 processed gives 13 of the 50 points, so progress is 18. For a pair,
	 * the second file maps to 25 plus its share of 25.
	 */
	@Override
	public void readLine(String line) {
		int processed = -1;
		appendLog(line);
		if (line.startsWith("[bwa_aln_core]") && totalReads > 0) {
			if (line.endsWith("been processed.")) {
				String[] parts = line.split(" ");
				processed = Utils.parseInt(parts[1], 0);
			}
		} else if (line.startsWith("[bsw2_aln] read ")) {
			// the number of processed reads follows the prefix
			line = line.substring("[bsw2_aln] read ".length());
			if (line.indexOf(" ") > 0) {
				line = line.substring(0, line.indexOf(" "));
				try{
					totalProcessed += Integer.parseInt(line);
					processed = totalProcessed;
				} catch (Exception e) { 
					Utils.logException(e);
				}
			}
		} else if (line.startsWith("[M::mem_process_seqs] Processed ")) {
			// the number of processed reads follows the prefix
			line = line.substring("[M::mem_process_seqs] Processed ".length());
			if (line.indexOf(" ") > 0) {
				line = line.substring(0, line.indexOf(" "));
				try{
					totalProcessed += Integer.parseInt(line);
					processed = totalProcessed;
				} catch (Exception e) { 
					Utils.logException(e);
				}
			}
		}
		if (processed != -1) {
			int aligningProgress = 0;
			if (readPair != null) {
				//pair end reads are processed twice
				if (aliginingPair) {
					// second pair
					aligningProgress = 25+(int)(((double)processed / totalReads)*25.0);
				} else {
					// first pair
					aligningProgress = (int)(((double)processed / totalReads)*25.0);
				}
			} else {
				aligningProgress = (int)(((double)processed / totalReads)*50.0);
			}
			setProgress(5+aligningProgress);
		}
	}

	@Override
	public boolean supportsMultipleReference() {
		return true;
	}


	/**
	 * This aligner produces no separate file of unaligned reads.
	 */
	@Override
	protected String getNonAlignedFile() {
		return null;
	}

	@Override
	protected int getNonAlignedCount() {
		// Always reports zero unaligned reads, to match the absent file.
		return 0;
	}


	@Override
	protected List<ConfigOption> getOptions() {
		return options;
	}


	@Override
	public String getVersion() {
		return versionInfo;
	}


	/**
	 * Only DNA sequencing data is accepted.
	 */
	@Override
	public boolean supportsDataType(SequencingType type) {
		return type == SequencingType.DNA;
	}

	@Override
	public boolean supportGZInput() {
		return true;
	}


	@Override
	protected String getAdditionalOptions() {
		return additionalOptions;
	}


	@Override
	protected long getPureAlignmentTime() {
		// Milliseconds measured around the alignment step in runJob, or -1 if the job has not
		// reached it.
		return alignmentTime;
	}
}
