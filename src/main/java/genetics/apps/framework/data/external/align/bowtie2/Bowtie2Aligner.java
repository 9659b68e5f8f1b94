/*
 * Wraps the bowtie2 command-line tools to align one patient's raw reads against the job's
 * references. The constructor finds the index builder, index inspector and aligner executables
 * next to the configured bowtie2 path, and runs the aligner once to read its version. runJob
 * builds or reuses an index, runs the aligner into a temporary SAM file, converts it to BAM and
 * saves one alignment per reference. The output field holds the SAM path first and then the BAM
 * path. setOptions has to be called before runJob, because the aligner arguments are built from
 * the stored option list.
 */
package genetics.apps.framework.data.external.align.bowtie2;

import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.ConfigOption.Type;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.nat.ApplicationLauncher;
import genetics.lib.data.nat.ApplicationListener;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for handling bowtie2 alignments of ngs data to a reference
 */
public class Bowtie2Aligner extends AbstractAligner implements Aligner, ApplicationListener {

	/**
	 * Tool paths set by the constructor. They stay null when no bowtie2 path is configured or the
	 * path has no parent folder, and indexInspector also stays null when no inspect file is found.
	 */
	private String indexBuilder;
	private String indexInspector;
	private String aligner;
	/**
	 * Holds the temporary SAM path after alignData and the BAM path once convertToBam succeeds.
	 */
	private String output;
	private final File read;
	/**
	 * Set only for paired-end entries; a null value makes alignData run a single-end alignment.
	 */
	private File readPair;
	private final PatientRawData entry;
	private int threads = 1;
	private List<ConfigOption> options;
	private final String versionInfo;
	/**
	 * Stays -1 until runJob times the aligner run, in milliseconds.
	 */
	private long alignmentTime = -1;

	public Bowtie2Aligner(FrameWorkConfig config, PatientRawData entry) {
		super(entry!=null?entry.getPatient():null);
		this.entry = entry;

		if (config.getBowtie2Path() != null && !config.getBowtie2Path().isEmpty()) {
			// All tools are looked up in the folder that contains the configured file, so the
			// configuration names one bowtie2 file and the other tools are found beside it.
			File path = new File(config.getBowtie2Path()).getParentFile();
			if (path != null) {
				String bowtiePath = path.getAbsolutePath();
				indexBuilder = bowtiePath + File.separatorChar + "bowtie2-build";
				if (Utils.isWindows()) {
					if (new File(bowtiePath + File.separatorChar + "bowtie2-inspect.bat").exists()) {
						indexInspector = bowtiePath + File.separatorChar + "bowtie2-inspect.bat";
					}
				} else {
					if (new File(bowtiePath + File.separatorChar + "bowtie2-inspect").exists()) {
						indexInspector = bowtiePath + File.separatorChar + "bowtie2-inspect";
					}
				}
				// On Windows the builder uses .exe when that file exists and otherwise gets .bat
				// without a check.
				if (Utils.isWindows()) {
					if (new File(indexBuilder + ".exe").exists()) {
						indexBuilder += ".exe";
					} else {
						indexBuilder += ".bat";
					}
				}

				aligner = bowtiePath + File.separatorChar + "bowtie2-align";
				if (Utils.isWindows()) {
					aligner += ".exe";
				}
				// Falls back to the plain bowtie2 wrapper when bowtie2-align (with .exe on
				// Windows) is not present.
				if (!new File(aligner).exists()) {
					aligner = bowtiePath + File.separatorChar + "bowtie2";

					if (Utils.isWindows()) {
						aligner += ".bat";
					}
				}
			}
		}

		// If no aligner path was found, command[0] is null and the version becomes an empty
		// string.
		versionInfo = extractVersionInfo(new String[] { aligner }, true);
		if (entry != null) {
			read = new File(entry.getRawSourceFile());
			if (entry.isPairedEnd()) {
				readPair = new File(entry.getRawSourceFilePair());
			}
		} else {
			read = null;
			readPair = null;
		}
		threads = config.getThreads();
	}

	public Bowtie2Aligner(FrameWorkConfig config) {
		this(config, null);
	}

