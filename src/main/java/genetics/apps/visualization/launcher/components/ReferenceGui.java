/*
 * Collects the path of a reference FASTA file, plain or compressed, through a text field with a
 * file chooser and passes it to the controller on save. The dialog is required and counts as valid
 * whenever the field holds any text.
 */
package genetics.apps.visualization.launcher.components;

import genetics.apps.visualization.launcher.LauncherController;
import genetics.apps.visualization.launcher.LauncherGui;
import genetics.apps.visualization.launcher.OptionDialog;
import genetics.lib.gui.FileChooser;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReferenceGui extends OptionDialog {

	private JTextField source = new JTextField(1);
	
	public ReferenceGui(LauncherController controller, LauncherGui gui) {
		super(controller, gui);
	}

	@Override
	public String getName() {
		return "Reference";
	}

	@Override
	public JPanel getComponent() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));

		content.add(new JLabel("Fasta file    "));
		content.add(Box.createHorizontalGlue());
		content.add(this.source);
		// The suffixes only filter the chooser; isValid accepts any non-empty typed path.
		content.add(new FileChooser(source, new String[]{".fa", ".fasta", "fa.gz", ".fasta.gz", ".fasta.zip", ".fa.zip"}));
		// Edits reach the document listener methods inherited from OptionDialog, which this class
		// does not override.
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
		// The text is sent exactly as typed, with no trimming.
		controller.setReferenceSource(this.source.getText());
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public boolean isValid() {
		// A field holding only spaces still counts as valid.
		return !source.getText().isEmpty();
	}

	@Override
	public boolean isRequired() {
		return true;
	}

}
