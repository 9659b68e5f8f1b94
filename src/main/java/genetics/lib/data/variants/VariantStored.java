/*
 * Extends a genomic variant with curation data: gene, transcript, phenotype, zygosity, reporters,
 * validation state, save time and Sanger trace files. KnownVariants stores these records per
 * patient and alignment, and KnownVariantsExporter reads them to write export rows. Equality
 * depends only on genomic HGVS and chromosome, so two records with different annotations for the
 * same change compare equal.
 */
package genetics.lib.data.variants;

import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.HGVSDNA;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds annotations information about specified variant
 * check KnownVariants for more details about specific implementation 
 *
 */
public class VariantStored extends VariantGensearch {

	/**
	 * Pairs a Sanger file path with a flag; getSangerFiles exposes only the paths.
	 */
	private static class SangerEntry{
		private String file;
		private boolean reference;
	}

	public static enum Zygosity{
		UNKNOWN(0,"Unknown"), HOMOZYGOUS(1,"Homozygous"), HETEROZYGOUS(2,"Heterozygous"), HEMIZYGOUS(3,"Hemizygous");

		public int id;
		public String name;

		private Zygosity(int id, String name){
			this.id = id;
			this.name = name;
		}
		/**
		 * Any id outside 0 to 3 falls back to UNKNOWN, so a stored id never fails to map.
		 */
		public static Zygosity getZygosityById(int id){
			switch (id){
				case 0:{
					return UNKNOWN;
				}case 1:{
					return HOMOZYGOUS;
				}case 2:{
					return HETEROZYGOUS;
				}case 3:{
					return HEMIZYGOUS;
				}default:{
					return UNKNOWN;
				}
			}
		}
	}

	private String comment = "";
	private String disease = "";
	private String gene = "";
	private String transcript = "";
	/**
	 * A null or empty value means getGenomicHGVS computes the genomic name on demand.
	 */
	private String genomicHGVS = null;
	private String customKnown = "";
	private Zygosity zygosity = Zygosity.UNKNOWN;
	private MarkedType type;
	private String patientName = "";
	private String projectName = "";
	private final List<String> reporterName = new ArrayList<String>();
	/**
	 * -1 marks a record never saved; the exporter writes a date only when this is positive.
	 */
	private long saveTime = -1; //in miliseconds
	private ValidationState validated = ValidationState.Neutral;
	private final List<SangerEntry> sangerFiles = new ArrayList<SangerEntry>();
	private int count = 1;

	public VariantStored(int position) {
		super(position);
	}





	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Returns the value set through setDisease.
	 */
	public String getPhenotype() {
		return disease;
	}

	public void setDisease(String disease) {
		this.disease = disease;
	}

	public String getGene() {
		return gene;
	}

	public void setGene(String gene) {
		this.gene = gene;
	}

	public String getCustomKnownName() {
		return customKnown;
	}

	public void setCustomKnownName(String customKnown) {
		this.customKnown = customKnown;
	}

	public String getGenomicHGVS() {
		// An explicit value takes precedence; otherwise HGVSDNA builds the name from this variant
		// each time the method is called.
		if (genomicHGVS == null || genomicHGVS.isEmpty()) {
			return HGVSDNA.getGenomicName(this);
		} else {
			return genomicHGVS;
		}
	}

	public void setGenomicHGVS(String genomic) {
		genomicHGVS = genomic;
	}

	public Zygosity getZygosity() {
		return zygosity;
	}

	public void setZygosity(Zygosity zygodity) {
		this.zygosity = zygodity;
	}

	public MarkedType getType() {
		return type;
	}

	public void setType(MarkedType type) {
		this.type = type;
	}


	public String getTranscript() {
		return transcript;
	}

	public void setTranscript(String transcript) {
		this.transcript = transcript;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public long getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}



	public void setValidated(ValidationState validated) {
		this.validated = validated;
	}

	public ValidationState getValidationState() {
		return validated;
	}

	public List<String> getSangerFiles() {
		// Returns a new list of paths, so changing it does not alter the entries; the reference
		// flags are not included.
		List<String> files = new ArrayList<>();
		for(SangerEntry entry : sangerFiles){
			files.add(entry.file);
		}
		return files;
	}

	public void addSangerFile(String file, boolean reference) {
		// Null or empty paths are ignored without error.
		if(file==null|| file.isEmpty()){
			return;
		}
		SangerEntry entry = new SangerEntry();
		entry.file = file;
		entry.reference = reference;
		sangerFiles.add(entry);
	}

	public void removeSangerFile(int index){
		// Removes by position in insertion order; an out-of-range index throws.
		sangerFiles.remove(index);
	}

	public void clearSangerFiles() {
		sangerFiles.clear();
	}



	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<String> getReportersName() {
		// Returns the live list itself, not a copy.
		return reporterName;
	}

	public void addReporterName(String reporterName) {
		// A linear scan keeps names unique by equals, so adding an existing name does nothing.
		for(String name : this.reporterName){
			if(name.equals(reporterName)){
				return;
			}
		}
		this.reporterName.add(reporterName);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==null){
			return false;
		}
		if(!(obj instanceof VariantStored)){
			return false;
		}
		VariantStored other = (VariantStored) obj;
		// Compares the possibly computed genomic names, then the chromosomes; annotations,
		// zygosity and patient data are ignored.
		if(!getGenomicHGVS().equals(other.getGenomicHGVS())){
			return false;
		}
		return other.getChromosome().equals(this.getChromosome());
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
