package genetics.lib.gui.widgets;

import genetics.lib.resources.genome.Species;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combobox to select a reference version of a species
 * 
 */
public class ReferenceVersionSelector extends JComboBox {

	private Species species;

	/**
	 * Default constructor
	 */
	public ReferenceVersionSelector() {
		setMaximumSize(new Dimension(100, 50));
	}

	/**
	 * Set a new species and its versions
	 * 
	 * @param species species whose versions are listed
	 */
	public void setSpecies(Species species) {
		this.species = species;

		// Index i is the version id, so getSelectedVersion can return the selected index directly.
		String[] versions = new String[species.getVersions()];
		for (int i = 0; i < versions.length; i++) {
			versions[i] = species.getVersionName(i);
		}
		setModel(new DefaultComboBoxModel<>(versions));
		// The default version is used as an index, so it must be below getVersions().
		setSelectedIndex(species.getDefaultVersion());
	}

	/**
	 * Get the selected version id
	 * 
	 * @return the index of the selected version
	 */
	public int getSelectedVersion() {
		return getSelectedIndex();
	}
}
