package genetics.apps.framework.gui.widgets.filechooser;

import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.lib.gui.SwingTools;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * ProjectFileChooserSidePanel is a panel which shows information about the
 * current selected project within a file chooser. These include:
 * <ul>
 * <li>The project name</li>
 * <li>The project note</li>
 * <li>The chromosome and gene reference if only one reference is present,
 * otherwise the amount of references with a tooltip listing them.</li>
 * </ul>
 */
public class ProjectFileChooserSidePanel extends JPanel implements PropertyChangeListener {

	private final JLabel projectName = new JLabel();

	private final JLabel references = new JLabel();

	private final JTextArea projectNotes = new JTextArea();
	private JScrollPane pane;
	private static final int PREFERRED_WIDTH = 200;

	private static final int PREFERRED_HEIGHT = 100;

	/**
	 * Creates a new ProjectFileChooserSidePanel and attaches it to the given
	 * {@link JFileChooser}
	 * 
	 * @param fileChooser
	 *            A {@link JFileChooser} the panel is attached to.
	 */
	public ProjectFileChooserSidePanel(JFileChooser fileChooser) {
		// The listener is registered before the child widgets exist, so any event fired during
		// construction would find them unset.
		fileChooser.addPropertyChangeListener(this);
		setupGui();
	}

	/**
	 * Initializes the panel.
	 */
	private void setupGui() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(SwingTools.createLeftAlignedLine(projectName));

		add(SwingTools.createLeftAlignedLine(new JLabel("References: "), references));

		pane = new JScrollPane(projectNotes);
		add(pane);
		// The notes area stays hidden until a regular file is selected.
		pane.setVisible(false);

		setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
	}

	/**
	 * Helper function for the filechooser panel.
	 * Purpose is to remove the white space around every line.
	 * @param original The original string in the xml document.
	 * @return The same string without clutter.
	 */
	private String trimNotes(String original) {
		// Each line is trimmed and ends with "\n", so even single-line notes end with a newline.
		// Empty notes give "".
		String trimmed = "";
		Scanner scanner = new Scanner(original);
		while (scanner.hasNextLine()) {
			trimmed += scanner.nextLine().trim() + "\n";
		}
		scanner.close();
		return trimmed;
	}
	public void propertyChange(PropertyChangeEvent changeEvent) {
		String changeName = changeEvent.getPropertyName();
		// Other chooser property events are ignored.
		if (changeName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
			File file = (File) changeEvent.getNewValue();
			// A null selection or anything that is not a regular file, such as a directory, clears
			// the name and hides the notes and reference label.
			if (file == null || !file.isFile()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						projectName.setText("");
						pane.setVisible(false);
						references.setVisible(false);
					}
				});
			} else {
				// The project and its references are loaded on the calling thread. Only the widget
				// updates are posted through invokeLater.
				final XMLProject project = new XMLProject(file.getAbsolutePath(), true);
				final ReferenceManagerXML referenceManager = new ReferenceManagerXML(
						project.getReferenceLocation());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						pane.setVisible(true);
						projectName.setText(project.getName());
						// One reference is shown inline as "chr" plus chromosome and gene, with no
						// tooltip. Otherwise the label shows the count and the tooltip lists each
						// entry, for example "<html>a g<br>b h</html>" for two references.
						if (referenceManager.getReferences() == 1) {
							FrameWorkReference ref = referenceManager.getReference(0);
							references.setText("chr" + ref.getChromosomeName() + " "
									+ ref.getGene());
							references.setToolTipText(null);
						} else {
							references.setText("" + referenceManager.getReferences());
							String tooltip = "<html>";
							for (int i = 0; i < referenceManager.getReferences(); i++) {
								FrameWorkReference ref = referenceManager.getReference(i);
								tooltip += ref.getChromosomeName() + " " + ref.getGene();
								if (i != referenceManager.getReferences() - 1) {
									tooltip += "<br>";
								}
							}
							tooltip += "</html>";
							// With zero references the label shows "0" and no tooltip, rather than
							// an empty html tooltip.
							if (referenceManager.getReferences() == 0) {
								tooltip = null;
							}
							references.setToolTipText(tooltip);
						}
						references.setVisible(true);
						projectNotes.setText(trimNotes(project.getProjectNote()));
					}
				});

			}
		}
	}

}
