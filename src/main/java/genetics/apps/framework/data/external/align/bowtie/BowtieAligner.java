/*
 * Runs the external bowtie aligner on a patient's single or paired read files. The constructor
 * finds the aligner and the bowtie-build program next to it, reads the version, and accepts the
 * job only if the read files exist. runJob then builds or reuses an index over all references,
 * runs bowtie into a temporary SAM file, converts it to BAM, deletes the SAM, and records one
 * ReferenceAlignment per reference in the patient's raw data through saveAlignments. The stop flag
 * is checked between these stages, and progress advances through 5, 20, 60 and 90.
 */
package genetics.apps.framework.data.external.align.bowtie;

import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.external.align.bowtie2.Bowtie2Aligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.ConfigTools;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BowtieAligner extends AbstractAligner implements ApplicationListener {

	private String alignerExecutable;
	private String indexBuilderExecutable;
	/**
	 * Hides the parent's field; setReferences and getReferences here use this one, and createIndex
	 * and runJob read it.
	 */
	private List<FrameWorkReference> references;

	private File read, readPair;
	private PatientRawData entry;
	/**
	 * Holds the SAM path during alignment and the BAM path afterwards; getAlignmentFile returns
	 * it, so the base class reads the BAM.
	 */
	private String output;

	private List<ConfigOption> options;
	/**
	 * Replaced by config.getThreads() in the constructor and passed to bowtie as -p.
	 */
	private int threads = Runtime.getRuntime().availableProcessors();
	private String version = "";
	/**
	 * Holds the start timestamp while bowtie runs, then the elapsed milliseconds of that process
	 * alone.
	 */
	private long alignmentTime = -1;

	public BowtieAligner(FrameWorkConfig config) {
		this(config, null);
	}

	/**
	 * With an entry, a missing read file or missing pair file returns early, leaving entry null
	 * and valid unset. An empty pair path means single-end data.
	 */
	public BowtieAligner(FrameWorkConfig config, PatientRawData entry) {
		super(entry != null ? entry.getPatient() : null);
		findExecutables(config.getBowtiePath());
		version = Bowtie2Aligner.extractVersionInfo(new String[] { alignerExecutable, "--version" }, true);
		threads = config.getThreads();
		if (entry != null) {
			read = new File(entry.getRawSourceFile());
			if (entry.getRawSourceFilePair().isEmpty())
				readPair = null;
			else
				readPair = new File(entry.getRawSourceFilePair());
			if (!read.exists() || (readPair != null && !readPair.exists()))
				return;
		}
		this.entry = entry;
		valid = true;
	}

	/**
	 * The index builder is expected beside the aligner: "/opt/bowtie/bowtie" gives
	 * "/opt/bowtie/bowtie-build". On Windows a ".bat" builder is preferred if present, otherwise
	 * ".exe". A null or empty path leaves both executables null.
	 */
	private void findExecutables(String path) {
		if (path != null && !path.isEmpty()) {
			alignerExecutable = path;
			File parent = new File(alignerExecutable).getParentFile();
			indexBuilderExecutable = parent.getAbsolutePath() + File.separatorChar + "bowtie-build";
			if (Utils.isWindows()) {
				if (new File(indexBuilderExecutable + ".bat").exists())
					indexBuilderExecutable += ".bat";
				else
					indexBuilderExecutable += ".exe";
			}
		}
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setReferences(List<FrameWorkReference> references) {
		this.references = references;
	}

	/**
	 * Returns the index base path without extension, which bowtie takes as its index argument.
	 * Repeated reference files are skipped, the comma-separated list goes to bowtie-build, and the
	 * index is placed in the folder of the first reference file.
	 */
	private String createIndex() {
		String combinedNames = "";
		String indexFolder = "";
		Set<String> files = new HashSet<String>();
		String hashNames = "";
		for (int i = 0; i < references.size(); i++) {
			FrameWorkReference reference = references.get(i);
			String file = reference.getAbsoluteFile();
			if (!files.contains(file)) {
				combinedNames += file;
				hashNames += file;
				if (i != references.size() - 1)
					combinedNames += ",";
				if (indexFolder.isEmpty())
					indexFolder = new File(file).getParentFile().getAbsolutePath();
				files.add(file);
			}
		}
		// The name is the string hash of the joined file paths, so the same files in the same
		// order reuse one index. For example "/r/a.fa" and "/r/b.fa" hash "/r/a.fa/r/b.fa", and
		// the decimal result can be negative.
		String indexName = "" + hashNames.hashCode();
		// An existing ".1.ebwt" file is taken as a complete index, so building is skipped.
		if (!new File(indexFolder + File.separatorChar + indexName + ".1.ebwt").exists()) {
			appendLog("**Create index");
			String[] command = new String[] { indexBuilderExecutable, combinedNames,
					indexFolder + File.separatorChar + indexName };
			ApplicationLauncher launcher = new ApplicationLauncher(command);
			appendLog(launcher.getCommandString());
			launcher.start();
		} else {
			appendLog("**Index already exists");
			Utils.info("found index " + indexFolder + File.separatorChar + indexName + ".1.ebwt");
		}

		return indexFolder + File.separatorChar + indexName;
	}

	/**
	 * Strips the last extension, so "chr1.fa" gives "chr1"; a name without a dot makes substring
	 * throw.
	 */
	private String getReferenceName(File file) {
		return file.getName().substring(0, file.getName().lastIndexOf('.'));
	}

	@Override
	public void runJob() {
		appendLog("**Align using bowtie");
		long startTime = System.currentTimeMillis();
		// valid is false while the job runs and set true again at the end, even after an
		// exception.
		valid = false;
		try {
			setProgress(5);
			String indexName = createIndex();
			setProgress(20);

			if (!stop) {
				startProcessStep();
				alignmentTime = System.currentTimeMillis();
				// The SAM file is named after the read file with a unique ".temp.sam" suffix.
				output = FileTools.findUniqueFile(read.getAbsolutePath(), ".temp.sam");
				Utils.info("start align " + (System.currentTimeMillis() - startTime));
				// Start align
				ArrayList<String> arguments = new ArrayList<String>();
				// The command has the form: aligner -S, configured options, index, reads (either
				// the single file or -1 file -2 pair), -p threads, then the output path.
				arguments.add(alignerExecutable);
				arguments.add("-S");
				ConfigTools.parseArguments(arguments, options);
				arguments.add(indexName);
				if (readPair == null) {
					appendLog("**Single end alignment");
					arguments.add(read.getAbsolutePath()); // read 1
				} else {
					appendLog("**Paired end alignment");
					arguments.add("-1");
					arguments.add(read.getAbsolutePath());
					arguments.add("-2");
					arguments.add(readPair.getAbsolutePath());
				}
				arguments.add("-p");
				arguments.add("" + threads);
				arguments.add(output);
				appendLog("**Align data");
				String command[] = new String[arguments.size()];
				for (int i = 0; i < arguments.size(); i++)
					command[i] = arguments.get(i);
				ApplicationLauncher launcher = new ApplicationLauncher(command);
				appendLog(launcher.getCommandString());
				// Error output is returned too, so bowtie's alignment summary ends up in the job
				// log.
				launcher.setReturnErrors(true);
				String bowtieLog = launcher.start();
				appendLog(bowtieLog);
				setProgress(60);
				endProcessStep();
				alignmentTime = System.currentTimeMillis() - alignmentTime;
				if (!stop) {
					appendLog("**Convert bowtie output(SAM) to BAM");
					Utils.info("convert to bam " + (System.currentTimeMillis() - startTime));
					startProcessStep();
					// A positive result counts SAM errors and a negative one means the header was
					// invalid; both are only logged, and conversion continues.
					int errors = BamTools.convertSamToBam(new File(output), new File(output + ".bam"), null);
					if (errors > 0)
						Utils.info("The SAM file had " + errors + " errors");
					else if (errors < 0)
						Utils.info("The SAM file did not have a valid header");
					// The SAM is removed and output switched to the BAM before createAlignment
					// reads the alignment file.
					new File(output).delete();
					output += ".bam";
					endProcessStep();
					setProgress(90);

					if (!stop) {
						startProcessStep();
						List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
						// One alignment is created per reference, named after its file without
						// extension, and all are counted from the same BAM.
						for (FrameWorkReference reference : references) {
							String name = getReferenceName(new File(reference.getAbsoluteFile()));
							alignments.add(createAlignment(reference, name));
						}
						saveAlignments(entry, alignments);
						endProcessStep();
					}
					Utils.info("finished " + (System.currentTimeMillis() - startTime));
				}
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
		valid = true;
		finished();
	}

	@Override
	public String getAlignerName() {
		return "Bowtie";
	}

	@Override
	public String getAlignmentFile() {
		return output;
	}

	/**
	 * The arguments are ignored; the offered options are fixed trims of the 5' (-5) and 3' (-3)
	 * read ends, each defaulting to 0.
	 */
	@Override
	public List<ConfigOption> getOptions(boolean advanced, long referenceLength, int sequences, int averageLength, SequencingType type,
			boolean updated) {
		List<ConfigOption> options = new ArrayList<ConfigOption>();
		options.add(new ConfigOption("Trim on left", "-5", ConfigOption.Type.INTEGER, 0));
		options.add(new ConfigOption("Trim on right", "-3", ConfigOption.Type.INTEGER, 0));
		return options;
	}

	@Override
	public void setOptions(List<ConfigOption> options) {
		this.options = options;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		File bowtie = new File(config.getBowtiePath());
		return FileTools.isExecutable(bowtie);
	}

	@Override
	public boolean isPairedEndCompatible() {
		// Paired-end mode is reported as unsupported on Windows.
		return !Utils.isWindows();
	}

	@Override
	public void readLine(String line) {
		appendLog(line);
	}

	@Override
	public boolean supportsMultipleReference() {
		return true;
	}

	@Override
	protected List<FrameWorkReference> getReferences() {
		return references;
	}

	/**
	 * No unaligned-read file is produced, so saveAlignments leaves the non-aligned fields unset.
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
	protected List<ConfigOption> getOptions() {
		return options;
	}

	@Override
	public boolean supportsDataType(SequencingType type) {
		return type == SequencingType.DNA || type == SequencingType.RNA;
	}

	@Override
	public boolean supportGZInput() {
		return false;
	}

	@Override
	protected long getPureAlignmentTime() {
		return alignmentTime;
	}

}
