package genetics.lib.gui.widgets;

import genetics.lib.resources.genome.Species;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A chromosome selector
 * 
 */
public class ChromosomeSelector extends JComboBox {

	/**
	 * Default constructor
	 */
	public ChromosomeSelector() {
		setMaximumSize(new Dimension(100, 50));
	}

	/**
	 * Set the species to change the chromosomes that are displayed
	 * 
	 * @param species species for chromosomes
	 */
	public void setSpecies(Species species) {
		// Slot 0 is an empty entry that stands for the whole genome, so the array has one more
		// slot than there are chromosomes. Entry i holds chromosome i-1.
		String[] chromosomes = new String[species.getChromosomes() + 1];
		chromosomes[0] = "";
		for (int i = 1; i < chromosomes.length; i++) {
			chromosomes[i] = species.getChromosomeName(i - 1);
		}
		setModel(new DefaultComboBoxModel<>(chromosomes));
	}

	/**
	 * Get the selected chromosome
	 * 
	 * @return the chromosome id, if -1 then all the genome is selected
	 */
	public int getSelectedChromosome() {
		// Undoes the offset: the empty entry gives -1 and the first chromosome gives 0.
		return getSelectedIndex() - 1;
	}
}
