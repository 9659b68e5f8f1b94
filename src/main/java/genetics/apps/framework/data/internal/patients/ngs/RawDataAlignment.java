/*
 * Node for one alignment run of a read set. It records the aligned and non-aligned output files,
 * the aligner name and options, timings, and the count of non-aligned reads. Its children are
 * ReferenceAlignment nodes; the coverage and read-count getters aggregate over them, and
 * setVariants and setExpression push a value down to each one. The node sits under a
 * PatientRawData, through which getCommonPatient reaches the Patient.
 */
package genetics.apps.framework.data.internal.patients.ngs;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.algos.statistics.BasicStats;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.gui.Icons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

public class RawDataAlignment extends FrameWorkBaseElement {

	private int nonAlignedCount = -1;
	private String unAlignmentFile = "";
	private String alignmentFile = "";
	private String alignmentOptions = "";
	private String alignerName = "";
	private long alignmentTime = -1;
	private long pureAlignmentTime = -1;
	private long alignmentDate = -1;


	/**
	 * Makes a deep copy whose name has " duplication" appended. Listeners are copied before the
	 * children so that addAlignment passes them to each ReferenceAlignment copy, whose original
	 * name is then restored.
	 */
	public RawDataAlignment(RawDataAlignment base) {
		this(base.getName() + " duplication");

		this.nonAlignedCount = base.nonAlignedCount;
		this.unAlignmentFile = base.unAlignmentFile;
		this.alignmentFile = base.alignmentFile;
		this.alignmentOptions = base.alignmentOptions;
		this.alignerName = base.alignerName;
		this.alignmentTime = base.alignmentTime;
		this.pureAlignmentTime = base.pureAlignmentTime;
		this.alignmentDate = base.alignmentDate;

		base.inheritListeners(this);
		for(ReferenceAlignment child: base.getAlignments()) {
			ReferenceAlignment alignment = new ReferenceAlignment(child);
			alignment.setName(child.getName());
			addAlignment(alignment);
		}
	}


