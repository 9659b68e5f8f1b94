package genetics.apps.framework.data.internal.interfaces.tasks;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.sequences.SequencingType;

import java.util.List;

/**
 * An alignment step. Call getOptions, then setOptions and setReferences, before the job runs.
 * getAlignment only has a result after run.
 */
public interface Aligner extends FrameWorkPlugin {

	/**
	 * Returns the output location of this job.
	 * 
	 * @return output location or null
	 */
	public String getAlignmentFile();

	/**
	 * Returns a list of all required and optional options for this algorithm. It is recommended to cache the value
	 * locally and preserve the option values in subsequent calls of this method.
	 * 
	 * @param unpaired
	 *            if true unpaired input files are expected
	 * @param sequences
	 *            is the number of sequences that will be realigned later on
	 * @param length
	 *            is the minimal read length
	 * @param maxLength
	 *            is the maximal read length
	 * @param type
	 *            is the sequencing type that should be scanned
	 * @param isBigData
	 *            if true the data set is considered to be huge
	 * @return a list with all options that may be set by the user
	 */
	public List<ConfigOption> getOptions(boolean unpaired, long sequences, int length, int maxLength,
			SequencingType type, boolean isBigData);

	/**
	 * Sets the options and valid files for the aligner.
	 * 
	 * @param options
	 */
	public void setOptions(List<ConfigOption> options);

	/**
	 * Returns if the aligner supports paired end reads.
	 * 
	 * @return
	 */
	public boolean isPairedEndCompatible();

	/**
	 * Returns if the aligner supports multiple references.
	 * 
	 * @return
	 */
	public boolean supportsMultipleReference();

	/**
	 * Returns if the aligner supports a certain sequencing data type (genome, whole genome, exome panel, RNA Seq)
	 * 
	 * @param type
	 * @return
	 */
	public boolean supportsDataType(SequencingType type);

	/**
	 * Checks if the input files can be gzip compressed.
	 * 
	 * @return
	 */
	public boolean supportGZInput();

	/**
	 * Sets the reference for this aligner. If the aligner supports multiple references, the
	 * {@link #supportsMultipleReference()} function must return true and a list with valid references will be expected.
	 * Otherwise, only the first entry will be respected.
	 * 
	 * @param references
	 */
	public void setReferences(List<FrameWorkReference> references);

	/**
	 * Returns the RawDataAlignment that should be used for later analysis. If this method is called before run, no
	 * valid result will be returned.
	 * 
	 * @return
	 */
	public RawDataAlignment getAlignment();

	/**
	 * Returns the version of the aligner.
	 * 
	 * @return
	 */
	public String getVersion();

}
