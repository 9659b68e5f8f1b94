/*
 * Plugin contract for an aligner. Callers query which input it supports, get and set its
 * configuration options, give it the references, and read back the alignment file and
 * RawDataAlignment it produced.
 */
package genetics.apps.framework.data.external.interfaces;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.sequences.SequencingType;

import java.util.List;

public interface Aligner extends FrameWorkPlugin {
	public String getAlignmentFile();
	/**
	 * Default options are derived from the machine's memory and CPU count and from the read
	 * length, sequencing type and pairing.
	 */
	public List<ConfigOption> getOptions(long totalMemory, int cpus, int readLength, SequencingType type, boolean isPairedEnd);
	public void setOptions(List<ConfigOption> options);
	public boolean isPairedEndCompatible();
	public boolean supportsMultipleReference();
	public boolean supportsDataType(SequencingType type);
	/**
	 * @return true if gzip-compressed input files are supported
	 */
	public boolean supportGZInput();
	public void setReferences(List<FrameWorkReference> reference);
	public RawDataAlignment getAlignment();
}
