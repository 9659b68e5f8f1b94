/*
 * In-memory metadata object that keeps each value in a field and returns whatever the matching
 * setter last stored. Gene, transcript id and start position are fixed answers rather than stored
 * values, isReady is always true, and close does nothing. getChromosome turns the stored species,
 * chromosome and reference names into a Chromosome through Species lookups. clone builds a new
 * instance and copies the fields over one by one.
 */
package genetics.lib.data.alignments.meta;

import genetics.lib.data.sequences.SequencingType;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.enums.ValidationState;

/***
 * Fake Meta Data that simply stores the values set on it
 */
public class MetaDataFake implements AlignmentMetaData, Cloneable {
    /**
     * Public patient id, read by getSubjectId and written by setPatientId; null until set.
     */
    private String patientId;

    private String patientGender;

    /**
     * Real name of the participant (setPatientRealName / getSubjectName), kept apart from
     * patientName2.
     */
    private String patientName;
    /**
     * Project internal participant name, written by setPatientProjectName and read by
     * getSubjectInternalName.
     */
    private String patientName2;

    /**
     * Submitter fields, read by the getSubmitter* methods and null until set.
     */
    private String authorEmail;

    private String authorName;

    private String authorInstitute;

    private String alignmentId;

    private String refVersion;

    /**
     * Defaults to "Unknown", so getChromosome still hands Species.getSpecies a name when no
     * species was ever set.
     */
    private String speciesName = "Unknown";

    private String alignerName;

    private String scannerName;
    private String alignerOptions;
    private String scannerOptions;
    /**
     * Defaults to an empty string instead of null, unlike the aligner and scanner fields above.
     */
    private String roiRestriction = "";

    /**
     * Defaults to an empty string and is passed as-is to the chromosome id lookup in
     * getChromosome.
     */
    private String chromosomeName = "";

    private String projectName = "";

    private String projectType = "";
    private String project = "";
    private String internalId = "";

    /**
     * Offset in bases, 0 until setOffset is called.
     */
    private int offset = 0;

    private String phenotype;

    private SequencingType datatype;

    /**
     * Defaults to Neutral, so getValidation is non-null on a new object.
     */
    private ValidationState validation = ValidationState.Neutral;

    public MetaDataFake(){

    }

    @Override
    public String getSpeciesName() { return speciesName; }

    @Override
    public String getChromosomeName() { return chromosomeName; }

    @Override
    public int getOffset() { return offset; }
    @Override
    public void setOffset(int off) { offset = off; }

    @Override
    public String getReferenceVersion() { return refVersion; }

    @Override
    public void setReferenceVersion(String version) { this.refVersion = version; }

    /**
     * Nothing is loaded from a file, so the object counts as ready right after construction.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String getName() { return "Fake MetaData"; }

    /**
     * No gene is stored; setting one is not possible through this class.
     */
    @Override
    public String getGene() { return ""; }

    @Override
    public String getInteralId() { return internalId; }

    @Override
    public String getSubjectId() { return patientId; }

    @Override
    public String getSubjectGender() { return patientGender; }

    @Override
    public String getSubjectName() { return patientName; }

    @Override
    public String getSubmitterEmail() { return authorEmail; }

    @Override
    public String getSubmitterName() { return authorName; }

    @Override
    public String getSubmitterInstitute() { return authorInstitute; }

    @Override
    public String getAlignmentId() { return alignmentId; }

    /**
     * Always -1, which the interface documents as "not applicable".
     */
    @Override
    public int getStartPosition() { return -1; }

    @Override
    public void setPatientId(String id) { this.patientId = id; }

    @Override
    public void setPatientGender(String gender) { this.patientGender = gender; }

    @Override
    public void setPatientRealName(String name) { this.patientName = name; }

    @Override
    public void setSubmitterEmail(String email) { this.authorEmail = email; }

    @Override
    public void setSubmitterName(String name) { this.authorName = name; }

    @Override
    public void setSubmitterInstitute(String name) { this.authorInstitute = name; }

    @Override
    public String getProjectFile() { return project; }

    @Override
    public String getProjectType() { return projectType; }

