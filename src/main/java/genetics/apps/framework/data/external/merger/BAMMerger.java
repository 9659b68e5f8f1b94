/*
 * Merges several reference alignments into a single BAM with BamTools and stores the result as a
 * new imported raw data entry of the first alignment's patient. BamTools reports progress through
 * setProgressChanged. A null result from the merge marks the job failed without touching the
 * patient.
 */
package genetics.apps.framework.data.external.merger;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.interfaces.BasicProgressListener;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.List;

public class BAMMerger extends AbstractJob implements BasicProgressListener {
	private final List<ReferenceAlignment> alignments;
	private final String mergedName;

	public BAMMerger(List<ReferenceAlignment> alignments, String name) {
		this.alignments = alignments;
		this.mergedName = name;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void runJob() {
		// Taken from the first alignment only, so the list must not be empty; the other inputs are
		// not checked against it.
		Patient patient = alignments.get(0).getRawAlignment().getRawData().getPatient();

		final PatientRawData read = new PatientRawData(mergedName);
		read.setImported(true);

		final RawDataAlignment alignment;
		try {
			alignment = BamTools.mergeBAMFiles(alignments, this);
		} catch (IOException e) {
			Utils.logException(e);
			failed(e.getMessage());
			return;
		}

		if (alignment != null) {
			// The raw data is added to the patient before the merged alignment is attached to it.
			patient.addRead(read);
			read.addRawDataAlignment(alignment);
			
			finished();
		} else {
			failed("Merge failed");
		}
	}

	@Override
	public String getName() {
		return "Alignment merger";
	}

	@Override
	public void setProgressChanged(double progress) {
		setProgress((int)(progress*100));
	}

	@Override
	public String getContextName() {
		final Patient common = ReferenceAlignment.getCommonPatient(alignments);
		if (common != null) {
			return common.getName();
		}
		return "";
	}
}
