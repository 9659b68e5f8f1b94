/*
 * Shows genome version and chromosome selectors for the default species and pushes every selection
 * change to the controller. itemStateChanged notifies the GUI and forwards the chosen genome. On
 * save the selected chromosome and version go to the controller together; the dialog is required
 * and needs a chromosome past index 0.
 */
package genetics.apps.visualization.launcher.components;

import genetics.apps.visualization.launcher.LauncherController;
import genetics.apps.visualization.launcher.LauncherGui;
import genetics.apps.visualization.launcher.OptionDialog;
import genetics.lib.gui.widgets.ChromosomeSelector;
import genetics.lib.gui.widgets.ReferenceVersionSelector;
import genetics.lib.resources.genome.Species;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MetaGui extends OptionDialog implements ItemListener {

	private ChromosomeSelector chromosome = new ChromosomeSelector();
	private ReferenceVersionSelector genome = new ReferenceVersionSelector();
	
	public MetaGui(LauncherController controller, LauncherGui gui) {
		super(controller, gui);
	}

	@Override
	public String getName() {
		return "General";
	}

	@Override
	public JPanel getComponent() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
		
		Species species = Species.getDefaultSpecies();
		
		content.add(new JLabel("Genome"));
		content.add(genome);
		genome.setSpecies(species);
		content.add(new JLabel("Chromosome"));
		chromosome.setSpecies(species);
		content.add(chromosome);
		
		// Listeners are attached after setSpecies, so filling the selectors while building does
		// not reach itemStateChanged.
		chromosome.addItemListener(this);
		genome.addItemListener(this);
		return content;
	}

	@Override
	protected int getLines() {
		return 1;
	}

	@Override
	protected void saveComponent() {
		
		LauncherController controller = this.getController();
		controller.setMetaInformation(chromosome.getSelectedChromosome(), genome.getSelectedVersion());
		
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public boolean isValid() {
		// Index 0 counts as no choice.
		return chromosome.getSelectedIndex()>0;
	}

	@Override
	public boolean isRequired() {
		return true;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		this.gui.dataUpdated();
		this.getController().setGenome((String) genome.getSelectedItem());
	}

}
