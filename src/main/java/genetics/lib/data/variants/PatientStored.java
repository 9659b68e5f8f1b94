/*
 * Carries the id, project and project type of a stored patient as a bean whose fields start as
 * empty strings, not null.
 */
package genetics.lib.data.variants;

/**
 * A patient of the known variants (see KnownVariants.getPatient)
 */
public class PatientStored {

	private String id = "";
	private String project = "";
	private String projectType = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getProjectType() {
		return projectType;
	}

	public void setProjectType(String projectType) {
		this.projectType = projectType;
	}
}