	/**
	 * Merges stderr into stdout and scans lines until one contains both "owtie" and "version"; the
	 * word after "version", matched case-insensitively, is returned, so "... version X ..." yields
	 * "X". Returns an empty string when nothing matches or the launch fails.
	 */
	public static String extractVersionInfo(String[] command, boolean errorStream) {
		String version = "";
		if (command[0] != null && !command[0].isEmpty()) {

			try {
				ProcessBuilder builder = new ProcessBuilder(command);
				builder.redirectErrorStream(true);
				Process proc = builder.start();

				BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String s = null;
				// Reading stops once a version is found, and the process is then destroyed rather
				// than waited for.
				while ((s = stdError.readLine()) != null && version.isEmpty()) {
					if (s.contains("owtie") && s.contains("version")) {
						boolean useNext = false;
						for (String value : s.split(" ")) {
							if (value.equalsIgnoreCase("version")) {
								useNext = true;
							} else if (useNext) {
								version = value;
								break;
							}
						}
					} else if (s.contains("is not recognized")) {
						Utils.warning(s);
					}
				}
				proc.destroy();
			} catch (IOException e) {
				Utils.info("Could not load " + command[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return version;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		// Checks only the configured path, not the tool paths derived from it in the constructor.
		File aligner = new File(config.getBowtie2Path());
		return FileTools.isExecutable(aligner);
	}

	@Override
	public void readLine(String line) {

	}

	@Override
	public String getAlignmentFile() {
		return output;
	}

	@Override
	public List<ConfigOption> getOptions(boolean advanced, long referenceLength, int sequences, int averageLength, SequencingType type, boolean updated) {
		ArrayList<ConfigOption> options = new ArrayList<ConfigOption>();

		// -1 means align every read; getOptionsArguments leaves out --upto for this value.
		options.add(new ConfigOption("Sequences to align (-1 = all)", "--upto", Type.INTEGER, -1, !advanced));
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

	@Override
	public boolean supportsMultipleReference() {
		return true;
	}

	@Override
	public void runJob() {

		setProgress(1);

		startProcessStep();
		// The stop flag is checked only after index creation, so an abort during the index build
		// still lets the build finish.
		String indexName = createIndex(indexInspector, indexBuilder, references);
		endProcessStep();

		if (stop) {
			failed("Aborted");
			return;
		}

		try {
			// The timing covers only the aligner run, not index creation or BAM conversion.
			alignmentTime = System.currentTimeMillis();
			alignData(indexName);
			alignmentTime = System.currentTimeMillis() - alignmentTime;
			if (!convertToBam()) {
				failed("File conversion failed");
				return;
			}
		} catch (Exception e) {
			// On any exception, whatever file output currently names is deleted.
			new File(output).delete();
			Utils.logException(e);
			failed(e.getMessage());
			return;
		}

		finished();
	}

	/**
	 * Removes the last extension, so "/refs/sample.fasta" gives "sample". The name must contain a
	 * dot, otherwise substring(0, -1) throws.
	 */
	public static String getReferenceName(File file) {
		return file.getName().substring(0, file.getName().lastIndexOf('.'));
	}

	private boolean convertToBam() throws IOException {
		appendLog("**Convert bowtie2 output(SAM) to BAM");
		startProcessStep();
		long start = System.currentTimeMillis();
		// The regex removes the ".temp.sam" suffix added by alignData (its dots match any
		// character) before a unique .bam name is picked.
		String bamFile = FileTools.findUniqueFile(output.replaceAll(".temp.sam", ""), ".bam");
		int errors = 0;
		try {
			errors = BamTools.convertSamToBam(new File(output), new File(bamFile), null);
		} catch (Exception e) {
			Utils.logException(e);
			new File(bamFile).delete();
			new File(output).delete();
			return false;
		}

		appendLog("SAM to BAM conversion " + (System.currentTimeMillis() - start) / 1000 + "s");
		// The SAM file is deleted once conversion returns. A positive error count is only logged,
		// while a negative count fails the step.
		new File(output).delete();
		if (errors > 0) {
			appendLog("The SAM file had " + errors + " errors");
		} else if (errors < 0) {
			appendLog("Could not convert to BAM file");
			new File(bamFile).delete();
			return false;
		}
		output = bamFile;

		endProcessStep();

		setProgress(90);

		// If a stop is requested after conversion, the per-reference alignments are skipped but
		// the method still returns true.
		if (!stop) {
			startProcessStep();
			try {
				List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
				// Each reference gets a ReferenceAlignment named after its file name without the
				// extension.
				for (FrameWorkReference reference : references) {
					String name = getReferenceName(new File(reference.getAbsoluteFile()));
					alignments.add(createAlignment(reference, name));
				}

				saveAlignments(entry, alignments);

			} catch (Exception e) {
				Utils.logException(e);
				failed("Alignment failed");
				new File(output).delete();
				endProcessStep();
				return false;
			}
			endProcessStep();
		}
		return true;

	}

	private void alignData(String index) throws IOException {
		startProcessStep();
		// The SAM path is derived from the first read file plus ".temp.sam", with a unique name.
		output = FileTools.findUniqueFile(read.getAbsolutePath(), ".temp.sam");
		Utils.info("start alignment");

		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(aligner);

		arguments.add("-x");
		arguments.add(index);

		if (readPair == null) {

			appendLog("**Single end alignment");
			arguments.add("-U");
			arguments.add(read.getAbsolutePath());

		} else {

			appendLog("**Paired end alignment");
			arguments.add("-1");
			arguments.add(read.getAbsolutePath());
			arguments.add("-2");
			arguments.add(readPair.getAbsolutePath());
		}

		arguments.add("-p");
		arguments.add("" + threads);
		// --no-unal leaves unaligned reads out of the SAM file. Every run uses read group rg1 with
		// sample tag SM:default.
		arguments.add("--no-unal");
		arguments.add("--rg-id");
		arguments.add("rg1");

		arguments.add("--rg");
		arguments.add("SM:default");
		// User options go after the fixed arguments and before -S, so the output path always comes
		// last.
		arguments.addAll(getOptionsArguments());
		arguments.add("-S");
		arguments.add(output);

		appendLog("Align data " + output);

		String[] command = new String[arguments.size()];
		for (int i = 0; i < arguments.size(); i++) {
			command[i] = arguments.get(i);
		}

		ApplicationLauncher launcher = new ApplicationLauncher(command);
		appendLog(launcher.getCommandString());
		launcher.setReturnErrors(true);
		// With setReturnErrors on, the returned text is the aligner's error output, which bowtie2
		// uses for its alignment summary. It is appended to the job log.
		String bowtieLog = launcher.start();

		appendLog(bowtieLog);
		setProgress(60);
		endProcessStep();
	}

	private List<String> getOptionsArguments() {
		List<String> arguments = new ArrayList<String>();
		// options must have been set, because a null list throws here.
		for (ConfigOption option : options) {
			if (option.getType() == Type.BOOLEAN) {
				if ((Boolean) option.getValue()) {
					arguments.add(option.getOption());
				}
			} else if (option.getOption().equals("--upto") && (Integer) option.getValue() != -1) {
				arguments.add(option.getOption());
				arguments.add("" + option.getValue());
			} else if (option.getType() == Type.FREE) {
				// Free text is split on single spaces and empty tokens are dropped, so "--local
				// -N 1" gives "--local", "-N", "1".
				String[] tokens = ((String) option.getValue()).split(" ");
				for (String token : tokens) {
					if (!token.isEmpty()) {
						arguments.add(token);
					}
				}
			}
		}
		return arguments;
	}

	/**
	 * Joins the distinct reference paths with commas as the builder input and places the index in
	 * the folder of the first reference. It builds the index only when no valid one exists and
	 * returns the index prefix that alignData passes to -x.
	 */
	public static String createIndex(String indexInspector, String indexBuilder, List<FrameWorkReference> references) {
		String combinedNames = "";
		String indexFolder = "";
		String hashNames = "";

		Set<String> referenceFiles = new HashSet<String>();
		for (int i = 0; i < references.size(); i++) {
			FrameWorkReference reference = references.get(i);
			String file = reference.getAbsoluteFile();

			// A duplicate reference path is skipped, so it adds nothing to the builder input or
			// the hash.
			if (!referenceFiles.contains(file)) {
				referenceFiles.add(file);
				combinedNames += file;
				hashNames += file;
				if (indexFolder.isEmpty()) {
					indexFolder = new File(file).getParentFile().getAbsolutePath() + File.separatorChar;
				}
				if (i != references.size() - 1) {
					combinedNames += ",";
				}
			}
		}

		// The index name is the hashCode of the distinct reference file paths joined in list
		// order, so the same files in the same order reuse one index. Different folders or a
		// different order give a new name.
		String indexName = "" + (hashNames).hashCode();

		// The builder output is only printed, so a failed build is not reported to the caller.
		if (!isIndexValid(indexInspector, indexFolder + indexName)) {
			String[] command = { indexBuilder, combinedNames, indexFolder + indexName };

			Utils.info("Create index");
			String commandAll = "";
			for (String part : command) {
				commandAll += part + " ";
			}

			Utils.info(commandAll);
			ApplicationLauncher launcher = new ApplicationLauncher(command);

			launcher.setReturnErrors(true);
			String errors = launcher.start();
			System.out.println(errors);
		} else {
			Utils.info("found index " + indexFolder + indexName);
		}
		return indexFolder + indexName;
	}

	/**
	 * Without an inspector, the check only looks for the first index file (".1.bt2"). Otherwise it
	 * runs the inspector with "-s" and accepts the index when the exit value is 0.
	 */
	private static boolean isIndexValid(String indexInspector, String index) {
		if (indexInspector == null || indexInspector.isEmpty()) {
			return new File(index + ".1.bt2").exists();
		}
		String[] command = { indexInspector, "-s", index };
		ApplicationLauncher launcher = new ApplicationLauncher(command);
		System.out.println(launcher.getCommandString());
		launcher.start();
		return launcher.getExitValue() == 0;
	}

	@Override
	public String getAlignerName() {
		return "Bowtie 2";
	}

	@Override
	protected List<ConfigOption> getOptions() {
		return options;
	}

	@Override
	protected String getNonAlignedFile() {

		return null;
	}

	@Override
	protected int getNonAlignedCount() {
		// No unaligned count is kept, matching --no-unal, which drops those reads.
		return -1;
	}

	@Override
	public String getVersion() {
		return versionInfo;
	}

	@Override
	public boolean supportsDataType(SequencingType type) {
		return type == SequencingType.DNA || type == SequencingType.RNA;
	}

	@Override
	public boolean supportGZInput() {
		// Gzipped input is accepted on every platform except Windows.
		return !Utils.isWindows();
	}

	@Override
	protected long getPureAlignmentTime() {
		return alignmentTime;
	}

}
