/*
 * Carries a report header's fields as a plain bean: every field starts null and changes only
 * through its setter, with no checks or conversion. The validation state is read with
 * getValidationState and written with setValidation.
 */
package genetics.lib.tools.report.html;

import genetics.lib.tools.enums.ValidationState;

/**
 * The subject shown in a report header.
 */
public class ReportPatient
{
	private String id;
	private String name;
	private String gender;
	private String internalName;
	private String phenotype;
	private ValidationState validation;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getGender()
	{
		return gender;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}

	public String getInternalName()
	{
		return internalName;
	}

	public void setInternalName(String internalName)
	{
		this.internalName = internalName;
	}

	public String getPhenotype()
	{
		return phenotype;
	}

	public void setPhenotype(String phenotype)
	{
		this.phenotype = phenotype;
	}

	public ValidationState getValidationState()
	{
		return validation;
	}

	public void setValidation(ValidationState validation)
	{
		this.validation = validation;
	}
}
