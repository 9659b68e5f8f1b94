/*
 * A modal-style configuration window that shows one tab for each registered AbstractConfig panel,
 * with Save and Cancel buttons. Save tells every panel to write its settings, hides the window and
 * asks the controller, if there is one, to redraw. Cancel tells every panel to reload its stored
 * values, which drops any edits, and then hides the window. Panels have to be added before
 * content() builds the tabs.
 */
package genetics.apps.visualization.viewer.gui.configuration;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.configuration.AbstractConfig;
import genetics.lib.gui.dialog.AbstractDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ConfigurationDialog extends AbstractDialog {

	/**
	 * Tabs appear in the order the panels were added, and Save and Cancel visit the panels in that
	 * same order.
	 */
	List<AbstractConfig> configs = new ArrayList<AbstractConfig>();
	
	private ViewerController controller;
	
	public void addComponent(AbstractConfig conf) {
		configs.add(conf);
	}
	
	public ConfigurationDialog(JFrame root, ViewerController controller) {
		super(root, "Configuration", DialogType.Viewer);
		this.controller = controller;
	}
	
	/**
	 * With this constructor the controller stays null, so saving does not trigger a redraw.
	 */
	public ConfigurationDialog(JFrame root) {
		super(root, "Configuration", DialogType.Viewer);
	}
	
	private AbstractAction ok = new AbstractAction("Save", Icons.getSaveIcon()) {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Each panel is saved before the dialog hides and before the redraw, so the redraw
			// sees the new settings.
			for (AbstractConfig conf: configs) {
				conf.saveConfig();
			}
			hideDialog();
			if (controller != null)
				controller.redrawAll();
		}
		
	};

	private AbstractAction cancel = new AbstractAction("Cancel", Icons.getCloseIcon()) {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Reloading returns each panel's widgets to the stored values, so the next time the
			// dialog opens it does not show edits that were cancelled.
			for (AbstractConfig conf: configs) {
				conf.reloadConfig();
			}
			hideDialog();
		}
		
	};
	
	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		JTabbedPane tabbedPane = new JTabbedPane();
		for (int i=0;i<configs.size();i++) {
			AbstractConfig temp = configs.get(i);
			// Calls getInterface for every panel here, and panels build their widgets in that
			// call.
			tabbedPane.addTab(temp.getName(), null, temp.getInterface(), temp.getDescription());
		}
		content.add(tabbedPane);
		tabbedPane.setPreferredSize(new Dimension(500,380));
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.add(new JButton(ok));
		buttons.add(new JButton(cancel));
		
		// The row holds new buttons that share the ok and cancel actions, so clicking either of
		// them goes through the handlers above.
		content.add(SwingTools.createRightAlignedLine(new JButton(ok), new JButton(cancel)));

		return content;
	}

	@Override
	protected void die() { }

}
