/*
 * Offers a choice of gene source whose options follow the controller's genome: genomeUpdated swaps
 * the combo box between an empty model and one holding a blank entry, BioMart and UCSC. The panel
 * is built hidden. Saving sends biomart as both the genes source and the variant info whatever is
 * selected.
 */
package genetics.apps.visualization.launcher.components;

import genetics.apps.visualization.launcher.GenomeListener;
import genetics.apps.visualization.launcher.LauncherController;
import genetics.apps.visualization.launcher.LauncherGui;
import genetics.apps.visualization.launcher.OptionDialog;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GeneGui extends OptionDialog implements GenomeListener {

	private JComboBox<String> source = new JComboBox<String>();
	private DefaultComboBoxModel<String> emtpyModel = new DefaultComboBoxModel<>();
	private DefaultComboBoxModel<String> hg19Model = new DefaultComboBoxModel<>(new String[]{"", "BioMart", "UCSC"});
	
	public GeneGui(LauncherController controller, LauncherGui gui) {
		super(controller, gui);
		source.setModel(emtpyModel);
		// Registering in the constructor lets genomeUpdated run before getComponent; it only
		// touches the combo box, which exists from construction.
		this.getController().addGenomeListener(this);		
	}

	@Override
	public String getName() {
		return "Genes";
	}

	@Override
	public JPanel getComponent() {
		
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
		content.add(new JLabel("Source"));
		content.add(source);
		source.setMaximumSize(new Dimension(220, Integer.MAX_VALUE));
		content.add(Box.createHorizontalGlue());
		// Nothing in this class makes the panel visible.
		content.setVisible(false);
		return content;
	}

	@Override
	protected int getLines() {
		return 1;
	}

	@Override
	protected void saveComponent() {
		LauncherController controller = this.getController();

		controller.setGenesSource("biomart", "");
		controller.setVariantInfo("biomart", "");
		
	}

	@Override
	public String getType() {
		// With the empty model nothing is selected and getSelectedItem gives null, so "" is
		// returned instead.
		String item = (String) source.getSelectedItem();
		if(item==null)
			item = "";
		return item;
	}

	@Override
	public boolean isValid() {
		// Index 0 is the blank entry, so only BioMart or UCSC count as valid.
		return source.getSelectedIndex()>0;
	}

	@Override
	public boolean isRequired() {
		return false;
	}
	
	public void genomeUpdated() {
		String genome = getController().getGenome();
		// Any non-empty genome selects the three-entry model, whose selection starts on its first,
		// blank item.
		if(genome.isEmpty()) {
			source.setModel(emtpyModel);
		}
		else {
			source.setModel(hg19Model);
		}
	}

}
