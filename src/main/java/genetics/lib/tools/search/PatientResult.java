package genetics.lib.tools.search;

import genetics.apps.framework.data.internal.patients.Patient;

/**
 * Holds one search hit: the patient, the project string and name it was found under, and its
 * variant count. All fields are final and set only in the constructor.
 */
public class PatientResult
{
    private final Patient patient;
    private final String project;
    private final String projectName;
    private final int variants;

    /**
     * @param project   project
     * @param patient   found patient
     * @param projectName   name of the project
     * @param variants Number of variants
     */
    public PatientResult(String project, Patient patient, String projectName, int variants) 
    {
        this.patient = patient;
        this.project = project;
        this.projectName = projectName;
        this.variants = variants;
    }

    /**
     * @return the patient
     */
    public Patient getPatient() 
    {
        return patient;
    }

    /**
     * @return the project
     */
    public String getProject() 
    {
        return project;
    }

    /**
     * @return name of the project
     */
    public String getProjectName()
    {
        return projectName;
    }
    
    /**
     * @return the number of variants for the found patient
     */
    public int getVariants()
    {
        return variants;
    }

}
