package genetics.apps.framework.data.internal.interfaces.tasks;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.lib.data.sequences.SequencingType;

import java.util.List;

/**
 * A variant-calling step. Call getOptions and then setOptions before the job runs. getResultFile
 * and getVariantsCount are read afterwards.
 */
public interface VariantScanner extends FrameWorkPlugin {

	/**
	 * Returns the output location of this job.
	 * 
	 * @return output location or null
	 */
	public String getResultFile();

	/**
	 * Returns the list of all required and optional options for this algorithm.
	 * 
	 * @param type
	 *            data type of the input files
	 * @param paired
	 *            if true it is assumed that paired end reads are used
	 * @param isBigData
	 *            if true the data set is considered to be huge
	 * @return a list with all options that may be set by the user
	 */
	public List<ConfigOption> getOptions(SequencingType type, boolean paired, boolean isBigData);

	/**
	 * Sets the options and valid files for the variant caller.
	 * 
	 * @param options
	 */
	public void setOptions(List<ConfigOption> options);

	/**
	 * Returns the number of variants that were called by the variant caller.
	 * 
	 * @return the result size or -1 if there was an error
	 */
	public int getVariantsCount();

	public String getOptionsString();

	public String getRoIRestrictions();

	public void setSequencingType(SequencingType type);

}
