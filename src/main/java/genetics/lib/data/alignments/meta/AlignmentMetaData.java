package genetics.lib.data.alignments.meta;

import genetics.lib.data.DataSource;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.enums.ValidationState;

/**
 * AlignmentMetaData gives you all Meta Data that is linked to a file containing sequence data.
 * @see Alignment
 * @see genetics.lib.data.alignments.file.RawAlignmentFile
 * @see genetics.lib.data.sequences.file.SequenceFile
 */
public interface AlignmentMetaData extends DataSource{

    /***
     * Return the Species Name of the Alignment (human,animal,mouse)
     * @return  Species Name
     */
    public String getSpeciesName();

    /***
     * Override the Species Name
     * @param name  Species Name
     */
    public void setSpeciesName(String name);

    /***
     * Return the Chromosome Name of the Alignment (Y, 1-22)
     * @return  Chromosome Name
     */
    public String getChromosomeName();

    /***
     * Override the Chromosome Name
     * @param chromosome    Chromosome Name
     */
    public void setChromosomeName(String chromosome);

    /***
     * Return the chromosome information of the Alignment
     * @return  Chromosome information object
     */
    public Chromosome getChromosome();

    /***
     * Return the offset of this alignment based inside the chromosome
     * @return  Offset (number of bases)
     */
    public int getOffset();

    /***
     * Override the offset value of this alignment with the given number of bases
     * @param offset    Offset (number of bases)
     */
    public void setOffset(int offset);

    /***
     * Return the version name of the reference that was used to create the alignment
     * @return  Reference Version Name
     */
    public String getReferenceVersion();

    /***
     * Override the reference version name of the alignment
     * @param version   reference version name
     */
    public void setReferenceVersion(String version);

    /***
     * Return the gene name(symbol) of this alignment, that was used as estimate data to identify the position of this alignment
     * @return  Gene name
     */
    public String getGene();

    /***
     * Return the enseble gene transcript id that was used to estimate this alignments position
     * @return  ENSG Gene id
     */
    public String getTranscriptId();

    /***
     * Returns the aligment id of this alignment, based on the orginial aligment file
     * @return  Alignment id
     */
    public String getAlignmentId();

    /***
     * Set the alignment id of this aligmnent
     * @param id    alignment id
     */
    public void setAlingmentId(String id);

    /***
     * Returns the file of the project of this alignment if provided
     * @return  projekt file (XML)
     */
    public String getProjectFile();

    /***
     * Override the project file of this alignment
     * @param file  project file (XML)
     */
    public void setProject(String file);

    /***
     * Returns the type of project that is has data about this alignment
     * @return  Project Type (XML,CSV,..)
     */
    public String getProjectType();

    /***
     * Override the project type of this alignment
     * @param type  project type
     */
    public void setProjectType(String type);

    /***
     * Return the start position of this alignment inside the referenced chromosome based on the aligmnent file data. (-1 if not applicable)
     * @return  start position
     */
    public int getStartPosition();

    /***
     * Returns the internal labid for this alignment if given inside the project
     * @return  internal lab id
     */
    public String getInteralId();

    /***
     * Override the internal labid for this alignment
     * @param id    internal lab id
     */
    public void setInternalPatientId(String id);

    /***
     * Returns the public patient id linked to this alignments sample inside the project if available
     * @return  public sample name
     */
    public String getSubjectId();

    /***
     * Override the public patient id linked to this alignments sample inside the project
     * @param id    public sample name
     */
    public void setPatientId(String id);

    /***
     * Returns the gender of the patient/sample of this alignment if provided
     * @return  gender of participant
     */
    public String getSubjectGender();

    /***
     * Override the gender of the patient/sample of this alignment
     * @param gender    gender of participant
     */
    public void setPatientGender(String gender);

    /***
     * Returns the real name of the patient/sample of this alignment if provided
     * @return  real name of participant
     */
    public String getSubjectName();

