package genetics.lib.gui.widgets;

import genetics.apps.framework.data.internal.patients.Patient;

import javax.swing.ImageIcon;

/**
 * A selector for the gender
 * 
 */
public class GenderSelector extends IconCombobox<Patient.Gender> {

	/**
	 * Default constructor
	 */
	public GenderSelector() {
		// values() returns the constants in declaration order on every call, so entries and icons
		// line up by index.
		super(Patient.Gender.values(), getIcons(Patient.Gender.values()));
	}

	public Patient.Gender getSelectedGender() {
		return (Patient.Gender) getSelectedItem();
	}

	/**
	 * Get the icons for each entry of the combobox
	 * 
	 * @param genders genders to generate icons for
	 * @return the correspinding icon
	 */
	private static ImageIcon[] getIcons(Patient.Gender[] genders) {
		ImageIcon[] icons = new ImageIcon[genders.length];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = genders[i].getIcon();
		}
		return icons;
	}
}