	public RawDataAlignment(String name) {
		super(name);
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	protected List<String> getContentToDeleteList() {

		List<String> content = new ArrayList<String>();
		content.addAll(getContent());

		for (ReferenceAlignment alignment : getAlignments()) {
			content.addAll(alignment.getContentToDelete());
		}

		return content;
	}

	/**
	 * Lists the alignment file, its index file when BamTools finds a non-empty one, and the
	 * non-aligned file. The index lookup is skipped for an empty alignment path, but both main
	 * paths are always listed.
	 */
	@Override
	public List<String> getContent() {
		List<String> content = new ArrayList<String>();
		content.add(alignmentFile);
		if(!alignmentFile.isEmpty()) {
			String index = BamTools.findIndexFile(alignmentFile);
			if(index != null && !index.isEmpty()) {
				content.add(index);
			}
		}

		content.add(unAlignmentFile);

		return content;
	}


	@Override
	public Icon getIcon() {
		return Icons.getRawDataAlignmentIcon();
	}

	public PatientRawData getRawData() {
		// Returns null when the node is detached or placed under any other node type.
		if(getParent() instanceof PatientRawData) {
			return (PatientRawData) getParent();
		}
		return null;
	}

	public synchronized void addAlignment(ReferenceAlignment align) {
		add(align);
		inheritListeners(align);
		informInsert();
		informChange();
	}



	/**
	 * Sorts the caller's list in place by ReferenceAlignment's natural order, then adds each entry
	 * so the children appear in that order, each with its own insert and change events.
	 */
	public synchronized void addAlignments(List<ReferenceAlignment> alignments) {
		Collections.sort(alignments);
		for(ReferenceAlignment aln : alignments) {
			addAlignment(aln);
		}
	}

	public List<ReferenceAlignment> getAlignments() {
		List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
		for(int i = 0; i < getChildCount(); i++) {
			if(getChildAt(i) instanceof ReferenceAlignment) {
				alignments.add((ReferenceAlignment) getChildAt(i));
			}
		}

		return alignments;
	}

	public String getAlignmentFile() {
		return alignmentFile;
	}

	public void setAlignmentFile(String alignmentFile) {
		this.alignmentFile = alignmentFile;
		informChange();
	}

	public String getAlignmentOptions() {
		return alignmentOptions;
	}

	public String getNonAlignedFile() {
		return unAlignmentFile;
	}

	public void setNonAlignedFile(String fastqFile) {
		this.unAlignmentFile = fastqFile;
		informChange();
	}

	public int getNonAlignedCount() {
		return nonAlignedCount;
	}

	public void setNonAlignedCount(int nonAlignedCount) {
		this.nonAlignedCount = nonAlignedCount;
		informChange();
	}

	public void setAlignmentOptions(String alignmentOptions) {
		this.alignmentOptions = alignmentOptions;
		informChange();
	}


	public String getAlignerName() {
		return alignerName;
	}

	public void setAlignerName(String alignerName) {
		this.alignerName = alignerName;
		informChange();
	}


	public long getAlignmentTime() {
		return alignmentTime;
	}


	/**
	 * All three values are set together so that listeners see a single change event.
	 */
	public void setAlignmentTime(long alignmentTime, long pureAlignmentTime, long alignmentDate) {
		this.alignmentTime = alignmentTime;
		this.pureAlignmentTime = pureAlignmentTime;
		this.alignmentDate = alignmentDate;
		informChange();
	}


	public long getPureAlignmentTime() {
		return pureAlignmentTime;
	}


	public long getAlignmentDate() {
		return alignmentDate;
	}

	public synchronized void removeAlignment(ReferenceAlignment align) {
		int index = getIndex(align);
		remove(align);
		informDelete(align, index);
	}

	/**
	 * A null file passes "" as the combined variants path to every child alignment.
	 */
	public void setVariants(File variantFile) {

		String file = "";
		if(variantFile != null) {
			file = variantFile.getAbsolutePath();
		}
		for(ReferenceAlignment alignment : getAlignments()) {
			alignment.setCombinedVariants(file, "", -1,  -1);
		}
	}


	public void setExpression(String expression) {
		for(ReferenceAlignment alignment : getAlignments()) {
			alignment.setExpressionAnalysis(expression, 0);
		}
	}


	/**
	 * Integer mean of the positive averages only; for example, 10, 0 and 25 give (10 + 25) / 2 =
	 * 17. Returns -1 when none is positive.
	 */
	public  int getAverageCoverage() {
		int total = 0;
		int count = 0;
		for(ReferenceAlignment aln: getAlignments()) {
			if(aln.getAverageCoverage() > 0) {
				total += aln.getAverageCoverage();
				count++;
			}
		}
		if(count > 0) {
			return total / count;
		} else {
			return -1;
		}
	}


	/**
	 * Only positive medians are fed in, and the resulting median is truncated to int.
	 */
	public int getMedianCoverage() {
		BasicStats stats = new BasicStats(0, 10000);
		for(ReferenceAlignment aln: getAlignments()) {
			if(aln.getMedianCoverage() > 0) {
				stats.addValue(aln.getMedianCoverage());
			}
		}
		return (int) stats.getMedian();
	}


	/**
	 * Starts at -1, so a node without children reports -1.
	 */
	public int getMaxCoverage() {
		int max = -1;
		for(ReferenceAlignment aln: getAlignments()) {
			max = Math.max(max, aln.getMaxCoverage());

		}

		return max;
	}


	/**
	 * Sums getSequences over every child, giving 0 when there are none.
	 */
	public long getTotalReadCount() {
		long total = 0;
		for(ReferenceAlignment aln: getAlignments()) {
			total += aln.getSequences();
		}


		return total;
	}


	/**
	 * Returns the patient shared by all the alignments, or null as soon as two differ, and also
	 * null for an empty list. Patients are compared with equals.
	 */
	public static Patient getCommonPatient(List<RawDataAlignment> alignments) {
		Patient common = null;
		for (RawDataAlignment aln : alignments) {
			Patient patient = aln.getRawData().getPatient();
			if (common == null) {
				common = patient;
			} else if (!patient.equals(common)) {
				return null;
			}
		}

		return common;
	}



}