    /**
     * Holds no file or stream, so there is nothing to release.
     */
    @Override
    public void close() {

    }

    @Override
    public String getSubjectInternalName() { return patientName2; }

    @Override
    public void setPatientProjectName(String name) { patientName2 = name; }

    @Override
    public String getProjectName() { return projectName; }

    @Override
    public void setProjectName(String name) { this.projectName = name; }

    @Override
    public void setSpeciesName(String name) { this.speciesName = name; }

    @Override
    public void setChromosomeName(String chromosome) { this.chromosomeName = chromosome; }

    @Override
    public void setAlingmentId(String id) { this.alignmentId = id; }

    @Override
    public void setProject(String file) { this.project = file; }

    @Override
    public void setProjectType(String type) { this.projectType = type; }

    @Override
    public void setInternalPatientId(String id) { this.internalId = id; }

    @Override
    public String getTranscriptId() { return ""; }

    @Override
    public Chromosome getChromosome() {
        // Species is resolved from the stored name on every call, so a later setSpeciesName
        // changes the result.
        Species species = Species.getSpecies(getSpeciesName());
        int chrId = species.getChromosomeId(getChromosomeName());
        // An unknown chromosome name (id -1) falls back to the species' chromosome 0, and the
        // reference version is not consulted on that path.
        if (chrId == -1){
            return species.getChromosome(0);
        }
        // This local int is the species' index for the stored version name and hides the
        // refVersion field inside this method.
        int refVersion = species.getVersionId(getReferenceVersion());
        return species.getChromosome(chrId,refVersion);
    }

    @Override
    public MetaDataFake clone(){
        // A fresh instance is built instead of calling super.clone, so no
        // CloneNotSupportedException can arise and the covariant return type needs no cast; String
        // and enum values are shared by reference.
        MetaDataFake meta = new MetaDataFake();
        meta.alignmentId = alignmentId;
        meta.authorEmail = authorEmail;
        meta.authorInstitute = authorInstitute;
        meta.authorName = authorName;
        meta.chromosomeName = chromosomeName;
        meta.internalId = internalId;
        meta.offset = offset;
        meta.patientGender = patientGender;
        meta.patientName = patientName;
        meta.patientName2 = patientName2;
        meta.project = project;
        meta.projectName = projectName;
        meta.projectType = projectType;
        meta.refVersion = refVersion;
        meta.speciesName = speciesName;
        meta.phenotype = phenotype;
        meta.alignerName = alignerName;
        meta.alignerOptions = alignerOptions;
        meta.scannerName = scannerName;
        meta.scannerOptions = scannerOptions;
        meta.roiRestriction = roiRestriction;
        meta.datatype = datatype;
        // Enum value, so sharing it between both copies is enough.
        meta.validation = validation;

        return meta;
    }

    @Override
    public String getAlignerName() { return alignerName; }

    @Override
    public void setAlignerName(String name) { this.alignerName = name; }

    @Override
    public String getAlignerOptions() { return this.alignerOptions; }

    @Override
    public void setAlignerOptions(String options) { this.alignerOptions = options; }

    @Override
    public void setVariantScannerOptions(String options){ this.scannerOptions = options; }

    @Override
    public String getVariantScannerName() { return this.scannerName; }

    @Override
    public void setVariantScannerName(String name) { this.scannerName = name; }

    @Override
    public String getVariantScannerOptions() { return this.scannerOptions; }

    @Override
    public String getPatientPhenotype() { return phenotype; }

    @Override
    public void setPatientPhenotype(String phenotype) { this.phenotype = phenotype; }

    @Override
    public String getVariantRoIRestrictions() {
        return roiRestriction;
    }

    @Override
    public void setVariantRoIRestrictions(String roiRestriction) {
        this.roiRestriction = roiRestriction;
    }

    @Override
    public void setDatatype(SequencingType type) {
        datatype = type;
    }

    @Override
    public SequencingType getDatatype() {
        return datatype;
    }

    @Override
    public ValidationState getValidation() {
        return validation;
    }

    @Override
    public void setValidation(ValidationState validation) {
        this.validation = validation;
    }
}
