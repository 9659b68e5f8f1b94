/*
 * Base for variant reports: it holds the subject, author and project metadata set by callers,
 * resolves the reference genome version against a fixed Human species, and supplies helpers that
 * turn a VariantStored into display text. Subclasses collect variants through addEntry, write them
 * in submit and reset them with clearEntries, while the metadata stays set across submits.
 */
package genetics.lib.tools.report;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.HGVSDNA;

public abstract class Reporter {
	protected String reference = "";
	protected String authorName = "";
	protected String authorEmail = "";
	protected String authorInstitute = "";
	protected String phenotype = "";
	protected String comment = "";
	protected String gender = "Unknown";
	/**
	 * Left null until setValidationState is called.
	 */
	protected ValidationState validation;
	protected String id = "";
	protected String name = "";
	protected String internalName = "";
	protected String projectName = "";
	protected String variantScannerOptions = "";
	private final Species species = new Human();
	/**
	 * The value -1 means no version is resolved; getReferenceName then falls back to the raw
	 * reference string, and getReferenceVersion falls back to the species default.
	 */
	private int referenceVersion = -1;

	protected String getReferenceName() {
		String ref = "";
		if (referenceVersion != -1)
			ref = species.getVersionName(referenceVersion);
		else
			ref = reference;
		return ref;
	}

	/**
	 * Prefers the variant's own gene name, then the first entry of its gene list, and gives an
	 * empty string when the list is empty.
	 */
	protected String getGeneName(VariantStored var) {
		if (var.getGene() != null)
			return var.getGene();
		if (var.getGenesCount() <= 0)
			return "";
		return var.getGene(0).getName();
	}

	/**
	 * Keeps the given name for display and stores its species id; if that lookup gives -1, the
	 * version counts as unset.
	 */
	public void setReferenceVersion(String name) {
		reference = name;
		this.referenceVersion = species.getVersionId(name);
	}

	protected int getReferenceVersion() {
		if (referenceVersion == -1)
			return species.getDefaultVersion();
		return referenceVersion;
	}

	protected Species getSpecies() {
		return species;
	}

	public void setAuthorName(String name) {
		authorName = name;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorEmail(String email) {
		authorEmail = email;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	/**
	 * The disease is stored in the phenotype field, which ReportCSV writes in its Phenotype row.
	 */
	public void setDesease(String desease) {
		phenotype = desease;
	}

	public String getDesease() {
		return phenotype;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * Uses the stored genomic HGVS string when there is one, and otherwise builds one from the
	 * variant with HGVSDNA.
	 */
	protected String getVariantName(VariantStored var) {
		if (var.getGenomicHGVS() == null)
			return HGVSDNA.getGenomicName(var);
		return var.getGenomicHGVS();
	}

	/**
	 * A custom known name overrides everything else. Status 1 gives the variant ID, or "Known"
	 * when the ID is null or empty; status 2 gives "Unknown"; any other status gives "-".
	 */
	public static String getKnownStatus(VariantStored var) {
		if (var.getCustomKnownName() != null)
			return var.getCustomKnownName();
		if (var.getKnownStatus() == 1) {
			if (var.getID() == null || var.getID().isEmpty())
				return "Known";
			return var.getID();
		} else if (var.getKnownStatus() == 2)
			return "Unknown";
		return "-";
	}

	protected String getZygosityName(VariantStored var) {
		return var.getZygosity().name;
	}

	/**
	 * Reads the type name of the worst consequence, or gives "-" when there is none.
	 */
	protected String getConsquenceName(VariantGensearch var) {
		if (var.getWorstConsequence() != null)
			return var.getWorstConsequence().getType().getName();
		return "-";
	}

	public void setSubjectId(String id) {
		this.id = id;
	}

	public String getSubjectId() {
		return id;
	}

	public void setSubjectName(String name) {
		this.name = name;
	}

	public String getSubjectName() {
		return name;
	}

	public void setSubjectInternalName(String name) {
		this.internalName = name;
	}

	public String getSubjectInternalName() {
		return internalName;
	}

	public void setSubjectGender(String gender) {
		this.gender = gender;
	}

	public String getSubjectGender() {
		return gender;
	}

	public void setValidationState(ValidationState validation) {
		this.validation = validation;
	}

	public ValidationState getValidationState() {
		return validation;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String name) {
		this.projectName = name;
	}

	public String getAuthorInstitute() {
		return authorInstitute;
	}

	public void setAuthorInstitute(String authorInstitute) {
		this.authorInstitute = authorInstitute;
	}

	public String getVariantScannerOptions() {
		return variantScannerOptions;
	}

	public void setVariantScannerOptions(String variantScannerOptions) {
		this.variantScannerOptions = variantScannerOptions;
	}

	public abstract void submit();

	public abstract void addEntry(VariantStored entry);

	public abstract void clearEntries();

}
