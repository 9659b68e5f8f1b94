/*
 * Shows editable fields for a cloud account user, secret and group, and copies their values to and
 * from the FrameWorkConfig passed to the constructor. getInterface lays the fields out in a
 * vertical panel and then calls reloadConfig, so they open showing the stored values. saveConfig
 * writes the current text back to the config.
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
 * Configuration panel for AWS-related settings.
 * 
 */
public class CloudConfig implements AbstractConfig {
	/**
	 * Created once per instance and reused by every getInterface call, so typed text stays in them
	 * until saveConfig or reloadConfig runs.
	 */
	private final JTextField awsUser = new JTextField();
	private final JTextField awsSecret = new JTextField();
	private final JTextField awsGroup = new JTextField();

	private final FrameWorkConfig config;

	public CloudConfig(FrameWorkConfig config) {
		this.config = config;
	}

	@Override
	public String getName() {
		return "Cloud";
	}

	@Override
	public JPanel getInterface() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		// Width is unbounded and height is capped at 50, so BoxLayout stretches the field sideways
		// without making it tall.
		awsUser.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Amazon user"), awsUser));
		awsSecret.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Amazon secret"), awsSecret));
		awsGroup.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Amazon group"), awsGroup));
		// The glue takes the leftover height, which keeps the three rows packed at the top.
		content.add(Box.createVerticalGlue());
		reloadConfig();
		return content;
	}

	@Override
	public void saveConfig() {
		// The text is stored exactly as typed, empty strings included, with no checks.
		config.setAwsSecret(awsSecret.getText());
		config.setAwsUser(awsUser.getText());
		config.setAwsGroup(awsGroup.getText());
	}

	@Override
	public void reloadConfig() {
		// Unsaved edits are overwritten with the values currently held in the config.
		awsSecret.setText(config.getAwsSecret());
		awsUser.setText(config.getAwsUser());
		awsGroup.setText(config.getAwsGroup());
	}

	@Override
	public String getDescription() {
		return "Cloud configuration";
	}
}
