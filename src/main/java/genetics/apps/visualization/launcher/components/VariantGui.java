/*
 * Collects a variant file path and derives its format from the suffix when saving; isValid only
 * needs non-empty text, and the dialog is not required.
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

/**
 * Optional variant file.
 */
public class VariantGui extends OptionDialog {

	private JTextField source = new JTextField(1);
	
	public VariantGui(LauncherController controller, LauncherGui gui) {
		super(controller, gui);
	}

	@Override
	public String getName() {
		return "Variants";
	}

	@Override
	public JPanel getComponent() {

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
		content.add(new JLabel("VCF file"));
		content.add(this.source);
		// The chooser offers .vcf only, while getType also recognises a .var path typed by hand.
		content.add(new FileChooser(source, new String[]{".vcf"}));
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
		// The type is computed from the same text being sent, so the format matches the path; the
		// second argument is null.
		controller.setVariantsSource(this.source.getText(), null, this.getType());
	}

	@Override
	public String getType() {
		// Case-sensitive suffix test: "calls.var" gives varscan, while "calls.VAR", "calls.vcf" or
		// an empty field give vcf.
		if(source.getText().endsWith(".var"))
			return "varscan";
		return "vcf";
	}

	@Override
	public boolean isValid() {
		return !source.getText().isEmpty();
	}

	@Override
	public boolean isRequired() {
		return false;
	}

}
