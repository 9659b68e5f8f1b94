/*
 * Holds alignment metadata in memory for the AlignmentMetaData interface. The species, chromosome
 * and reference version names are resolved into a Chromosome by getChromosome; all other fields
 * are only stored and returned as given. Values come from the constructor and can be replaced by
 * setters, whose names do not always match the getter that reads the same field, so the pairing is
 * noted below.
 */
package genetics.apps.visualization.viewer.data.dataSources.local;

import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.enums.ValidationState;

public class MetaDataFile implements AlignmentMetaData {
	private String species = "";
	private String referenceVersion = "";
	private String chromosome = "";
	private String gender;
	private String patientId;
	private String internalId;
	private String patientName;
	private String patientName2;
	private String name;
	private String email;
	private String institute;
	private int offset;
	private String gene = "";
	private String transcript = "";
	/**
	 * Only the constructor assigns this, always to true, and no setter clears it, so isReady is
	 * true for every instance.
	 */
	private boolean valid = false;
	private String alignmentId;
	private int startPosition = -1;
	private String project = "";
	private String projectType = "";
	private String projectName = "";
	
	/**
	 * phenotype, patientValidation and datatype are not constructor parameters, so they stay an
	 * empty string, Neutral and null until their setters run; every other initializer above is
	 * overwritten by the constructor.
	 */
	private String phenotype = "";
	private String alignerName;
	private String scannerName;
	private String alignerOptions;
	private String scannerOptions;
	private String roiRestrictions;
	
	private ValidationState patientValidation = ValidationState.Neutral;
	
	private SequencingType datatype;
	
	/**
	 * Parameter order differs from field order: offset sits between chromosome and
	 * referenceVersion, and the aligner and scanner names are each followed by their options, so
	 * positional callers must follow this list rather than the fields.
	 */
	public MetaDataFile(String species, String chromosome, int offset, String referenceVersion, String gene, String transcript,
			String gender, String patientId, String internalId, String patientName, String patientName2, String name, String email, String institute, String alignmentId, int startPosition, String project, String projectName, String projectType,
			String alignerName, String alignerOptions, String scannerName, String scannerOptions, String roiRestrictions) {
		this.species = species;
		this.chromosome = chromosome;
		this.offset = offset;
		this.gene = gene;
		this.gender = gender;
		this.patientId = patientId;
		this.internalId = internalId;
		this.patientName = patientName;
		this.patientName2 = patientName2;
		// name, email and institute describe the submitter and are read back by getSubmitterName,
		// getSubmitterEmail and getSubmitterInstitute.
		this.name = name;
		this.email = email;
		this.institute = institute;
		this.alignmentId = alignmentId; 
		this.referenceVersion = referenceVersion;
		this.startPosition = startPosition;
		this.project = project;
		this.projectName = projectName;
		this.projectType = projectType;
		this.transcript = transcript;
		this.alignerName = alignerName;
		this.alignerOptions = alignerOptions;
		this.scannerName = scannerName;
		this.scannerOptions = scannerOptions;
		this.roiRestrictions = roiRestrictions;
		this.valid = true;
	}

	@Override
	public String getSpeciesName() {
		return species;
	}

