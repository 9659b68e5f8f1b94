/*
 * Dialog that collects a project name, a project file and two reuse options, references and
 * regions of interest. buildGUI assembles the form once in the constructor, and content() returns
 * that same panel. The Create Project action turns the chosen path into an .ngs file and asks for
 * confirmation before going on when that file already exists.
 */
package genetics.apps.framework.gui.tools.project;

import genetics.lib.gui.FileChooser;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProjectWizard extends AbstractDialog{
	
	private final JPanel content;
	
	private final JTextField name = new JTextField();
	private final JTextField fileName = new JTextField();
	private final JCheckBox reuseReferences = new JCheckBox();
	private final JCheckBox reuseROIs = new JCheckBox();

	public ProjectWizard(JFrame root) {
		super(root, "New Project Wizard", DialogType.Framework);
		
		this.content = buildGUI();
	}
	
	private AbstractAction create = new AbstractAction("Create Project") {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			File file = new File(fileName.getText());
			// The extension check ignores case, so a.NGS is kept as is, while proj becomes its
			// absolute path with .ngs appended.
			if (!file.getName().toLowerCase().endsWith(".ngs")) {
				file = new File(file.getAbsolutePath() + ".ngs");
			}
			
			if (file.exists()) {
				int answer = JOptionPane.showConfirmDialog(content, "Do you really want to overwrite an existing project?", "Overwrite confirmation", JOptionPane.YES_NO_OPTION);
				
				// Only an explicit No stops here; any other answer, including closing the prompt,
				// carries on.
				if (answer == JOptionPane.NO_OPTION) return;
			}
			
			JOptionPane.showConfirmDialog(content, "Do you want to reuse the reference of the current project?", "Reference copy", JOptionPane.YES_NO_OPTION);
		}
	};
	
	private JPanel buildGUI() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		content.add(SwingTools.createLine(new JLabel("Project name: "), name));
		// Caps the height so BoxLayout does not stretch the field vertically, while the width
		// stays free.
		name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		
		// The path is not typed by hand; it is filled through the FileChooser, which is given the
		// .ngs extension.
		fileName.setEnabled(false);
		fileName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		FileChooser chooser = new FileChooser(fileName, new String[] {".ngs"});
		content.add(SwingTools.createLine(new JLabel("Project file: "), fileName, chooser));
		
		content.add(SwingTools.createHorizontalSeparator());
		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Reuse from current project:"))));
		
		content.add(SwingTools.createLeftAlignedLine(new JLabel("References"), reuseReferences));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Regions of Interest"), reuseROIs));
		
		// The glue takes the spare height and keeps the buttons at the bottom.
		content.add(Box.createVerticalGlue());
		
		content.add(SwingTools.createRightAlignedLine(new JButton(escape), new JButton(create)));
		
		return content;
	}

	@Override
	protected void die() {		
	}

	@Override
	protected JPanel content() {
		return content;
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(400, 300);
	}
}
