/*
 * Shows the logo, the licence text read from the /Licence.txt path through FileTools, and a Close
 * button wired to the inherited escape action.
 */
package genetics.lib.gui.dialog;

import genetics.lib.gui.Icons;
import genetics.lib.gui.ImageLogoPanel;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.FileTools;

import java.awt.Dimension;
import java.awt.TextArea;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Simple window to disply the license
 */
public class LicenceWindow extends AbstractDialog {
	
	private static final String LICENCE_FILE = "/Licence.txt";
	
	public LicenceWindow(JFrame root) {
		super(root, "Licence", AbstractDialog.DialogType.Framework);
	}

	@Override
	protected void die() {
	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(new ImageLogoPanel());
		
		TextArea licence = new TextArea(FileTools.readFileAsString(LICENCE_FILE));
		
		content.add(licence);
		
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(closeButton) );
		
		// getDialogSize is not overridden and returns null, so pack in showDialog sizes the window
		// from this 500 by 400 preferred size.
		content.setPreferredSize(new Dimension(500,400));
		// Puts the caret at the start of the text.
		licence.setCaretPosition(0);
		return content;
	}
}