	@Override
	public String getChromosomeName() {
		return chromosome;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public void setOffset(int off) {		
		this.offset = off;
	}

	@Override
	public String getReferenceVersion() {
		return referenceVersion;
	}
	
	@Override
	public void setReferenceVersion(String version) {
		this.referenceVersion = version;
	}
	
	@Override
	public String getGene() {		
		return gene;
	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public String getName() {
		// Returns a fixed label for this kind of source, not a stored name; the stored name is
		// returned by getSubmitterName.
		return "XML Metadata";
	}

	/**
	 * Returns internalId, the value also written by setInternalPatientId.
	 */
	@Override
	public String getInteralId() {
		return internalId;
	}

	@Override
	public String getSubjectId() {
		return patientId;
	}

	@Override
	public String getSubjectGender() {
		return gender;
	}

	@Override
	public String getSubjectName() {
		return patientName;
	}

	/**
	 * Returns patientName2, supplied by the constructor or by setPatientProjectName.
	 */
	@Override
	public String getSubjectInternalName() {
		return patientName2;
	}

	@Override
	public String getSubmitterEmail() {
		return email;
	}

	@Override
	public String getSubmitterName() {
		return name;
	}

	@Override
	public String getSubmitterInstitute() {		
		return institute;
	}

	@Override
	public String getAlignmentId() {
		return alignmentId;
	}

	@Override
	public int getStartPosition() {
		return startPosition;
	}

	/**
	 * setPatientId, setPatientGender and setPatientRealName write the fields that getSubjectId,
	 * getSubjectGender and getSubjectName return.
	 */
	@Override
	public void setPatientId(String id) {
		this.patientId = id;
	}

	@Override
	public void setPatientGender(String gender) {
		this.gender = gender;
	}

	@Override
	public void setPatientRealName(String name) {
		this.patientName = name;
	}

	@Override
	public void setPatientProjectName(String name) {
		this.patientName2 = name;
	}

	@Override
	public void setSubmitterEmail(String email) {
		this.email = email;
	}

	@Override
	public void setSubmitterName(String name) {
		this.name = name;
	}

	@Override
	public void setSubmitterInstitute(String name) {
		this.institute = name;
	}

	/**
	 * Returns project, the value written by setProject.
	 */
	@Override
	public String getProjectFile() {
		return project;
	}

	@Override
	public String getProjectType() {
		return projectType;
	}
	
	/**
	 * Only in-memory values are held, so there is nothing to release and every field stays
	 * readable after closing.
	 */
	@Override
	public void close() {		
	}

	@Override
	public String getProjectName() {
		return projectName;
	}

	@Override
	public void setProjectName(String name) {
		this.projectName = name;
	}

	@Override
	public void setSpeciesName(String name) {
		this.species = name;
	}

	@Override
	public void setChromosomeName(String chromosome) {
		this.chromosome = chromosome; 
	}

	@Override
	public void setAlingmentId(String id) {
		this.alignmentId = id;
	}

	@Override
	public void setProject(String file) {
		this.project = file;
	}

	@Override
	public void setProjectType(String type) {
		this.projectType = type;
	}

	@Override
	public void setInternalPatientId(String id) {
		this.internalId = id;
	}

	@Override
	public String getTranscriptId() {		
		return this.transcript;
	}

	@Override
	public Chromosome getChromosome() {
		// A chromosome name that yields id -1 falls back to chromosome 0 of the species without
		// using the reference version; otherwise the version id from getReferenceVersion selects
		// the chromosome together with chrId.
		Species species = Species.getSpecies(this.getSpeciesName());
		int chrId = species.getChromosomeId(this.getChromosomeName());
		if(chrId == -1) return species.getChromosome(0);
		int refVersion = species.getVersionId(this.getReferenceVersion());
		return species.getChromosome(chrId, refVersion);
	}

	@Override
	public String getAlignerName() {
		return alignerName;
	}

	@Override
	public void setAlignerName(String name) {
		this.alignerName = name;
	}

	@Override
	public String getAlignerOptions() {
		return alignerOptions;
	}

	@Override
	public void setVariantScannerOptions(String options) {
		this.scannerOptions = options;		
	}
	
	@Override
	public void setAlignerOptions(String options) {
		this.alignerOptions = options;
	}

	@Override
	public String getVariantScannerName() {
		return scannerName;
	}

	@Override
	public void setVariantScannerName(String name) {
		this.scannerName = name;		
	}

	@Override
	public String getVariantScannerOptions() {
		return scannerOptions;
	}

	@Override
	public String getPatientPhenotype() {
		return phenotype;
	}

	@Override
	public void setPatientPhenotype(String phenotype) {		
		this.phenotype = phenotype;
	}

	@Override
	public String getVariantRoIRestrictions() {
		return roiRestrictions;
	}

	@Override
	public void setVariantRoIRestrictions(String options) {
		this.roiRestrictions = options;
	}

	@Override
	public void setDatatype(SequencingType type) {
		this.datatype = type;
	}

	@Override
	public SequencingType getDatatype() {
		return datatype;
	}

	@Override
	public ValidationState getValidation() {
		return patientValidation;
	}

	@Override
	public void setValidation(ValidationState validation) {
		this.patientValidation = validation;
	}

}
