/*
 * Patient node at the top of a data tree. It holds identity fields (ids, gender, names, phenotype,
 * parent ids) and has PatientRawData reads and VariantsInfoEntry children below it. Each setter
 * and add method fires a change notification through the base element, and new children receive
 * this node's listeners. The internal id names the patient's data folder under the base folder set
 * with setDataBaseFolder.
 */
package genetics.apps.framework.data.internal.patients;

import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.VariantsInfoEntry;
import genetics.lib.gui.Icons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Patient extends FrameWorkBaseElement{

	private String patientIdInternal;

	/**
	 * The display names serve both as the parse keys for fromString and as the toString output.
	 */
	public static enum Gender {
		Male("Male"),
		Female("Female"),
		Unknown("Unknown"),
		NA("Not applicable"),
		;
		public String name;

		Gender(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Male and Female get their own icons; Unknown and NA fall back to the generic patient
		 * icon.
		 */
		public ImageIcon getIcon() {
			ImageIcon icon = Icons.getPatientIcon();
			if(equals(Male)) {
				icon = Icons.getMaleIcon();
			} else if(equals(Female)) {
				icon = Icons.getFemaleIcon();
			}
			return icon;
		}

		/**
		 * Matching ignores case and surrounding spaces against the display names, so " female "
		 * gives Female and "not applicable" gives NA. Any other text, including "Unknown", yields
		 * Unknown.
		 */
		public static Gender fromString(String name) {
			name = name.trim().toLowerCase();
			if (name.equalsIgnoreCase(Male.name)) {
				return Male;
			} else if (name.equalsIgnoreCase(Female.name)) {
				return Female;
			} else if (name.equalsIgnoreCase(NA.name)) {
				return NA;
			} else {
				return Unknown;
			}
		}
	}

	private String patientId = "";
	private Gender gender = Gender.Unknown;
	private String firstName = "";
	private String lastName = "";
	private String phenotype = "";

	private String fatherId = "";
	private String motherId = "";

	// base folder data
	private String baseFolder = "";

	public Patient (String name) {
		super(name);
	}

	/**
	 * Always reports itself as a non-leaf, so a JTree shows a patient as an expandable folder even
	 * before any data is added.
	 */
	@Override
	public boolean isLeaf() {
		return false;
	}

	/**
	 * Order matters here. The read joins the tree first so that informInsert's index (the last
	 * child) points at it, and it takes this node's listeners before the insert event goes out.
	 */
	public synchronized void addRead(PatientRawData read) {
		add(read);
		inheritListeners(read);
		informInsert();
		informChange();
	}

	public synchronized void addVariants(VariantsInfoEntry variants) {
		add(variants);
		inheritListeners(variants);
		informInsert();
		informChange();
	}


	public synchronized void removeRead(PatientRawData read) {
		// The index is read before removal because afterwards getIndex would return -1 for the
		// detached node.
		int index = getIndex(read);
		remove(read);
		informDelete(read, index);
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
		informChange();
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
		informChange();
	}


	public String getPatientIdInternal() {
		return patientIdInternal;
	}

	/**
	 * Null or empty input is replaced by a random number from 0 to 9999 via crateInteralId, which
	 * calls back into this setter. The inner call ends the recursion because its text is
	 * non-empty, and listeners receive two change events.
	 */
	public void setPatientIdInternal(String patientIdInternal) {
		this.patientIdInternal = patientIdInternal;
		if(this.patientIdInternal == null ||
				this.patientIdInternal.isEmpty()) {
			this.crateInteralId();
		}
		informChange();
	}

	private void crateInteralId() {
		Random rand = new Random();
		this.setPatientIdInternal(rand.nextInt(10000) + "");
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
		informChange();
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhenotype() {
		return phenotype;
	}

	public void setPhenotype(String phenotype) {
		this.phenotype = phenotype;
		informChange();
	}

	/**
	 * Returns "" instead of null, since setFatherId accepts null.
	 */
	public String getFatherId() {
		if(fatherId == null) {
			return "";
		}
		return fatherId;
	}

	public void setFatherId(String fatherId) {
		this.fatherId = fatherId;
		informChange();
	}

	public String getMotherId() {
		if(motherId == null) {
			return "";
		}
		return motherId;
	}

	public void setMotherId(String motherId) {
		this.motherId = motherId;
		informChange();
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
		informChange();
	}


	/**
	 * A gray-scale icon marks a patient that has no child data yet.
	 */
	@Override
	public Icon getIcon() {
		ImageIcon icon = gender.getIcon();
		if(getChildCount() == 0)
			icon = Icons.createGrayScaleVersion(icon);
		return icon;
	}

	/**
	 * The patient owns no files itself; it gathers what each child reports, and those children
	 * recurse further down the tree.
	 */
	@Override
	protected List<String> getContentToDeleteList() {
		List<String> content = new ArrayList<String>();
		for (int i = 0; i < getChildCount(); i++) {
			content.addAll(((FrameWorkBaseElement) getChildAt(i)).getContentToDelete());
		}
		return content;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public List<String> getContent() {
		return Collections.emptyList();
	}


	public List<PatientRawData> getReads() {
		List<PatientRawData> reads = new ArrayList<PatientRawData>();
		for (int i = 0; i < getChildCount(); i++) {
			if(getChildAt(i) instanceof PatientRawData) {
				reads.add((PatientRawData) getChildAt(i));
			}
		}

		return reads;
	}

	public List<VariantsInfoEntry> getVariants() {
		List<VariantsInfoEntry> variants = new ArrayList<VariantsInfoEntry>();
		for (int i = 0; i < getChildCount(); i++) {
			if(getChildAt(i) instanceof VariantsInfoEntry) {
				variants.add((VariantsInfoEntry) getChildAt(i));
			}
		}

		return variants;
	}


	public String toString() {
		return getName();
	}

	public void setDataBaseFolder(String folder) {
		this.baseFolder = folder;
	}

	/**
	 * Builds baseFolder/id/ with the platform separator; for example, base "/data" and internal id
	 * "42" give "/data/42/" on Unix.
	 */
	public String getDataFolder() {
		return baseFolder + File.separatorChar + patientIdInternal + File.separatorChar;
	}



}
