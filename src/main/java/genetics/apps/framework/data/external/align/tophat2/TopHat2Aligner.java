/*
 * Runs TopHat 2 for RNA reads against a Bowtie 2 index that Bowtie2Aligner.createIndex builds from
 * the inherited reference list. The job picks a fresh working folder beside the raw reads and lets
 * TopHat write unsorted SAM output there. It then converts accepted_hits.sam to BAM and saves one
 * alignment per reference. The tool version is read once in the constructor by running the
 * executable with -v.
 */
package genetics.apps.framework.data.external.align.tophat2;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.AbstractAligner;
import genetics.apps.framework.data.external.align.bowtie2.Bowtie2Aligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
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
import java.util.List;
import java.util.Random;

public class TopHat2Aligner extends AbstractAligner implements Aligner, ApplicationListener {

	private String tophat2Command;
	private String indexBuilder;
	private String bowtiePath;
	private PatientRawData entry;
	private int threads = 1;
	private String bamFile;
	/**
	 * Stays "" when built with the no-argument constructor or when the version call fails.
	 */
	private final String versionInfo;
	private long alignmentTime = -1;

	public TopHat2Aligner() {
		super(null);
		versionInfo = "";
	}

	public TopHat2Aligner(FrameWorkController controller, PatientRawData entry) {
		super(entry.getPatient());
		this.entry = entry;
		this.threads = controller.getConfig().getThreads();
		this.tophat2Command = controller.getConfig().getTophat2Path();
		// bowtiePath is the folder holding the configured bowtie2 executable; the index builder is
		// expected to be bowtie2-build in that same folder.
		this.bowtiePath = new File(controller.getConfig().getBowtie2Path()).getParentFile().getAbsolutePath();
		this.indexBuilder = bowtiePath + File.separatorChar + "bowtie2-build";

		versionInfo = extractVersionInfo(tophat2Command);
	}

	/**
	 * Keeps the text after the first space of the last stdout line, so a line "name rest" yields
	 * "rest". A line with no space yields the whole line, because indexOf gives -1 and adding 1
	 * gives 0. Any exception leaves "".
	 */
	private static String extractVersionInfo(String path) {
		String version = "";
		try {
			Process proc = Runtime.getRuntime().exec(path + " -v");
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String s = null;
			while ((s = stdInput.readLine()) != null) {
				version = s.substring(s.indexOf(" ") + 1);
			}
			proc.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Only picks a name and does not create the folder. The first candidate is the FASTQ path
	 * itself, so an existing input such as "/d/s.fq" always leads to a suffixed name like
	 * "/d/s.fq4821", with a suffix from 0 to 9999 retried until unused.
	 */
	private String getWorkingDirectory(String fastq) {
		File temp = new File(fastq);
		File parentFolder = temp.getParentFile();
		String folder = parentFolder.getAbsolutePath() + File.separatorChar + temp.getName();
		Random rand = new Random();
		while (new File(folder).exists())
			folder = parentFolder.getAbsolutePath() + File.separatorChar + temp.getName() + rand.nextInt(10000);
		return folder;
	}

	@Override
	public void runJob() {
		setProgress(0);
		// The index is rebuilt on each run from the current references.
		String indexName = Bowtie2Aligner.createIndex(null, indexBuilder, references);
		String workingFolder = getWorkingDirectory(entry.getRawSourceFile());
		// Timing covers only the TopHat call, not index building or conversion.
		alignmentTime = System.currentTimeMillis();
		String samFile = align(indexName, workingFolder);
		alignmentTime = System.currentTimeMillis() - alignmentTime;
		try {
			bamFile = convertToBam(samFile);
		} catch (IOException e) {
			Utils.logException(e);
			failed("Output error");
			return;
		}
		// convertToBam signals a conversion error with null rather than an exception.
		if (bamFile == null) {
			failed("BAM conversion error");
			return;
		}
		List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
		for (FrameWorkReference reference : references) {
			String name = Bowtie2Aligner.getReferenceName(new File(reference.getAbsoluteFile()));
			alignments.add(createAlignment(reference, name));
		}
		saveAlignments(entry, alignments);
		finished();
	}

	/**
	 * --no-convert-bam keeps TopHat's output as SAM, which matches the accepted_hits.sam path
	 * returned. The pair file is appended only for paired-end entries.
	 */
	private String align(String indexName, String workingFolder) {
		String command[];
		if (!entry.isPairedEnd()) {
			command = new String[] { tophat2Command, "-o", workingFolder, "--no-sort-bam", "--no-convert-bam", "-p", threads + "", indexName, entry.getRawSourceFile() };
		} else {
			command = new String[] { tophat2Command, "-o", workingFolder, "--no-sort-bam", "--no-convert-bam", "-p", threads + "", indexName, entry.getRawSourceFile(), entry.getRawSourceFilePair() };
		}
		for (String c : command)
			System.out.print(c + " ");
		System.out.println();
		ApplicationLauncher launcher = new ApplicationLauncher(command);
		launcher.setPath(bowtiePath);
		launcher.start();
		// The path is built, not checked; a missing file surfaces later during conversion.
		return workingFolder + File.separatorChar + "accepted_hits.sam";
	}

	/**
	 * The SAM is deleted whether or not conversion succeeds. A negative error count also removes
	 * the partial BAM and returns null.
	 */
	private String convertToBam(String file) throws IOException {
		String bamFile = FileTools.findUniqueFile(file, ".bam");
		int errors = BamTools.convertSamToBam(new File(file), new File(bamFile), null);
		new File(file).delete();
		if (errors < 0) {
			new File(bamFile).delete();
			return null;
		}
		return bamFile;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		File tophat2 = new File(config.getTophat2Path());
		return FileTools.isExecutable(tophat2);
	}

	/**
	 * Launcher output is discarded.
	 */
	@Override
	public void readLine(String line) {
	}

	/**
	 * No options are configurable, so the given list is ignored.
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

	@Override
	public String getAlignmentFile() {
		return bamFile;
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
		return "TopHat 2";
	}

	/**
	 * Only RNA data is offered to this aligner.
	 */
	@Override
	public boolean supportsDataType(SequencingType type) {
		return type == SequencingType.RNA;
	}

	@Override
	public boolean supportGZInput() {
		return false;
	}

	@Override
	public String getVersion() {
		return versionInfo;
	}

	@Override
	protected long getPureAlignmentTime() {
		return alignmentTime;
	}

}
