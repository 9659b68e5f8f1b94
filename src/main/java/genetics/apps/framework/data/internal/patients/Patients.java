/*
 * Abstract store of all patients. It offers lookups by display name, id or internal id, a tree
 * root for display, config loading against a ReferenceManagerXML, and change listeners.
 * createPatients is the factory callers use; it always returns a PatientsXML and passes on the
 * fastLoading flag.
 */
package genetics.apps.framework.data.internal.patients;

import genetics.apps.framework.data.internal.interfaces.PatientDataChangeListener;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;

import java.util.List;

import javax.swing.tree.MutableTreeNode;

public abstract class Patients  {

	public abstract MutableTreeNode getRoot();

	public abstract void loadConfig(String configFile, ReferenceManagerXML references);

	public abstract void setDatafolder(String dataFolder);

	public abstract Patient addPatient(String name);

	public abstract Patient getPatientByInternalId(String internalId);

	public abstract Patient getPatientById(String id);

	public abstract void removePatient(Patient patient);

	public abstract void addChangeListener(PatientDataChangeListener listener);

	public abstract ReferenceAlignment getAlignment(String internalId);

	public abstract Patient getPatient(String patientNameText);

	public abstract List<Patient> getPatients();

	public static Patients createPatients(boolean fastLoading) {
		return new PatientsXML(fastLoading);
	}


}
