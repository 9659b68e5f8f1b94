/*
 * Edits the general settings held in the controller's config: the thread count, the grid flags,
 * the update code and the advanced-options switch. getInterface builds the panel, registers this
 * object as the item listener of the grid and advanced check boxes, and then calls reloadConfig.
 * reloadConfig loads every widget from the config and calls updateContent, which enables the
 * dependent grid controls only when the grid box is ticked. saveConfig writes every widget back
 * and asks the controller to refresh grid status only if the grid flag changed. It ends by telling
 * the GUI to reload.
 */
package genetics.apps.framework.gui.config;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.configuration.AbstractConfig;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Configuration panel for general application settings (grid, threads, updates).
 * 
 */
public class GeneralConfig implements AbstractConfig, ItemListener {
	private FrameWorkController controller;

	private final JTextField updateCode = new JTextField();
	private final JCheckBox useDynamicGrid = new JCheckBox();
	private JCheckBox provideRMI = new JCheckBox();
	private JCheckBox provideDIRMI = new JCheckBox();
	private JCheckBox providePOPjavaDeamon = new JCheckBox();
	private JTextField POPJavaDeamonPassword = new JTextField();
	private final JCheckBox useAdvancedOptions = new JCheckBox();
	/**
	 * The spinner is created in the constructor from the stored thread count and limited to 1 to
	 * 100 in steps of 1.
	 */
	final private JSpinner threads;

	public GeneralConfig(FrameWorkController controller) {
		this.controller = controller;
		// The controller's config must already be set up here. SpinnerNumberModel throws
		// IllegalArgumentException if the stored count lies outside 1 to 100.
		this.threads = new JSpinner(new SpinnerNumberModel(controller.getConfig().getThreads(), 1, 100, 1));
	}

	@Override
	public String getName() {
		return "General";
	}

	@Override
	public JPanel getInterface() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		threads.setMaximumSize(new Dimension(150, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("CPU cores available: "), threads));
		// Ticking or clearing the grid box re-runs updateContent, so the dependent provider
		// controls follow it at once.
		useDynamicGrid.addItemListener(this);

		// The two grid rows are added only when the stored advanced flag is on. The grid box stays
		// disabled there. The provider box's disabled state is replaced later, when reloadConfig
		// calls updateContent.
		if (controller.getConfig().useAdvancedOptions()) {
			useDynamicGrid.setEnabled(false);
			useDynamicGrid.setToolTipText("This functionality is not enabled in the demo");
			JLabel dynamicGridLabel = new JLabel("Use local grid");
			dynamicGridLabel
					.setToolTipText("Use other GensearchNGS installations to speed up alignment");
			content.add(SwingTools.createLeftAlignedLine(dynamicGridLabel,
					useDynamicGrid));

			provideDIRMI.setEnabled(false);
			provideDIRMI.setToolTipText("This functionality is not enabled in the demo");
			JLabel dirmiLabel = new JLabel("Provide grid resources");
			dirmiLabel
					.setToolTipText("Other GensearchNGS installs can use this computer to speed up alignment");
			content.add(SwingTools.createLeftAlignedLine(dirmiLabel, provideDIRMI));
		}

		content.add(SwingTools.createHorizontalSeparator());
		JLabel label = new JLabel("Update code: ");
		updateCode.setMaximumSize(new Dimension(150, 50));
		updateCode.setPreferredSize(new Dimension(150, 30));
		content.add(SwingTools.createLeftAlignedLine(label, updateCode));
		label.setToolTipText("This code is required to get updates for GensearchNGS");
		content.add(SwingTools.createHorizontalSeparator());
		// The advanced box only triggers updateContent. Whether the grid rows appear depends on
		// the stored flag at the time getInterface builds a panel.
		useAdvancedOptions.addItemListener(this);
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Enable advanced options: "),
				useAdvancedOptions));
		content.add(Box.createVerticalGlue());
		reloadConfig();
		return content;
	}

	@Override
	public void saveConfig() {
		// The spinner model was built from int values, so getValue yields an Integer.
		controller.getConfig().setThreads((Integer) threads.getValue());
		// The old flag is read before it is overwritten, so the test below can tell whether the
		// user toggled it.
		boolean oldGrid = controller.getConfig().useDynamicGrid();
		controller.getConfig().setDynamicGrid(useDynamicGrid.isSelected());
		controller.getConfig().setDynamicGrid(useDynamicGrid.isSelected());
		controller.getConfig().setProvideDIRMI(provideDIRMI.isSelected());
		controller.getConfig().setProvideRMI(provideRMI.isSelected());
		controller.getConfig().setProvidePOPDeamon(providePOPjavaDeamon.isSelected());
		controller.getConfig().setPopJavaPassword(POPJavaDeamonPassword.getText());

		// Grid status is refreshed only on a real change, for example when the stored value is
		// false and the box is now ticked.
		if (oldGrid != useDynamicGrid.isSelected()) {
			controller.updateGridStatus();
		}

		controller.getConfig().setUpdateCode(updateCode.getText());
		controller.getConfig().setAdvancedOptions(useAdvancedOptions.isSelected());

		// This runs last, so the GUI reloads only after every setting, including the update code
		// and the advanced flag, has been stored.
		controller.getGui().reloaded();
	}

	@Override
	public void reloadConfig() {
		threads.setValue(controller.getConfig().getThreads());
		useDynamicGrid.setSelected(controller.getConfig().useDynamicGrid());
		useAdvancedOptions.setSelected(controller.getConfig().useAdvancedOptions());
		updateCode.setText(controller.getConfig().getUpdateCode());
		useDynamicGrid.setSelected(controller.getConfig().useDynamicGrid());
		provideDIRMI.setSelected(controller.getConfig().provideDIRMI());
		provideRMI.setSelected(controller.getConfig().provideRMI());
		POPJavaDeamonPassword.setText(controller.getConfig().getPopJavaPassword());
		providePOPjavaDeamon.setSelected(controller.getConfig().providePOPDeamon());
		// updateContent reads the grid box, so it must run after the box has been set from the
		// config.
		updateContent();
	}

	@Override
	public String getDescription() {
		return "General GensearchNGS settings";
	}

	/**
	 * The RMI and DIRMI boxes need only the grid box ticked. The POP daemon box and its password
	 * field also need Utils.isPOPAvailable() to be true. For example, if the grid is ticked and
	 * POP is unavailable, the RMI and DIRMI boxes are enabled while the daemon box and password
	 * field stay disabled.
	 */
	private void updateContent() {
		provideDIRMI.setEnabled(useDynamicGrid.isSelected());
		provideRMI.setEnabled(useDynamicGrid.isSelected());
		providePOPjavaDeamon.setEnabled(useDynamicGrid.isSelected() && Utils.isPOPAvailable());
		POPJavaDeamonPassword.setEnabled(useDynamicGrid.isSelected() && Utils.isPOPAvailable());
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		updateContent();
	}
}
