/*
 * Collects a BAM file path for the required read data and hands it to the controller on save,
 * together with an empty second argument. Validity only checks that the field is not empty.
 */
package genetics.apps.visualization.launcher.components;

import genetics.apps.visualization.launcher.LauncherController;
import genetics.apps.visualization.launcher.LauncherGui;
import genetics.apps.visualization.launcher.OptionDialog;
import genetics.lib.gui.FileChooser;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SequenceGui extends OptionDialog {

	private JTextField source = new JTextField(1);
	
	public SequenceGui(LauncherController controller, LauncherGui gui) {
		super(controller, gui);
	}

	@Override
	public String getName() {
		return "Sequence file";
	}

	@Override
	public JPanel getComponent() {
		
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
		content.add(new JLabel("Bam source"));
		content.add(this.source);
		// The chooser offers .bam files, but a typed path with any extension is accepted.
		content.add(new FileChooser(source, new String[]{".bam"}));
		// Edits reach the inherited document listener methods.
		source.getDocument().addDocumentListener(this);

		return content;
	}

	@Override
	protected int getLines() {
		return 1;
	}

	@Override
	protected void saveComponent() {
		LauncherController controller = this.getController();
		// The path is sent as typed, with no trimming.
		controller.setSequenceSource(this.source.getText(),"");
		
	}

	@Override
	public boolean isValid() {
		return !source.getText().isEmpty();
	}

	@Override
	public boolean isRequired() {
		return true;
	}

	@Override
	public String getType() {
		return null;
	}

}
