/*
 * Builds one consensus BAM from several raw alignments of a patient using AlignmentMerger. runJob
 * collects the distinct BAM files and reference files of all inputs and writes the merged output
 * next to the first input's BAM. It records the output as a new imported raw data entry on the
 * first input's patient, then adds a counted ReferenceAlignment for each known reference that any
 * input used. setMinimumAlignments must be called before the job runs to take effect.
 */
package genetics.apps.framework.data.external.merger;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.lib.algos.merger.AlignmentMerger;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.interfaces.BasicProgressListener;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;
import genetics.lib.tools.exceptions.InvalidParameterException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BAMBestMerger extends AbstractJob implements BasicProgressListener {
	private final List<RawDataAlignment> alignments;
	private final String name;
	private final ReferenceManagerXML references;
	/**
	 * Forwarded to AlignmentMerger.setMinimumAlignments and stored as the option string "-a N". It
	 * stays 0 unless set.
	 */
	private int minAgreement = 0;

	public BAMBestMerger(List<RawDataAlignment> alignments, String name, ReferenceManagerXML references) {
		this.alignments = alignments;
		this.name = name;
		this.references = references;
	}

	public void setMinimumAlignments(int minAgreement) {
		this.minAgreement = minAgreement;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void setProgressChanged(double progress) {
		setProgress((int)(progress * 100));
	}

	@Override
	public void runJob() {
		setProgress(0);
		// The first input decides the patient and the output location, so the list must not be
		// empty.
		Patient patient = alignments.get(0).getRawData().getPatient();

		final PatientRawData read = new PatientRawData(name);
		read.setImported(true);

		// Sets drop duplicates, so when two inputs share a BAM or a reference, the merger receives
		// it only once.
		final Set<String> referenceSet = new HashSet<String>();
		final Set<String> bamSet = new HashSet<String>();
		for (RawDataAlignment alignment : alignments) {
			bamSet.add(alignment.getAlignmentFile());
			for (ReferenceAlignment alnRef : alignment.getAlignments()) {
				referenceSet.add(alnRef.getReference());
			}
		}

		try {
			// The output name is derived from the first input's BAM path with the .merged.bam
			// suffix.
			final String output = FileTools.findUniqueFile(alignments.get(0).getAlignmentFile(), ".merged.bam");

			final AlignmentMerger merger = new AlignmentMerger(new ArrayList<String>(referenceSet), new ArrayList<String>(bamSet));
			merger.setMinimumAlignments(minAgreement);

			merger.merge(output);

			// store merged alignment
			RawDataAlignment alignment = new RawDataAlignment(name);
			alignment.setAlignmentFile(output);
			alignment.setAlignerName("Consensus merger");
			alignment.setAlignmentOptions("-a "+minAgreement);

			patient.addRead(read);
			read.addRawDataAlignment(alignment);
			// Every reference known to the manager is checked. Only those whose absolute file was
			// used by some input get an alignment in the merged result.
			for (int i=0;i<references.getReferences();i++) {
				final FrameWorkReference ref = references.getReference(i);
				if (referenceSet.contains(ref.getAbsoluteFile())) {
					ReferenceAlignment aln = new ReferenceAlignment(ref);
					alignment.addAlignment(aln);

					// count reads in reference
					try {
						int sequences = 0;
						if (!output.isEmpty() && new File(output).exists()) {
							sequences = BamTools.countSequences(output, ref.getChromosomeName(), ref.getGene(), ref.getOffset(), ref.getLength());
						}
						aln.setSequences(sequences);
					} catch (Exception e) {
						appendLog(e.getMessage());
						Utils.logException(e);
					}
				}
			}
		} catch (InvalidParameterException e) {
			Utils.logException(e);
			failed(e.getMessage());
			return;
		} catch (IOException e) {
			Utils.logException(e);
			failed(e.getMessage());
			return;
		}

		finished();
	}

	@Override
	public String getName() {
		return "BAM merger";
	}

	@Override
	public String getContextName() {
		final Patient common = RawDataAlignment.getCommonPatient(alignments);
		if (common != null) {
			return common.getName();
		}
		return "";
	}
}
