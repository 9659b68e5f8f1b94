package genetics.lib.tools.search;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.Patients;
import genetics.apps.framework.data.internal.project.Project;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Treat folders as project folders, each .ngs file in the folder is interpreted as project.
 * 
 * Then search all those projects and their patients for all patients that match a particular patient id
 * or contain a particular string in their name, first name, last name or phenotype.
 *
 */
public class PatientSearch
{
    /**
     * Starts as an empty list, so a search before any load or set returns an empty result instead
     * of failing.
     */
    private List<Project> projects = Collections.emptyList();
    
    
    /**
     * Load all ngs projects in the provided folders.
     * Normally you would pass all patient data of a particular
     * group of projects here as folder (eg MyDiseaseGroupProjects)
     * 
     * @param folder folder to load
     * @throws IOException can't read folder
     */
    public void loadFolder(File... folder) throws IOException
    {
        // Each call replaces the projects from an earlier load or setProjects call rather than
        // adding to them.
        projects = new ArrayList<>();
        for (File directory : folder)
        {
            // A null entry stops the whole load; projects already read from earlier folders stay
            // in the new list.
            if (directory == null) throw new IOException(directory + " is not a folder");
            
            // A missing path or a plain file only logs a warning, and loading goes on with the
            // next folder.
            if (directory.exists() && directory.isDirectory()) 
            {
                for (File file : directory.listFiles()) 
                {
                    // Only regular files in the folder itself whose name ends in ".ngs"
                    // (case-sensitive) are loaded; subfolders are not searched.
                    if (file != null && file.isFile() && file.getName().endsWith(".ngs")) 
                    {
                        Project project = new XMLProject(file.getAbsolutePath(), true);
                        projects.add(project);
                    }
                }
            }
            else Utils.warning(directory + " could not be opened");
        }
    }
    
    /**
     * @param projects projects to be searched
     */
    public void setProjects(List<Project> projects)
    {
        this.projects = projects;
    }
    
    /**
     * Find patients in the projects by id/name/firstname/lastname
     * 
     * @param id        patient id (case insensitive match)
     * @param name      name contains
     * @param phenotype phenotype contains
     * @param listener  progress listener to be updated
     * @return found patients in all projects filtered by given criteria
     */
    public List<PatientResult> searchPatient(String id, String name, String phenotype, ProgressListener<PatientSearch> listener)
    {
        List<PatientResult> results = new ArrayList<>();
    	
        int checked = 0;
        
        // The listener is optional; null turns off all progress callbacks.
        if (listener != null) listener.progressChanged(this, 0);
        
        for (Project project : projects) 
        {
            // only load the patients of the project
            Patients patients = project.getPatients(true);
            
            KnownVariants variants = null; //  only fetch the number of variants if necessary
            
            // search through all patients
            for (Patient patient : patients.getPatients()) 
            {
                // check if a matching patient is found
                boolean found = false;
                
                // id and name must not be null; pass an empty string to skip one. The id match is
                // exact but ignores case, and it is tried first. The name is checked only when the
                // id is empty or does not match.
                if (!id.isEmpty() && patient.getPatientId().equalsIgnoreCase(id)) found = true;
                else if (!name.isEmpty()) 
                {
                	// The name matches if it is a case-insensitive substring of the full name, the
                	// first name or the last name.
                	if (patient.getName().toLowerCase().contains(name.toLowerCase())) found = true;
                    else if (patient.getFirstName().toLowerCase().contains(name.toLowerCase())) found = true;
                    else if (patient.getLastName().toLowerCase().contains(name.toLowerCase())) found = true;
                }
                if (!found && !phenotype.isEmpty() && patient.getPhenotype().toLowerCase().contains(phenotype.toLowerCase())) found = true;
                
                if (found) 
                {
                    // Variants are fetched at most once per project, and only for projects that
                    // have at least one match.
                    if (variants == null) variants = project.getVariants();
                    // The count is the size of the variant list for this patient's internal id at
                    // this project location.
                    PatientResult result = new PatientResult(project.getProjectLocation(), patient, project.getBestName(), variants.getVariants(project.getProjectLocation(), patient.getPatientIdInternal()).size());
                    results.add(result);
                }
            }
            checked++;
            // Progress is reported per project and cut to an int. With 3 projects it goes 33, 66,
            // 100.
            if (listener != null) listener.progressChanged(this, (int) (checked/(double)projects.size() * 100));
        }
        // jobFinished is sent even when there were no projects to search.
        if (listener != null) listener.jobFinished(this);
        return results;
    }

    /**
     * Example run: loads one folder and prints every patient whose id equals "1234", ignoring
     * case.
     */
    public static void main(String args[]) throws IOException
    {
        PatientSearch search = new PatientSearch();
        search.loadFolder(new File("/home/example/Data/"));
        for (PatientResult result : search.searchPatient("1234", "", "", null))
        {
            System.out.println("Found " + result.getPatient().getName() + " " + result.getProject());
        }
        
    }
    
}
