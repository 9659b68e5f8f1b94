package genetics.lib.gui.widgets;

import genetics.lib.resources.genome.Species;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combobox to make a selection on the species dependent of the user
 * 
 */
public class SpeciesSelector extends JComboBox<Species> {

	/**
	 * Default constructor
	 */
	public SpeciesSelector() {
		Species[] species = Species.getAllSpecies();
		setModel(new DefaultComboBoxModel<>(species));
		// Starts on the first species. setSelectedIndex throws if getAllSpecies returns an empty
		// array.
		setSelectedIndex(0);
	}

	/**
	 * Get the selected element
	 * 
	 * @return the selected species
	 */
	public Species getSelectedSpecies() {
		return (Species) getSelectedItem();
	}
}
