/*
 * A dialog that searches for patients across the current project folder and the parent folders of
 * recently opened projects, and lists the matches in a table. The constructor builds the form and
 * calls loadProjects, which hands the set of folders to the shared PatientSearch before any search
 * can start. The Search action runs searchPatient on a background thread, with the dialog as
 * progress listener, and passes the resulting list to SearchModel. The progress bar appears on the
 * first progress callback and hides again on finish or failure. Both the row popup and a double
 * click lead to openProject, which asks for confirmation before the window opens the result's
 * project.
 */
package genetics.apps.framework.gui.tools.search;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.gui.FrameWorkWindow;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;
import genetics.lib.tools.search.PatientResult;
import genetics.lib.tools.search.PatientSearch;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PatientSearchDialog extends AbstractDialog implements ProgressListener<PatientSearch> {
	private final FrameWorkController controller;
	private final JPanel content = new JPanel();
	private final SearchModel model = new SearchModel();
	private final JTable table;
	private final PatientSearch searchTool = new PatientSearch();
	private final JTextField idField = new JTextField();
	private final JTextField nameField = new JTextField();
	private final JTextField phenotypeField = new JTextField();
	/**
	 * Alias for the dialog, used inside anonymous classes where this would mean the inner object;
	 * it is passed as the progress listener to searchPatient.
	 */
	private final PatientSearchDialog me = this;
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final FrameWorkWindow gui;
	/**
	 * Stamp given to each search; a finished search only updates the table if its stamp still
	 * equals this counter. Example: clicks one and two get stamps 1 and 2, and the lock decides
	 * which runs first; whichever result arrives, the one stamped 1 is dropped because the counter
	 * now reads 2.
	 */
	private final AtomicInteger searchGeneration = new AtomicInteger();
	@SuppressWarnings("serial")
	private final AbstractAction search = new AbstractAction("Search", Icons.getSearchIcon()) {
		@Override
		public void actionPerformed(ActionEvent event) {
			// Each click starts its own thread, so the dialog stays responsive while the search
			// runs. Searches run one at a time, and only the latest result list replaces the whole
			// table content, on the event thread.
			final String id = idField.getText();
			final String name = nameField.getText();
			final String phenotype = phenotypeField.getText();
			final int generation = searchGeneration.incrementAndGet();
			new Thread(new Runnable() {
				@Override
				public void run() {
					final List<PatientResult> results;
					// Locking on the shared search tool serialises the worker threads, because
					// they all use the same PatientSearch instance.
					synchronized (searchTool) {
						results = searchTool.searchPatient(id, name, phenotype, me);
					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (generation == searchGeneration.get()) {
								model.setResults(results);
							}
						}
					});
				}
			}).start();
		};
	};

	public PatientSearchDialog(FrameWorkWindow root, FrameWorkController controller) {
		super(root, "Patient search", DialogType.Framework);
		this.controller = controller;
		this.gui = root;

		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		table = TableModel.createTable(model);
		// A height limit of 50 with unlimited width lets the vertical BoxLayout stretch the fields
		// sideways without letting them grow tall.
		idField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		nameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		phenotypeField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));

		content.add(SwingTools.createLine(new JLabel("Name: "), nameField, new JLabel("ID: "), idField, new JLabel("Phenotype: "), phenotypeField));
		content.add(SwingTools.createRightAlignedLine(new JButton(search)));
		content.add(progressBar);
		// The bar stays hidden until progressChanged first reports a value.
		progressBar.setVisible(false);
		
		content.add(new JScrollPane(table));
		// The popup field is declared further down, but every field initializer runs before the
		// constructor body, so popup is already set here.
		TableModel.addPopup(table, model, popup);
		
		JButton close = new JButton(escape);
		close.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(close));
		
		// Folders are loaded once, while the dialog is built; projects opened later are not added.
		loadProjects();
	}

	private void loadProjects() {
		// A set of absolute paths means the current project folder and a recent project in the
		// same folder are searched only once.
		Set<String> projectRoots = new HashSet<String>();
		projectRoots.add(new File(controller.getProject().getFolder()).getAbsolutePath());
		for (int i = 0; i < controller.getConfig().getProjects(); i++) {
			String projectFile = controller.getConfig().getLastProject(i);
			// Empty recent-project entries and paths without a parent folder are skipped.
			if (!projectFile.isEmpty() && new File(projectFile).getParentFile() != null) {
				projectRoots.add(new File(projectFile).getParentFile().getAbsolutePath());
			}
		}
		String[] projectRootsArray = projectRoots.toArray(new String[0]);
		File[] roots = new File[projectRootsArray.length];
		for (int i = 0; i < roots.length; i++) {
			roots[i] = new File(projectRootsArray[i]);
		}
		// A failure to load is only logged; the dialog still opens.
		try {
			searchTool.loadFolder(roots);
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	@Override
	protected void die() {
	}

	@Override
	protected JComponent content() {
		return content;
	}

	@Override
	public void jobFinished(PatientSearch source) {
		progressBar.setVisible(false);
	}

	@Override
	public void jobFailed(PatientSearch source, String error) {
		progressBar.setVisible(false);
	}

	@Override
	public void progressChanged(PatientSearch source, int progress) {
		progressBar.setVisible(true);
		progressBar.setValue(progress);
	}
	
	private void openProject(PatientResult result){
		// The project is replaced only if the user answers Yes; No or closing the prompt leaves
		// the current project open.
		int answer = JOptionPane.showConfirmDialog(dialog, "<html>Opening a different project will close the current one.<br>Are you sure?<html>", "Close confirmation",  JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION){
			gui.openProject(result.getProject());
		}
	}
	
	private final PopupProvider<PatientResult> popup = new PopupProvider<PatientResult>() {
		@Override
		public JPopupMenu createPopup(List<PatientResult> entries) {
			// A menu is built only for a single selected row; with any other selection count, null
			// is returned.
			if (entries.size() == 1) {
				JPopupMenu menu = new JPopupMenu();
				final PatientResult result = entries.get(0);
				// When the result lies in the open project, a disabled note is shown instead of
				// the Open action.
				if (controller.getProject().getProjectLocation().equals(result.getProject())) {
					JMenuItem item = new JMenuItem("Patient is in current project");
					item.setEnabled(false);
					menu.add(item);
				} else {
					menu.add(new AbstractAction("Open project", Icons.getOpenFile()) {
						@Override
						public void actionPerformed(ActionEvent e) {
							openProject(result);
						}
					});
				}
				return menu;
			}
			return null;
		}

		@Override
		public void doubleClickAction(PatientResult entry) {
			// Unlike the popup, a double click does not check whether the patient is already in
			// the current project.
			openProject(entry);
		}
	};

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(600, 500);
	}
}
