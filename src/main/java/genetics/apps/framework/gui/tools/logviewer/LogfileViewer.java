package genetics.apps.framework.gui.tools.logviewer;

import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Dialog which presents the content of a LogFile.<br/>
 * The file will be presented in a TextArea, so it is possible to select parts of it (via mouse-selection)<br/>
 * There are buttons to refresh the content and to save the content to a File.
 *
 */
@SuppressWarnings("serial")
public class LogfileViewer extends AbstractDialog {
	
	private TextArea logtext;
	
	// The Refresh action (refreshes the TextArea from the Logfile after the Refresh-Button is clicked).
	private AbstractAction refresh = new AbstractAction("Refresh", Icons.getUpdateIcon()) {
		public void actionPerformed(ActionEvent ae) {
			// Rereads the whole log file on each click, which replaces anything typed into or
			// selected in the text area.
			logtext.setText(FileTools.readFileAsString(Utils.getLogFile()));
		}
	};

	// The save action (Saves the content of the TextArea into a File after the Save-Button is clicked).
	private AbstractAction save = new AbstractAction("Save as", Icons.getSaveIcon()) {
		public void actionPerformed(ActionEvent ae) {
			JFileChooser fc = new JFileChooser(new File(Utils.getUserHome()));
			fc.setFileFilter(new EndingFileFilter(".txt"));
			int returnVal = fc.showSaveDialog(dialog);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				try {
					// Saves the text area as it is now, which may differ from the log file if it
					// was edited or not refreshed. The file keeps exactly the name the user chose.
					// A write failure is only logged and the user sees no message.
					BufferedWriter writer = new BufferedWriter(new FileWriter(file));
					writer.write(logtext.getText());
					writer.close();
				} catch (IOException e) {
					Utils.logException(e);
				}
			}
		}
	};

	/**
	 * Creates a new Instance of the LogfileViewer
	 * @param root the parent frame
	 */
	public LogfileViewer(JFrame root) {
		super(root, "Log viewer", DialogType.Framework);
	}

	@Override
	protected void die() {
		// does nothing
	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		content.add(SwingTools.createRightAlignedLine(new JButton(refresh)));
		// logtext only exists after content() has run, so the refresh and save actions depend on
		// it having been called first.
		logtext = new TextArea(FileTools.readFileAsString(Utils.getLogFile()));
		content.add(logtext);
		// The close button reuses the dialog's escape action and changes only its label and icon.
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(new JButton(save), closeButton));
		
		content.setPreferredSize(new Dimension(500, 400));
		return content;
	}
}
