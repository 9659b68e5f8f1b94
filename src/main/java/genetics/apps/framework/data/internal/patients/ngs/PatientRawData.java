/*
 * Node for one sequencing read set under a Patient. It stores the raw source file and optional
 * pair file, tags, reference ids, read length and count statistics, and the sequencing type. Its
 * children are RawDataAlignment nodes, each holding ReferenceAlignment nodes, and getAlignments
 * flattens that second level. Setters report through the base element's informChange, and
 * getContent plus getContentToDeleteList list the files that a delete removes, from this node
 * down.
 */
package genetics.apps.framework.data.internal.patients.ngs;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.Icons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PatientRawData  extends FrameWorkBaseElement {

	private String rawSourceFile = "";
	private String rawSourceFilePair = "";
	private String firstTag = "";
	private String secondTag = "";
	private List<String> references = new ArrayList<String>();
	private int minReadLength = -1;
	private int maxReadLength = -1;
	private int mediumReadLength = 0;
	private long reads = -1;
	private long originalReads = -1;
	private boolean imported = false;

	private SequencingType dataType = SequencingType.DNA;

	/**
	 * Makes a deep copy whose name has "duplicate" appended directly, so "sample1" becomes
	 * "sample1duplicate". Listeners are copied before the children so that addRawDataAlignment can
	 * pass them on to each copied alignment. Each child copy then gets its original name back,
	 * undoing the suffix its own copy constructor appends.
	 */
	public PatientRawData(PatientRawData base) {
		this(base.getName() + "duplicate");

		this.rawSourceFile = base.rawSourceFile;
		this.rawSourceFilePair = base.rawSourceFilePair;
		this.firstTag = base.firstTag;
		this.secondTag = base.secondTag;
		this.references = new ArrayList<String>(base.references);
		this.mediumReadLength = base.mediumReadLength;
		this.minReadLength = base.minReadLength;
		this.maxReadLength = base.maxReadLength;
		this.reads = base.reads;
		this.originalReads = base.originalReads;
		this.imported = base.imported;
		this.dataType = base.dataType;

		base.inheritListeners(this);

		for(RawDataAlignment child: base.getRawDataAlignments()) {
			RawDataAlignment alignment = new RawDataAlignment(child);
			alignment.setName(child.getName());
			this.addRawDataAlignment(alignment);
		}

	}


	public PatientRawData(String name) {
		super(name);
	}

	/**
	 * Throws ClassCastException if the parent is not a Patient, and returns null when the node is
	 * detached.
	 */
	public Patient getPatient() {
		return (Patient)getParent();
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	public long getReads() {
		return reads;
	}

	public void setReads(long reads) {
		this.reads = reads;
		informChange();
	}



	public long getOriginalReads() {
		return originalReads;
	}

	public void setOriginalReads(long originalReads) {
		this.originalReads = originalReads;
		informChange();
	}


	public int getAverageReadLength() {
		return mediumReadLength;
	}

	public void setMediumReadLength(int mediumReadLength) {
		this.mediumReadLength = mediumReadLength;
		informChange();
	}

	public int getMinReadLength() {
		return minReadLength;
	}

	public void setMinReadLength(int minReadLength) {
		this.minReadLength = minReadLength;
		informChange();
	}

	public int getMaxReadLength() {
		return maxReadLength;
	}

	public void setMaxReadLength(int maxReadLength) {
		this.maxReadLength = maxReadLength;
		informChange();
	}


	public String getRawSourceFile() {
		return this.rawSourceFile;
	}

	/**
	 * Notifies listeners only when the path actually changes.
	 */
	public void setRawSourceFile(String file) {
		if(! this.rawSourceFile.equals(file) ) {
			this.rawSourceFile = file;
			informChange();
		}
	}


	public String getReference(int index) {
		return this.references.get(index);
	}

	public void addReference(String reference) {
		references.add(reference);
		informChange();
	}

	public void removeReference(int index) {
		references.remove(index);
		informChange();
	}

	/**
	 * The list counts as unchanged when both lists have the same size and the current list
	 * contains every new id. For example, [a, b] against [b, a] keeps the old order and fires no
	 * event.
	 */
	public void setReferences(List<String> referenceIds) {
		if(referenceIds.size() != references.size() ||
				!references.containsAll(referenceIds) ) {
			references.clear();
			references.addAll(referenceIds);
			informChange();
		}

	}

	/**
	 * Returns the number of reference ids, not the ids themselves; getReference(index) reads each
	 * one.
	 */
	public int getReferences() {
		return references.size();
	}

	public String getRawSourceFilePair() {
		return rawSourceFilePair;
	}

	/**
	 * Null is stored as "", so isPairedEnd and the equality check never see null from this setter.
	 */
	public void setRawSourceFilePair(String rawSourceFilePair) {
		if (rawSourceFilePair == null) {
			rawSourceFilePair = "";
		}
		if(! this.rawSourceFilePair.equals(rawSourceFilePair) ) {
			this.rawSourceFilePair = rawSourceFilePair;
			informChange();
		}
	}


	public boolean isImported() {
		return imported;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
		informChange();
	}

	public String getFirstTag() {
		return firstTag;
	}

	public void setFirstTag(String firstTag) {
		this.firstTag = firstTag;
		informChange();
	}

	public String getSecondTag() {
		return secondTag;
	}

	public void setSecondTag(String secondTag) {
		this.secondTag = secondTag;
		informChange();
	}


	/**
	 * The alignment's ReferenceAlignment children were added before it joined this node, so they
	 * are given this node's listeners explicitly here as well.
	 */
	public synchronized void addRawDataAlignment(RawDataAlignment alignment) {
		add(alignment);
		inheritListeners(alignment);
		for(ReferenceAlignment aln : alignment.getAlignments()) {
			inheritListeners(aln);
		}
		informInsert();
		informChange();
	}

	public synchronized void removeRawDataAlignment(RawDataAlignment align) {
		// The index is captured before removal so the delete event can report where the child was.
		int index = getIndex(align);
		remove(align);
		informDelete(align, index);
	}

	public boolean isPairedEnd() {
		return rawSourceFilePair != null && !rawSourceFilePair.isEmpty();
	}

	public SequencingType getDataType() {
		return dataType;
	}

	public void setDataType(SequencingType dataType) {
		this.dataType = dataType;
		informChange();
	}




	/**
	 * The icon comes from the sequencing type and is shown in gray while the node has no children.
	 */
	@Override
	public Icon getIcon() {
		ImageIcon icon = dataType.icon;
		if(getChildCount() == 0)
			icon = Icons.createGrayScaleVersion(icon);
		return icon;
	}

	@Override
	protected List<String> getContentToDeleteList() {
		List<String> content = new ArrayList<String>();
		content.addAll(this.getContent());

		for (int i = 0; i < getChildCount(); i++) {
			content.addAll(((FrameWorkBaseElement) getChildAt(i)).getContentToDelete());
		}

		return content;
	}

	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Both paths are always listed, even when empty, so a single-end set yields [source, ""].
	 */
	@Override
	public List<String> getContent() {
		List<String> content = new ArrayList<String>();
		content.add(rawSourceFile);
		content.add(rawSourceFilePair);

		return content;
	}


	public List<RawDataAlignment> getRawDataAlignments() {
		List<RawDataAlignment> alignments = new ArrayList<RawDataAlignment>();
		for(int i = 0; i < getChildCount(); i++) {
			if(getChildAt(i) instanceof RawDataAlignment) {
				alignments.add((RawDataAlignment) getChildAt(i));
			}
		}

		return alignments;
	}

	public List<ReferenceAlignment> getAlignments() {
		List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
		for(RawDataAlignment rawAlignment : getRawDataAlignments()) {
			alignments.addAll(rawAlignment.getAlignments());
		}

		return alignments;
	}







}
