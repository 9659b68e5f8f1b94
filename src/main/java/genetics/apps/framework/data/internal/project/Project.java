/*
 * Declares what a project offers to the rest of the framework. It gives access to the project's
 * patients and known variants, and reports the locations and folders it uses. It also carries
 * creation details, per-program configuration, alignment settings and a free-text note. Finally,
 * it covers access state: free space, read-only or writable status, forcing access, and closing.
 */
package genetics.apps.framework.data.internal.project;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.patients.Patients;
import genetics.lib.data.variants.KnownVariants;

import java.util.List;

public interface Project {

	/**
	 * The flag lets a caller choose between reloading patients from the database and getting them
	 * without a forced reload.
	 */
	public abstract Patients getPatients(boolean forceReloadFromDb);

	public abstract KnownVariants getVariants();

	public abstract String getProjectLocation();

	public abstract String getKnownVariantsLocation();

	public abstract String getReferenceLocation();

	public abstract String getPatientsLocation();

	public abstract String getRoILocation();

	public abstract String getDataFolder();

	public abstract String getBaseDirectory();

	public abstract String getBestName();

	public abstract String getName();

	public abstract long getCreationDate();

	public abstract String getCreationUser();

	public abstract void setDefaultAlignerName(String aligner);

	public abstract String getDefaultAlignerName();

	public abstract boolean useScanAfterAlignment();

	/**
	 * Configuration lists are keyed by program name, so a getConfig call with the same name is the
	 * read side of this setter.
	 */
	public abstract void setConfig(String programName,
			List<ConfigOption> config);

	public abstract List<ConfigOption> getConfig(String programName);

	public abstract String getLastAlignmentConfig();

	public abstract void setLastAlignmentConfig(String lastAlignmentConfig);

	public abstract String getProjectNote();

	public abstract void setProjectNote(String projectNote);

	public abstract boolean hasFreeSpace();

	public abstract boolean isReadOnly();

	public abstract boolean isWritable();

	public abstract void forceAccess();

	public abstract void closeProject();

	public abstract boolean useExperimentalAnnotation();

	public abstract void setUseExperimentalAnnotation(boolean experimental);

}
