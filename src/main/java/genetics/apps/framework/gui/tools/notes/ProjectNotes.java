/*
 * Shows a project's free-text note in an editable text area and writes it back to the project when
 * Save is pressed. content() builds the panel and fills the area from the project. The Save
 * action, defined as a field, later reads that area, so it works only after content() has run. For
 * read-only projects both the area and Save are disabled, leaving only Close.
 */
package genetics.apps.framework.gui.tools.notes;

import genetics.apps.framework.data.internal.project.Project;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ProjectNotes extends AbstractDialog {
	
	/**
	 * Lets the anonymous Save action reach the dialog, since `this` inside that action means the
	 * action itself.
	 */
	private final ProjectNotes me = this;
	
	private JTextArea note;
	
	private final Project project;

	private final AbstractAction save = new AbstractAction("Save", Icons.getSaveIcon()) {		
		@Override
		public void actionPerformed(ActionEvent e) {
			project.setProjectNote(note.getText());
			me.hideDialog();
		}
	};
	
	public ProjectNotes(JFrame root, Project project) {
		super(root, "Project notes", DialogType.Framework);
		
		this.project = project;
	}

	@Override
	protected void die() {		
	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Project notes")));
		
		note = new JTextArea(project.getProjectNote());
		note.setEnabled(!project.isReadOnly());
		
		save.setEnabled(!project.isReadOnly());
		
		JScrollPane scroller = new JScrollPane(note);
		content.add(scroller);
		
		// Reuses the escape action from AbstractDialog and only relabels the button and changes
		// its icon.
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		
		content.add(SwingTools.createRightAlignedLine(new JButton(save), closeButton));
		
		return content;
	}
	
	@Override
	protected Dimension getDialogSize() {
		return new Dimension(600, 450);
	}
}
