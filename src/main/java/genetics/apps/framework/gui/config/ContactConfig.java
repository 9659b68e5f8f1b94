/*
 * Edits the user's institute, name and email, which are held in the FrameWorkConfig given to the
 * constructor. The fields are built and size-capped once in the constructor. getInterface places
 * them in a vertical panel and calls reloadConfig to fill them. saveConfig copies their text back.
 */
package genetics.apps.framework.gui.config;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.configuration.AbstractConfig;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Configuration panel for contact-related settings.
 * 
 */
public class ContactConfig implements AbstractConfig {
	private JTextField name;
	private JTextField email;
	private JTextField institute;

	private FrameWorkConfig config;

	/**
	 * The fields are sized here rather than in getInterface, so every panel built later shares the
	 * same components.
	 */
	public ContactConfig(FrameWorkConfig config) {
		this.config = config;
		name = new JTextField();
		name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		email = new JTextField();
		email.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		institute = new JTextField();
		institute.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
	}

	@Override
	public String getName() {
		return "Contact";
	}

	@Override
	public JPanel getInterface() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		// Rows appear in the order institute, name, email, each as a label followed by its field.
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Institute"), institute));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Name"), name));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Email"), email));
		content.add(Box.createVerticalGlue());

		// Filling the fields after they are added means a new panel always opens with the stored
		// values.
		reloadConfig();
		return content;
	}

	@Override
	public void saveConfig() {
		// Each value is written as typed, and an empty field stores an empty string.
		config.setInstitute(institute.getText());
		config.setName(name.getText());
		config.setEmail(email.getText());
	}

	@Override
	public void reloadConfig() {
		// Any edits not yet saved are discarded.
		institute.setText(config.getInstitute());
		name.setText(config.getName());
		email.setText(config.getEmail());
	}

	@Override
	public String getDescription() {
		return "Contact information about the framework user.";
	}
}