    /***
     * Override the real name of the patient/sample of this alignment
     * @param name  real name of participant
     */
    public void setPatientRealName(String name);

    /***
     * Returns the project internal name of the patient/sample of this alignment if provided
     * @return  project internal name of participant
     */
    public String getSubjectInternalName();

    /***
     * Override the project internal name of the patient/sample of this alignment
     * @param name  project internal name of participant
     */
    public void setPatientProjectName(String name);

    /***
     * Returns the email adress of the submitter of the project file or null
     * @return  Email of the author if provided
     */
    public String getSubmitterEmail();

    /***
     * Override the Email of the author of the alignment
     * @param email project file author Email
     */
    public void setSubmitterEmail(String email);

    /***
     * Returns the full name of the submitter of the project file or null
     * @return  Fullname name of the author if provided
     */
    public String getSubmitterName();

    /***
     * Overrides the fullname of the author of the project
     * @param name  fullname of author
     */
    public void setSubmitterName(String name);

    /***
     * Returns the institute name of the submitter of the project file or null
     * @return  Institute name of the author if provided
     */
    public String getSubmitterInstitute();

    /***
     * Overrides the institute name of the author of the project
     * @param name  institute name of author
     *
     */
    public void setSubmitterInstitute(String name);

    /***
     * Return the patient phenotype meta data of this alignment.
     * @return  human readable string (empty,normal,HPM,..)
     */
    public String getPatientPhenotype();

    /***
     * Override the patient phenotype meta data of this alignment
     * @param phenotype Human-readable Patientphenotype information
     */
    public void setPatientPhenotype(String phenotype);

    /***
     * Returns the name of the project
     * @return  project name
     */
    public String getProjectName();

    /***
     * Override the name of the project for this alignment
     * @param name  project name
     */
    public void setProjectName(String name);

    /***
     * Return the name and version of the alignmnet programm that was used to create this alignment if provided
     * @return  Name and Version of the alignmnet programm
     */
    public String getAlignerName();

    /***
     * Override the aligner name for this alignment
     * @param name  aligner name
     */
    public void setAlignerName(String name);

    /***
     * Return the aligner options that were used to create this alignment if provided
     * @return  alignment options
     */
    public String getAlignerOptions();

    /***
     * Override the aligner options for this alignment
     * @param options   alignment options
     */
    public void setAlignerOptions(String options);

    /***
     * Return the name and version of the VariantScanner that was used to created variant data of this alignment if provided
     * @return  Name and Version of the VariantScanner
     */
    public String getVariantScannerName();

    /***
     * Override the VariantScanner name of the variant data of this alignment
     * @param name  VariantScanner name
     */
    public void setVariantScannerName(String name);

    /***
     * Return the VariantScanner options that were used to create the variant data of this alignment if provided
     * @return  VariantScanner options
     */
    public String getVariantScannerOptions();

    /***
     * Override the VariantScanner options of the variant data for this alignment
     * @param options   VariantScanner options
     */
    public void setVariantScannerOptions(String options);

    /***
     * Return the restrictions that were used to create the variant data for this alignment if provided
     * @return  restriction regions, in rsq format
     */
    public String getVariantRoIRestrictions();

    /**
     * Override the VariantScanner roi restrictions for this alignment
     * @param regions   Regions Of Interest, in rsq format
     */
    public void setVariantRoIRestrictions(String regions);

    /**
     * Set the datatype of the sequences of this metadata object
     * @param type  sequence type
     */
    public void setDatatype(SequencingType type);

    /**
     * return the type of the sequence data, that is linked to this metadata object
     * @return  sequencing type
     */
    public SequencingType getDatatype();

    /**
     * Return the user-defined validation state for the sequence/alignment
     * @return  ValidationState
     */
    public ValidationState getValidation();

    /**
     * Override the user-defined validation state for the sequence/alignment
     * @param validation    new ValidationState
     */
    public void setValidation(ValidationState validation);
}
