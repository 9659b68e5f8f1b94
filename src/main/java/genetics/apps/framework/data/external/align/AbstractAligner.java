/*
 * Base class for aligner jobs: it keeps the patient, used only to name the job context, and the
 * reference list, and turns a subclass's finished run into a RawDataAlignment attached to the raw
 * data. Subclasses supply the file paths, counts, timing and name through the abstract hooks, then
 * call createAlignment for each reference and pass the results to saveAlignments once the
 * alignment file exists.
 */
package genetics.apps.framework.data.external.align;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.sequences.SequencingType;

import java.util.List;

public abstract class AbstractAligner extends AbstractJob implements Aligner {
	
	/**
	 * Set through setReferences; subclasses read it via getReferences or directly.
	 */
	protected List<FrameWorkReference> references;
	private final Patient patient;
	/**
	 * Stays null until saveAlignments runs, so getAlignment returns null before a run completes.
	 */
	private RawDataAlignment alignment;

	protected AbstractAligner(Patient patient) {
		this.patient = patient;
	}

	@Override
	public RawDataAlignment getAlignment() {
		return alignment;
	}
	
	@Override
	public void setReferences(List<FrameWorkReference> references) {
		this.references = references;
	}

	@Override
	public abstract String getAlignmentFile();

	protected abstract String getNonAlignedFile();

	protected abstract int getNonAlignedCount();

	protected abstract long getPureAlignmentTime();
	
	protected abstract String getAlignerName();

	/**
	 * Default has no options; subclasses return the options that saveAlignments records with the
	 * alignment.
	 */
	protected List<ConfigOption> getOptions() {
		return null;
	}
	
	@Override
	public List<ConfigOption> getOptions(boolean advanced, long referenceLength, int sequences, int averageLength, SequencingType type,
			boolean updated) {
		return null;
	}

	@Override
	public String getVersion() {
		return "";
	}
	
	@Override
	public String getName() {
		return getAlignerName() + " aligner";
	}
	
	protected List<FrameWorkReference> getReferences() {
		return references;
	}
	
	protected String getAdditionalOptions() {
		return "";
	}

	/**
	 * An empty or null version gives the bare aligner name, otherwise "name - version", for
	 * example "Bowtie - 1.0".
	 */
	@Override
	public String toString() {
		if (getVersion() == null || getVersion().isEmpty())
			return getAlignerName();
		else
			return getAlignerName() +" - "+getVersion();
	}

	/**
	 * Must run after the subclass has produced its alignment file, since getAlignmentFile is read
	 * here. The stored name has the version in parentheses, for example "Bowtie (1.0)".
	 */
	protected void saveAlignments(PatientRawData rawData, List<ReferenceAlignment> alignments) {
		alignment = new RawDataAlignment(getAlignerName());
		alignment.setAlignmentFile(getAlignmentFile());
		// Non-aligned data is recorded only when the subclass reports a file.
		if (getNonAlignedFile() != null) {
			alignment.setNonAlignedFile(getNonAlignedFile());
			alignment.setNonAlignedCount(getNonAlignedCount());
		}
		alignment.setAlignmentOptions(getAdditionalOptions() + ConfigOption.parseOptions(getOptions()));
		String alignerName = getAlignerName();
		if (!getVersion().isEmpty())
			alignerName += " (" + getVersion() + ")";
		alignment.setAlignerName(alignerName);
		// Records total time since the job started, the subclass's pure alignment time, and the
		// finishing timestamp.
		alignment.setAlignmentTime(System.currentTimeMillis() - getStartTime(), getPureAlignmentTime(),
				System.currentTimeMillis());
		alignment.addAlignments(alignments);
		rawData.addRawDataAlignment(alignment);
	}

	/**
	 * Reads the sequence count from the current alignment file for this reference's chromosome and
	 * gene, so getAlignmentFile must already point to the finished file.
	 */
	protected ReferenceAlignment createAlignment(FrameWorkReference reference, String name) {
		appendLog("Add alignment " + name);
		ReferenceAlignment align = new ReferenceAlignment(name);
		align.setReference(reference.getAbsoluteFile());
		align.setReferenceChromosomeName(reference.getChromosomeName());
		align.setReferenceVersion(reference.getVersion());
		align.setReferenceSpecies(reference.getSpecies());
		align.setSequences(BamTools.countSequences(getAlignmentFile(), reference.getChromosomeName(),
				reference.getGene(), -1, -1));
		align.setReferenceOffset(reference.getOffset());
		align.setReferenceGene(reference.getGene());
		return align;
	}

	/**
	 * Jobs built without a patient report an empty context name.
	 */
	@Override
	public String getContextName() {
		if (patient != null)
			return patient.getName();
		return "";
	}

}
