/*
 * Modal dialog that shows the bundled Licence.txt below a logo, with Accept and Deny buttons that
 * record the choice in a static status and hide the dialog. showDialog creates the dialog, blocks
 * while it is visible, and returns the recorded status. Closing the window without pressing a
 * button leaves DENIED.
 */
package genetics.apps.visualization.viewer.gui.tools;

import genetics.lib.gui.widgets.LogoPanel;
import genetics.lib.tools.Utils;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class LicenceAgreement extends JDialog {
	
	public static final int ACCEPTED = 1;
	public static final int DENIED = 2;
	
	/**
	 * Shared by all instances; each constructor resets it to DENIED, so showDialog reports only
	 * the latest dialog's choice.
	 */
	private static int status = DENIED;

	private AbstractAction accept = new AbstractAction("Accept") {
		
		public void actionPerformed(ActionEvent event) {
			status = ACCEPTED;
			setVisible(false);
		};
	};
	
	private AbstractAction deny = new AbstractAction("Deny") {
		
		public void actionPerformed(ActionEvent event) {
			status = DENIED;
			setVisible(false);
		};
	};
	
	public LicenceAgreement(Frame owner) {
		super(owner, "Licence agreement");
		
		setupContent();
		
		status = DENIED;
	}
	
	public LicenceAgreement() {
		this(null);
	}
	
	public static int showDialog() {
		LicenceAgreement agrement = new LicenceAgreement();
		agrement.setModal(true);
		// blocks until the modal dialog is hidden
		agrement.setVisible(true);
		return status;
	}
	
	private String readLicence() {
		try {
			// Read from the classpath root. If the resource is missing or unreadable, the
			// exception is logged and the dialog shows empty text.
			URL imgURL = getClass().getResource("/Licence.txt");
			BufferedReader in = new BufferedReader(new InputStreamReader(imgURL.openStream()));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = in.readLine()) != null) {
				// Every line is re-terminated with "\n" regardless of the file's original line
				// endings.
				buffer.append(line + "\n");
			}
			in.close();
			return buffer.toString();
		} catch (Exception e) {
			Utils.logException(e);
			return "";
		}
	}
	
	private void setupContent() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		content.add(new LogoPanel());
		TextArea textArea = new TextArea(readLicence());
		content.add(textArea);
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.add(Box.createHorizontalGlue());
		buttons.add(new JButton(accept));
		buttons.add(new JButton(deny));
		content.add(buttons);
		
		setContentPane(content);
		// Fixed size; the text area takes whatever space the logo and button row leave.
		setSize(500, 400);
	}
}
