/*
 * Wraps the Stampy command-line aligner. It builds a Stampy genome and hash from the chosen
 * references, aligns the raw reads into a SAM file next to them, converts that SAM file to BAM and
 * records one alignment per reference. setReferences must run before runJob, because it sets both
 * the reference list and the genome/hash prefix that every Stampy call uses. setOptions must also
 * run before runJob, since parseOptions iterates the stored option list and writes the chosen
 * values back into the fields that getOptions reports.
 */
package genetics.apps.framework.data.external.align.stampy;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.nat.ApplicationLauncher;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StampyAligner extends AbstractAligner implements Aligner {

	private String stampyPath = "";
	private String output = "";
	/**
	 * Prefix for the genome (-G/-g) and hash (-H/-h) files; set only by setReferences.
	 */
	private String alignmentName;
	private String sequences; // fastq file
	private String sequencesPair; // fastq file with pair reads
	private PatientRawData entry;
	private String bwaPath;
	private boolean useSolexaScore = false;
	/**
	 * -1 means no record limit; parseOptions overwrites it from the user's option.
	 */
	private long maxAlign = -1;
	private int threads = 1;
	private List<ConfigOption> options;
	private List<FrameWorkReference> references;
	/**
	 * Stays -1 until runJob measures the wall time of the alignment process alone, excluding index
	 * building and BAM conversion.
	 */
	private long alignmentTime = -1;

	/**
	 * Leaves paths, entry and references unset, so only methods that ignore those fields, such as
	 * isAvailable, can be used on this instance.
	 */
	public StampyAligner() {
		super(null);
	}

	/**
	 * Tool paths and thread count come from the global config; sequencesPair may be null or empty
	 * for single-end data.
	 */
	public StampyAligner(FrameWorkController controller, PatientRawData entry) {
		super(entry.getPatient());
		this.entry = entry;
		this.stampyPath = controller.getConfig().getStampyPath();
		this.bwaPath = controller.getConfig().getBwaPath();
		this.sequences = entry.getRawSourceFile();
		this.sequencesPair = entry.getRawSourceFilePair();
		this.threads = controller.getConfig().getThreads();
	}

	/**
	 * Concatenates the reference paths and hashes the result, so "/a.fa" and "/b.fa" give "R" +
	 * "/a.fa/b.fa".hashCode(). The hash may be negative, giving names like "R-1234". The same
	 * paths in a different order give a different name.
	 */
	@Override
	public void setReferences(List<FrameWorkReference> references) {
		this.references = references;
		this.alignmentName = "";
		for (FrameWorkReference reference : references)
			alignmentName += reference.getAbsoluteFile();
		alignmentName = "R" + alignmentName.hashCode();
	}

	/**
	 * Only checks that the configured path exists; it does not test whether the file can be
	 * executed.
	 */
	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		File stampy = new File(config.getStampyPath());
		if (!stampy.exists())
			return false;
		return true;
	}

	@Override
	public String getAlignmentFile() {
		return output;
	}

	/**
	 * The arguments are ignored. The defaults shown are the current field values, so after a run
	 * they reflect the last options used.
	 */
	@Override
	public List<ConfigOption> getOptions(boolean advanced, long referenceLength, int sequences, int averageLength, SequencingType type, boolean updated) {
		ArrayList<ConfigOption> options = new ArrayList<ConfigOption>();
		options.add(new ConfigOption("Sequences to align (-1 = all)", "--numrecords", ConfigOption.Type.INTEGER, (int) maxAlign));
		options.add(new ConfigOption("Use solexa scores", "--solexa", ConfigOption.Type.BOOLEAN, useSolexaScore, true));
		return options;
	}

	/**
	 * Turns the stored options into Stampy arguments. --numrecords is emitted only when positive,
	 * so -1 or 0 aligns every read. --solexa is emitted only when true, and any other option is
	 * skipped.
	 */
	private List<String> parseOptions() {
		List<String> parameters = new ArrayList<String>();
		for (ConfigOption option : options) {
			if (option.getOption().equals("--numrecords")) {
				maxAlign = (int) option.getValue();
				if (maxAlign > 0) {
					parameters.add(option.getOption());
					parameters.add("" + maxAlign);
				}
			} else if (option.getOption().equals("--solexa")) {
				useSolexaScore = (boolean) option.getValue();
				if (useSolexaScore)
					parameters.add(option.getOption());
			}
		}
		return parameters;
	}

	@Override
	public void setOptions(List<ConfigOption> options) {
		this.options = options;
	}

	@Override
	public void runJob() {
		appendLog("**Align using stampy");
		setProgress(0);
		String samFile = null;
		try {
			// The SAM name is derived from the reads file so the output lands beside the input.
			samFile = FileTools.findUniqueFile(sequences, ".sam");
		} catch (IOException e) {
			Utils.logException(e);
			failed("Error");
			return;
		}
		// Three fixed arguments (path, -G, name) followed by each reference file once: a file
		// holding several references would otherwise enter the genome twice.
		List<String> genome = new ArrayList<String>(Arrays.asList(stampyPath, "-G", alignmentName));
		for (FrameWorkReference reference : references)
			if (!genome.contains(reference.getAbsoluteFile()))
				genome.add(reference.getAbsoluteFile());
		// First call builds the genome from the deduplicated reference files.
		String command[] = genome.toArray(new String[0]);
		ApplicationLauncher launcher = new ApplicationLauncher(command);
		appendLog(launcher.getCommandString());
		launcher.start();
		setProgress(10);

		// Second call builds the hash from the genome just created, under the same prefix.
		command = new String[] { stampyPath, "-g", alignmentName, "-H", alignmentName };
		launcher = new ApplicationLauncher(command);
		appendLog(launcher.getCommandString());
		launcher.start();

		// Timing starts after both index steps, so getPureAlignmentTime covers the mapping only.
		alignmentTime = System.currentTimeMillis();
		Utils.info("align using stampy");
		setProgress(20);
		new File(samFile).delete();
		appendLog("**Align using Stampy");
		List<String> parameters = new ArrayList<String>();
		parameters.add(stampyPath);
		parameters.add("-g");
		parameters.add(alignmentName);
		parameters.add("-h");
		parameters.add(alignmentName);
		parameters.add("-o");
		parameters.add(samFile);
		// Thread count is glued to the flag, e.g. "-t4".
		parameters.add("-t" + threads);
		parameters.addAll(parseOptions());
		// Read files follow -M; the pair file is added as a second file only when present.
		parameters.add("-M");
		parameters.add(sequences);

		if (sequencesPair != null && !sequencesPair.isEmpty()) {
			parameters.add(sequencesPair);
		}
		ProcessBuilder pb = new ProcessBuilder(parameters);

		// A failed or non-zero exit leaves no SAM file, so its existence below is the success
		// test.
		runAndWaitForProcess(samFile, pb);
		if (!new File(samFile).exists()) {
			failed("Error");
			return;
		}

		setProgress(80);
		alignmentTime = System.currentTimeMillis() - alignmentTime;
		try {
			appendLog("**Convert sam to BAM");
			// output is assigned only here, so getAlignmentFile returns "" until a run reaches
			// conversion.
			this.output = FileTools.findUniqueFile(sequences, ".bam");
			BamTools.convertSamToBam(new File(samFile), new File(output), null);
			new File(samFile).delete();
			setProgress(90);
			List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
			// One alignment per reference, named from its file name without the extension.
			for (FrameWorkReference reference : references) {
				String name = getReferenceName(new File(reference.getAbsoluteFile()));
				alignments.add(createAlignment(reference, name));
			}
			saveAlignments(entry, alignments);
		} catch (Exception e) {
			failed("Samtools error");
			Utils.logException(e);
			return;
		}
		finished();
	}

	/**
	 * Deletes any old SAM first and logs every stderr line. It deletes the SAM again on a non-zero
	 * exit or an exception, so afterwards the file exists only when the process exited with 0.
	 */
	private void runAndWaitForProcess(String samFile, ProcessBuilder pb) {
		try {
			new File(samFile).delete();
			Process process = pb.start();
			String line;
			// drain stderr before waiting so a full pipe cannot block the process
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((line = in.readLine()) != null) {
				appendLog(line);
			}
			in.close();
			if (process.waitFor() != 0)
				new File(samFile).delete();
		} catch (Exception e) {
			Utils.logException(e);
			new File(samFile).delete();
		}
	}

	/**
	 * Strips the last extension: "hg19.fa" becomes "hg19" and "ref.v2.fasta" becomes "ref.v2".
	 */
	private String getReferenceName(File file) {
		return file.getName().substring(0, file.getName().lastIndexOf('.'));
	}

	@Override
	public String getAlignerName() {
		return "Stampy";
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
	protected List<FrameWorkReference> getReferences() {
		return references;
	}

	/**
	 * No separate file of unaligned reads is produced, so the count below is always 0.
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

	/**
	 * Only DNA data is offered to this aligner.
	 */
	@Override
	public boolean supportsDataType(SequencingType type) {
		return type == SequencingType.DNA;
	}

	/**
	 * Inputs must be uncompressed.
	 */
	@Override
	public boolean supportGZInput() {
		return false;
	}

	@Override
	protected long getPureAlignmentTime() {
		return alignmentTime;
	}

}
