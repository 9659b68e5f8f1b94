/*
 * Concatenates the FASTQ files of several raw data entries into one file per read end, named after
 * the first entry's source files with a .merged.fastq suffix. runJob merges the first ends and
 * then, when a paired output name exists, the second ends, each through mergeFile.
 */
package genetics.apps.framework.data.external.merger;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;

public class FastqMerger extends AbstractJob {
	private final PatientRawData[] reads;

	public FastqMerger(final PatientRawData[] reads) {
		this.reads = reads;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void runJob() {
		// With zero or one entry there is nothing to merge, and the job returns without calling
		// finished() or failed().
		if (reads.length<=1) {
			return;
		}

		setProgress(1);

		// output files for both ends
		String first = null;
		String second = null;
		try {
			first = FileTools.findUniqueFile(reads[0].getRawSourceFile(), ".merged.fastq");
			second = FileTools.findUniqueFile(reads[0].getRawSourceFilePair(), ".merged.fastq");
		} catch (IOException e1) {
			Utils.logException(e1);
			failed("Could not create output");
			return;
		}

		String[] input = new String[reads.length];
		for (int i=0;i<input.length;i++) {
			input[i] = reads[i].getRawSourceFile();
		}
		if (!mergeFile(first, input)) {
			failed("Error while mergin");
			return;
		}

		// Only a non-empty second output name leads to merging the paired files.
		if (!second.isEmpty()) {
			input = new String[reads.length];
			for (int i=0;i<input.length;i++) {
				input[i] = reads[i].getRawSourceFilePair();
			}
			if (!mergeFile(second, input)) {
				failed("Error while mergin");
				return;
			}
		}

		finished();
	}

	/**
	 * Appends each input in order to a freshly created output. A stop request between files
	 * deletes the partial output and reports failure, as does any I/O error.
	 */
	private boolean mergeFile(String output, String[] input) {
		// merge
		try {
			File outputFile = FileTools.createFile(output);
			for (String file:input) {
				startProcessStep();

				FileTools.appendFile(outputFile, new File(file));

				endProcessStep();
				if (stop) {
					outputFile.delete();
					return false;
				}
			}
		} catch (IOException e) {
			Utils.logException(e);
			return false;
		}
		return true;
	}

	@Override
	public String getName() {
		return "Fastq merger";
	}

	@Override
	public String getContextName() {
		return "";
	}
}
