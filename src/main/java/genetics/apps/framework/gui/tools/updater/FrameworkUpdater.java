/*
 * Dialog that tells the user whether a framework update is available and lets them start it. The
 * constructor hands the configured update code to an UpdaterCore. content() then queries that core
 * to choose the status message, fill the changelog and decide whether the Update button is
 * enabled. Pressing Update runs the core as a plugin through the controller, asks for a restart
 * and hides the dialog.
 */
package genetics.apps.framework.gui.tools.updater;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.updater.UpdaterCore;
import genetics.lib.gui.ImageLogoPanel;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.tools.Config;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FrameworkUpdater extends AbstractDialog {

	private final FrameWorkController controller;
	private final UpdaterCore updater = new UpdaterCore();
	private JPanel content;
	private JTextArea changelog;

	public FrameworkUpdater(FrameWorkController controller, JFrame root) {
		super(root, "Updater", AbstractDialog.DialogType.Framework);
		this.controller = controller;
		updater.setUpdateCode(controller.getConfig().getUpdateCode());
	}

	public boolean isUpdatePossible() {
		// An available update and the rights to install it are both required.
		return updater.isUpdatePossible() && updater.hasUpdateRights();
	}
	
	@Override
	protected void die() {
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected JPanel content() {
		content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		content.add(new ImageLogoPanel());
		
		changelog = new JTextArea();
		changelog.setEditable(false);
		changelog.setBorder(BorderFactory.createLineBorder(Color.black));

		// When no newer version is reported, the message depends on the code: a valid code yields
		// the current-version line and an invalid one asks for a correct code. In both cases the
		// changelog is greyed out.
		if (updater.isUpdated()) {
			if (!updater.isInvalidCode()) {
				content.add(SwingTools.createLeftAlignedLine(new JLabel("The framework uses the latest version: " + Config.getVersionString())));
			} else {
				content.add(SwingTools.createLeftAlignedLine(new JLabel("Invalid update code, please enter correct update code to get updates")));
			}
			changelog.setEnabled(false);
		} else {
			// The remote version is appended after "1.", so a remote value of 5 reads "Update to
			// 1.5 available".
			content.add(SwingTools.createLeftAlignedLine(new JLabel("Update to 1." + updater.getRemoteVersion() + " available")));
		}
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Changelog")));
		content.add(new JScrollPane(changelog));

		content.add(Box.createVerticalGlue());

		JButton updateButton = new JButton(update);
		content.add(SwingTools.createRightAlignedLine(updateButton, new JButton(cancel)));

		// Disabling the action also disables the button built from it. The action stays enabled
		// only when an update exists and isUpdatePossible holds.
		update.setEnabled(!updater.isUpdated() && isUpdatePossible());

		// An invalid code takes precedence over missing rights when choosing the warning tooltip.
		if (updater.isInvalidCode()) {
			updateButton.setForeground(Color.RED);
			updateButton.setToolTipText("Invalid update code, updates disabled");
		} else if (!updater.hasUpdateRights()) {
			updateButton.setForeground(Color.RED);
			updateButton.setToolTipText("You must be administrator to update GensearchNGS");
		}
		changelog.setText(updater.getChangelog());
		// Moves the caret to the start so the scroll pane shows the top of the changelog rather
		// than its end.
		changelog.setCaretPosition(0);

		return content;
	}

	@SuppressWarnings("synthetic-access")
	private final AbstractAction update = new AbstractAction("Update") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// The restart notice appears only once runPlugin has returned.
			controller.runPlugin(updater, false);
			JOptionPane.showMessageDialog(content, "Please restart the application after the update is completed");
			hideDialog();
		}
	};
	@SuppressWarnings("synthetic-access")
	private final AbstractAction cancel = new AbstractAction("Cancel") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			hideDialog();
		}
	};

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(500, 400);
	}

}
