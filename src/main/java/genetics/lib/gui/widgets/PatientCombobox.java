package genetics.lib.gui.widgets;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.Patient;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A combobox to select patients
 */
public class PatientCombobox extends JComboBox {

	private final List<Patient> patientsList;
	private static final String INVALID = "Ignore";
	private final boolean allowInvalidEntry;
	private final Patient newPatient;

	/**
	 * Default constructor
	 * 
	 * @param patients list of patients
	 * @param selectedEntries currently selected entries, a single selected patient is preselected
	 * @param allowInvalid true if the invalid entry should be added
	 * @param newId unique id for the new created patient
	 */
	public PatientCombobox(List<Patient> patients, List<FrameWorkBaseElement> selectedEntries, boolean allowInvalid, String newId) {
		patientsList = new ArrayList<>(patients);
		allowInvalidEntry = allowInvalid;
		// A non-null id offers a new patient, which the caller adds to the project when chosen.
		newPatient = newId != null ? new Patient(newId.isEmpty() ? "New patient" : newId) : null;
		if (newPatient != null) {
			patientsList.add(newPatient);
		}
		// The optional "Ignore" entry comes after all patients, at index patientsList.size().
		int totalOptions = patientsList.size();

		if (allowInvalid) {
			totalOptions++;
		}
		// Add all patients
		String[] names = new String[totalOptions];
		for (int i = 0; i < patientsList.size(); i++) {
			names[i] = patientsList.get(i).getName();
		}
		if (allowInvalid) {
			names[names.length - 1] = INVALID;
		}
		// The model holds names only. Index i matches patientsList.get(i) for every index below
		// patientsList.size().
		setModel(new DefaultComboBoxModel<>(names));

		// Set the renderer to put an icon on each row
		setRenderer(new ListCellRenderer() {
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// Index -1 means the closed combobox's display is being drawn, so the selected
				// row's patient is used.
				if (index == -1) {
					index = getSelectedIndex();
				}
				// Do not add an icon when the patient was invalid
				if ((!allowInvalidEntry || index != patientsList.size()) && index >= 0) {
					Patient patient = patientsList.get(index);
					renderer.setIcon(patient.getIcon());
				}
				return renderer;
			}
		});

		// Search for a patient
		if (selectedEntries != null && selectedEntries.size() == 1) {
			FrameWorkBaseElement selected = selectedEntries.get(0);
			
			if (selected instanceof Patient) {
				for (int i = 0; i < names.length; i++) {
					// Matching is by name, so when names repeat the first one is chosen.
					if (names[i].equals(selected.getName())) {
						setSelectedIndex(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Get the patient that has been selected as a member of the combobox
	 * 
	 * @return {@code null} if the patient is invalid
	 */
	public Patient getSelectedPatient() {
		// When allowed, the last index is the "Ignore" entry and has no patient.
		if (allowInvalidEntry && getSelectedIndex() == patientsList.size()) {
			return null;
		}
		return patientsList.get(getSelectedIndex());
	}

	/**
	 * Select the patient that was added to the list
	 */
	public void selectNewPatient() {
		int index = patientsList.indexOf(newPatient);
		setSelectedIndex(index);
	}
}
