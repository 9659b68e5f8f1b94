/*
 * Builds and runs the main application window: a menu bar, a toolbar and a three-pane work area
 * (patient explorer, main display, status panel), all wired to one FrameWorkController. The
 * constructor creates the actions first, then the panes, then window setup, menus, toolbar and the
 * configuration dialog, in that order because window setup and the menus read the actions. Each
 * action either opens a dialog parented on this window or calls the controller directly. Opening a
 * project runs the load on a worker thread behind a progress dialog. As a listener on patient
 * data, the window re-checks the project's write access after each change or reload and enables or
 * disables the editing actions to match.
 */
package genetics.apps.framework.gui;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.PatientDataChangeListener;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.settings.AnalysisSettingsWriter;
import genetics.apps.framework.data.internal.settings.xml.AnalysisSettingsXMLWriter;
import genetics.apps.framework.data.internal.updater.UpdaterCore;
import genetics.apps.framework.gui.config.CloudConfig;
import genetics.apps.framework.gui.config.ContactConfig;
import genetics.apps.framework.gui.config.GeneralConfig;
import genetics.apps.framework.gui.config.InternetConfig;
import genetics.apps.framework.gui.config.PathConfig;
import genetics.apps.framework.gui.config.ProjectConfig;
import genetics.apps.framework.gui.display.MainArea;
import genetics.apps.framework.gui.tools.compare.coverage.CompareCoverageWizard;
import genetics.apps.framework.gui.tools.compare.expression.ExpressionComparison;
import genetics.apps.framework.gui.tools.compare.trio.TrioAnalysis;
import genetics.apps.framework.gui.tools.compare.variants.CompareVariantsWizard;
import genetics.apps.framework.gui.tools.familyTree.FamillyTreeDialog;
import genetics.apps.framework.gui.tools.grid.GridManager;
import genetics.apps.framework.gui.tools.importer.alignment.AlignmentImporter;
import genetics.apps.framework.gui.tools.importer.raw.ImportDialog;
import genetics.apps.framework.gui.tools.logviewer.LogfileViewer;
import genetics.apps.framework.gui.tools.notes.ProjectNotes;
import genetics.apps.framework.gui.tools.phenotypes.PhenotypeBrowser;
import genetics.apps.framework.gui.tools.references.ReferenceManagerGui;
import genetics.apps.framework.gui.tools.roi.RegionsOfInterestManager;
import genetics.apps.framework.gui.tools.search.PatientSearchDialog;
import genetics.apps.framework.gui.tools.status.ServiceStatusDialog;
import genetics.apps.framework.gui.tools.updater.FrameworkUpdater;
import genetics.apps.framework.gui.tools.utilities.DNAInverterTool;
import genetics.apps.framework.gui.tools.utilities.ReadGenerator;
import genetics.apps.framework.gui.tools.variants.known.KnownVariantsExplorer;
import genetics.apps.framework.gui.widgets.filechooser.ProjectFileChooserSidePanel;
import genetics.apps.framework.gui.widgets.toolbar.FrameWorkToolbar;
import genetics.apps.visualization.viewer.gui.configuration.ConfigurationDialog;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.dialog.AboutWindow;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.dialog.LicenceWindow;
import genetics.lib.gui.dialog.ProgressDialog;
import genetics.lib.tools.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * GUI component providing interaction with the GensearchNGS framework.
 * The class will handle panels, visibility of panels, buttons
 *
 *
 */
public class FrameWorkWindow extends JFrame implements WindowListener, PatientDataChangeListener {


	/**
	 * Source of the project, patients, references, regions of interest and configuration that the
	 * actions below read and change.
	 */
	private final FrameWorkController controller;
	/**
	 * Reference to the window for use inside the anonymous action classes, where this would name
	 * the action instead; it is passed as the parent of each dialog.
	 */
	private final FrameWorkWindow me = this;
	private final PatientExplorer explorer;
	private final MainArea main;
	private final StatusPanel status;
	/**
	 * Set in setupToolbar; setHasUpgrades and showWarningStatus use it, so they need construction
	 * to have reached that step.
	 */
	private FrameWorkToolbar toolbar;
	/**
	 * Built in setupMisc; the Configuration action shows this one shared instance rather than
	 * building a new dialog each time.
	 */
	private ConfigurationDialog config;
	/**
	 * Submenu rebuilt by populateRecentProjects; it is created in createProjectMenu, which has to
	 * run before any rebuild.
	 */
	private JMenu recentProjects;
	/**
	 * Decides whether the Help menu may offer the updater; the constructor overwrites this
	 * default.
	 */
	private boolean allowUpgrade = true;

	/**
	 * Each action is shared by every menu item built from it, so checkProjectReadability can
	 * enable or disable a feature in one place.
	 */
	private AbstractAction exit;
	private AbstractAction importRaw;
	private AbstractAction importAlignment;
	private AbstractAction addPatient;
	private AbstractAction referenceManager;
	private AbstractAction showConfig;
	private AbstractAction help;
	private AbstractAction licence;
	private AbstractAction updater;
	private AbstractAction loadProject;
	private AbstractAction newProject;
	private AbstractAction compareCoverage;
	private AbstractAction compareVariants;
	private AbstractAction knownVariants;
	private AbstractAction notes;
	private AbstractAction logviewer;
	private AbstractAction roi;
	private AbstractAction gridConfig;
	private AbstractAction trioAnalysis;
	private AbstractAction reverseTool;
	private AbstractAction readsGenerator;
	private AbstractAction famillyTree;
	private AbstractAction expressionAnalysis;
	private AbstractAction webserviceStatus;
	private AbstractAction phenotypeBrowser;
	private AbstractAction patientSearch;
	private AbstractAction importProjectSettings;
	private AbstractAction exportProjectSettings;

	/**
	 * Creates a new FrameWorkWindow,
	 * maintaining GUI components mapped to the specified {@link FrameWorkController}
	 * @param controller
	 * @param allowUpgrade check if an update is possible
	 */
	public FrameWorkWindow(final FrameWorkController controller, boolean allowUpgrade) {
		this.controller = controller;
		this.allowUpgrade = allowUpgrade;
		// createActions has to come before setupWindow, because setupWindow calls
		// checkProjectReadability, which toggles these actions; the three panes have to exist
		// before setupWorkArea places them.
		createActions();
		explorer = new PatientExplorer(controller);
		main = new MainArea(controller);
		status = new StatusPanel(controller);

		setupWindow();
		setupWorkArea();
		setupMenu();
		setupToolbar();
		// setupMisc registers this window as a patient-change listener only after the menus and
		// toolbar exist, so callbacks find all actions ready.
		setupMisc();
		setVisible(true);
	}

	/**
	 * Creates each action as an anonymous class. Most open a dialog parented on this window; exit,
	 * new patient, the project actions and the settings import and export call the controller
	 * directly.
	 */
	private void createActions() {
		exit = new AbstractAction("Exit", Icons.getCloseIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Exits only on YES. NO, or closing the confirmation, leaves the window open. This
				// is why windowClosing routes through this action and the frame uses
				// DO_NOTHING_ON_CLOSE.
				int answer = JOptionPane.showConfirmDialog(me, "Do you really want to close the framework?", "Close confirmation", JOptionPane.YES_NO_OPTION); 
				if (answer == JOptionPane.YES_OPTION) {
					// Shutdown runs in this order: the status panel, the project, the framework,
					// and then the JVM. System.exit ends the process, so nothing after it runs.
					status.closeAll();
					controller.closeProject();
					controller.closeFramework();
					System.exit(0);
				} 
			}

		};

		importRaw = new AbstractAction("Import raw data", Icons.getDNAReadIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				ImportDialog imp = new ImportDialog(me, controller);
				imp.setVisible(true);
			}
		};
		importAlignment = new AbstractAction("Import alignment", Icons.getRawDataAlignmentIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				AlignmentImporter importer = new AlignmentImporter(controller, me);
				importer.showDialog();
			}
		};
		addPatient = new AbstractAction("New patient", Icons.getPatientIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The patient count is capped at 3. With 3 or more patients an error is shown and
				// no name is asked for.
				if (controller.getPatients().getPatients().size() >= 3) {
					JOptionPane.showMessageDialog(me, "The demo has a maximum of 3 patients", "Demo limitation", JOptionPane.ERROR_MESSAGE);
				} else {			
					String name = JOptionPane.showInputDialog("New patient name");
					// A cancelled prompt returns null and an empty name is ignored, so only a
					// non-empty name creates a patient.
					if (name != null && !name.isEmpty())
						controller.getPatients().addPatient(name);
				}
			}
		};
		notes = new AbstractAction("Project notes", Icons.getNotesIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				ProjectNotes dialog = new ProjectNotes(me, controller.getProject());
				dialog.showDialog();
			}
		};
		logviewer = new AbstractAction("Logfile", Icons.getLogIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				LogfileViewer dialog = new LogfileViewer(me);
				dialog.showDialog();
			}
		};
		referenceManager = new AbstractAction("Manage references", Icons.getFrameworkReferences()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				ReferenceManagerGui ref = new ReferenceManagerGui(me, controller);
				ref.showDialog();
			}
		};
		gridConfig = new AbstractAction("Grid manager") {

			@Override
			public void actionPerformed(ActionEvent event) {
				GridManager dialog = new GridManager(me, controller, controller.getLightHouse());
				dialog.showDialog();
			}

		};
		reverseTool = new AbstractAction("Reverse DNA tool") {

			@Override
			public void actionPerformed(ActionEvent event) {
				DNAInverterTool inverter = new DNAInverterTool(me);
				inverter.showDialog();
			}
		};
		readsGenerator = new AbstractAction("Read generator") {
			@Override
			public void actionPerformed(ActionEvent event) {
				ReadGenerator generator = new ReadGenerator(controller, me);
				generator.showDialog();
			}	
		};
		phenotypeBrowser = new AbstractAction("Phenotype browser") {
			@Override
			public void actionPerformed(ActionEvent event) {
				PhenotypeBrowser phenotypeBrowser = new PhenotypeBrowser(me, null);
				phenotypeBrowser.showDialog();
			}

		};
		patientSearch = new AbstractAction("Search patient", Icons.getSearchIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				PatientSearchDialog dialog = new PatientSearchDialog(me, controller);
				dialog.showDialog();
			}
		};
		importProjectSettings = new AbstractAction("Import analysis settings", Icons.getOpenFile()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The chooser starts in the current project's folder, and the filter lists only
				// .xml files.
				String base = controller.getProject().getFolder();
				JFileChooser fc = new JFileChooser(new File(base));
				fc.setFileFilter(new EndingFileFilter(".xml"));
				int returnVal = fc.showOpenDialog(me);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					// Any exception from the import is logged and reported in a dialog, so a bad
					// file leaves the window running and shows no success message.
					try {
						controller.importAnalysisSettings(file.getAbsolutePath());
						JOptionPane.showMessageDialog(me, "Imported analysis settings", "Settings import", JOptionPane.INFORMATION_MESSAGE);
					} catch (Exception e) {
						Utils.logException(e);
						JOptionPane.showMessageDialog(me, "Error during import, verify your log file", "Settings import error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};
		exportProjectSettings = new AbstractAction("Export analysis settings", Icons.getExportIcon()) {	
			@Override
			public void actionPerformed(ActionEvent event) {
				String base = controller.getProject().getFolder();
				JFileChooser fc = new JFileChooser(new File(base));
				fc.setFileFilter(new EndingFileFilter(".xml"));
				int returnVal = fc.showSaveDialog(me);		

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					// The writer collects the default aligner, references, regions of interest,
					// raw filters, options and three scan and annotation flags from the current
					// project.
					AnalysisSettingsWriter writer = new AnalysisSettingsXMLWriter(file);
					writer.setDefaultAligner(controller.getProject().getDefaultAlignerName());
					writer.setReferences(controller.getReferences());
					writer.setRegionsOfInterst(controller.getRegionsOfInterest());
					writer.setFilters(controller.getProject().getRawFilters());
					writer.setOptions(controller.getProject().getOptions());
					writer.setScanAfterImport(controller.getProject().useScanAfterImport());
					writer.setScanAfterAlign(controller.getProject().useScanAfterAlignment());
					writer.setUseExperimentalAnnotation(controller.getProject().useExperimentalAnnotation());
					// Only close is guarded. An IOException from it is logged and reported in
					// place of the success message.
					try {
						writer.close();
						JOptionPane.showMessageDialog(me, "Exported analysis settings", "Settings export", JOptionPane.INFORMATION_MESSAGE);
					} catch (IOException e) {
						Utils.logException(e);
						JOptionPane.showMessageDialog(me, "Could not export analysis settings, please check your log file", "Settings export error", JOptionPane.ERROR_MESSAGE);
					}

				}		
			}
		};
		famillyTree = new AbstractAction("Familly tree") {		
			@Override
			public void actionPerformed(ActionEvent event) {
				FamillyTreeDialog dialog = new FamillyTreeDialog(me, controller);
				dialog.showDialog();
			}
		};
		webserviceStatus = new AbstractAction("Service status", Icons.getWeb()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				ServiceStatusDialog dialog = new ServiceStatusDialog(me);
				dialog.showDialog();
			}	
		};
		expressionAnalysis = new AbstractAction("Expression analysis (Beta)", Icons.getCompareGraphIcon()) {	
			@Override
			public void actionPerformed(ActionEvent event) {
				ExpressionComparison dialog = new ExpressionComparison(me, controller);
				dialog.showDialog();
			}
		};
		roi = new AbstractAction("Manage RoIs", Icons.getRois()) {

			@Override
			public void actionPerformed(ActionEvent event) {			
				// Opens the regions manager with the project folder as a File and the
				// advanced-options flag taken from configuration.
				RegionsOfInterestManager manager= new RegionsOfInterestManager(me, controller.getRegionsOfInterest(), new File(controller.getProject().getFolder()), controller.getConfig().useAdvancedOptions());
				manager.showDialog();
			}
		};
		knownVariants = new AbstractAction("Known variants", Icons.getVariantsIcon())  {
			@Override
			public void actionPerformed(ActionEvent e) {
				KnownVariantsExplorer explorer = new KnownVariantsExplorer(me, controller.getKnownVariants(), controller.getReferences());
				explorer.showDialog();
			}
		};
		showConfig = new AbstractAction("Configuration", Icons.getConfigureIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {			
				// Shows the dialog built in setupMisc; config is null until then, but setupMisc
				// runs before the window becomes visible.
				config.showDialog();
			}	
		};
		help = new AbstractAction("About", Icons.getHelpIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				AboutWindow dialog = new AboutWindow(me);
				dialog.showDialog();
			}
		};
		compareVariants = new AbstractAction("Compare variants", Icons.getCompareIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				CompareVariantsWizard wizard = new CompareVariantsWizard(me, controller);
				wizard.showDialog();
			}
		};
		trioAnalysis = new AbstractAction("Trio analysis", Icons.getTrioIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				TrioAnalysis dialog = new TrioAnalysis(me, controller);
				dialog.showDialog();		
			}
		};
		licence = new AbstractAction("Licence", Icons.getViewerIcon16()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				LicenceWindow dialog = new LicenceWindow(me);
				dialog.showDialog();
			}
		};	
		compareCoverage = new AbstractAction("CNV analysis", Icons.getCoverageIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				CompareCoverageWizard wizard = new CompareCoverageWizard(me, controller);
				wizard.showDialog();
			}
		};
		updater = new AbstractAction("Update", Icons.getUpdateIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				FrameworkUpdater updateDialog = new FrameworkUpdater(controller, me);
				updateDialog.showDialog();
			}
		};
		loadProject = new AbstractAction("Open project", Icons.getOpenFile()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				String base = controller.getProject().getFolder();
				JFileChooser fc = new JFileChooser(new File(base));						
				// The filter only narrows what the chooser lists, so the extension is enforced
				// again below.
				fc.setFileFilter(new EndingFileFilter(".ngs"));
				fc.setAccessory(new ProjectFileChooserSidePanel(fc));
				fc.setPreferredSize(new Dimension(700, 450));
				int returnVal = fc.showOpenDialog(me);
				File file = null;
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					file = fc.getSelectedFile();
					if (file != null) {
						// The check ignores case: "Study.NGS" is kept as it is, while "study"
						// becomes "study.ngs".
						if (!file.getName().toLowerCase().endsWith(".ngs")) {
							file = new File(file.getAbsolutePath() + ".ngs");
						}
						openProject(file.getAbsolutePath());
					}
				} else {
					// Cancelling the chooser leaves the current project open.
					return;
				}	
			}
		};
		newProject = new AbstractAction("New project", Icons.getNewProjectIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				// New projects start from the project base directory, not the project folder that
				// Open uses.
				JFileChooser fc = new JFileChooser(new File(controller.getProject().getBaseDirectory()));
				ArrayList<String> endings = new ArrayList<String>();
				endings.add(".ngs");
				EndingFileFilter filter = new EndingFileFilter(endings);
				fc.setFileFilter(filter);
				int returnVal = fc.showSaveDialog(me);
				File file = null;
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					file = fc.getSelectedFile();
					if (!file.getName().toLowerCase().endsWith(".ngs")) {
						file = new File(file.getAbsolutePath() + ".ngs");
					}
				} else {
					return;
				}

				// A patients.xml in the chosen file's folder marks that folder as an existing
				// project. Only an explicit NO aborts, so closing this confirmation lets creation
				// go ahead.
				if (file.getParentFile() != null && new File(file.getParent() + File.separator + "patients.xml").exists()) {
					int answer = JOptionPane.showConfirmDialog(me, "You appear to be creating a project inside a project, are you sure?", "Project in project confirmation", JOptionPane.YES_NO_OPTION); 
					if (answer == JOptionPane.NO_OPTION) {
						return;
					}				
				}

				// Same rule as above: only NO stops the overwrite, so closing the dialog
				// continues.
				if (file.exists()) {
					int answer = JOptionPane.showConfirmDialog(me, "Do you really want to overwrite an existing project?", "Overwrite confirmation", JOptionPane.YES_NO_OPTION); 
					if (answer == JOptionPane.NO_OPTION) {
						return;
					}
				}

				// Defaults to NO, so with no references and no regions of interest a fresh project
				// is made without asking. For example, 0 references and 2 regions still trigger
				// the question.
				int answer = JOptionPane.NO_OPTION;	
				if (controller.getReferences().getReferences() > 0 || controller.getRegionsOfInterest().getRegions() > 0)
					answer = JOptionPane.showConfirmDialog(me, "Do you want to reuse the references, regions of interest and settings of the current project?", "Reference copy", JOptionPane.YES_NO_OPTION); 

				// YES duplicates the current project's references, regions and settings into the
				// new file. Closing the reuse question matches neither branch, so no project is
				// created, yet the recent list is still rebuilt.
				if (answer == JOptionPane.NO_OPTION) {
					controller.newProject(file.getAbsolutePath());
				} else if (answer == JOptionPane.YES_OPTION) {
					controller.duplicateProject(file.getAbsolutePath());
				}
				populateRecentProjects();
			}
		};
	}

	/**
	 * Reads the controller's current project, so reloaded calls it again to retitle the window
	 * after a project change.
	 */
	private void setupTitle() {
		setTitle("Gensearch NGS : " + controller.getProject().getBestName());
	}


	/**
	 * Shown when the project is read-only but writable on disk, that is, locked by another
	 * application.
	 */
	private void showLockedDialog() {
		Object[] options = {"Force access",
		"Read only"
		};

		int n = JOptionPane.showOptionDialog(this,
				"<html>The project is locked by another application.<br>" +
						"You can open it in read only mode, or force access <br>" +
				"with a risk of potential loss of information.</html>",
				"Project locked",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE,
				null,
				options,
				options[1]);

		// Option 0, Force access, equals YES_OPTION. Read only (1), the default, or closing the
		// dialog (-1) keep read-only mode. After forcing, the access check runs again to update
		// the actions, and it shows this dialog again if the project is still read-only and
		// writable.
		if (n == JOptionPane.YES_OPTION) {
			controller.forceProject();
			checkProjectReadability();
		}
	}

	/**
	 * Shown when the project is read-only and not writable on disk, where forcing access is not
	 * offered.
	 */
	private void showReadOnlyDialog() {
		JOptionPane.showMessageDialog(this, "<html>Can not write into project :<br>" +
				controller.getProject().getProjectLocation() + "<br>" +
		"The project will be opened in read only mode.</html>", "Access error", JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * setSize runs here, before setupWorkArea reads getWidth for the dividers. DO_NOTHING_ON_CLOSE
	 * together with this window listener sends the close button through the exit confirmation.
	 */
	private void setupWindow() {
		setupTitle();
		setIconImage(Icons.getFrameworkIcon().getImage());
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		setSize(1000, 600);
		checkProjectReadability();
	}

	/**
	 * Loads a project file without blocking the event thread. An indeterminate progress dialog
	 * that cannot be cancelled is shown, a worker thread calls controller.loadProject, and then
	 * the recent list is rebuilt and the dialog hidden.
	 */
	public void openProject(String file) {
		final ProgressDialog pm = new ProgressDialog(this, "Loading project", AbstractDialog.DialogType.Framework);
		pm.setCancelEnabled(false);
		pm.setIndeterminate(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				pm.showDialog();
				
			}
		});
		
		// The load runs on its own thread named "Open project". The Swing work after it is posted
		// back with invokeLater because Swing components are meant to be touched on the event
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				controller.loadProject(file);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
					populateRecentProjects();
					pm.hideDialog();
					}
						
				});
			}	
		}, "Open project").start();
	}

	/**
	 * Rebuilds the recent-projects submenu from configuration entries 0 to getProjects()-1, in
	 * that order. An existing file is read as an XMLProject only to get its display name, while a
	 * missing file is listed by its raw path and disabled. For example, with 3 entries where the
	 * second file was deleted, the menu shows two named, enabled items and one greyed-out path.
	 */
	private void populateRecentProjects() {
		// Clears the old items first, so repeated calls after new or opened projects do not
		// duplicate entries.
		recentProjects.removeAll();
		for (int i = 0; i < controller.getConfig().getProjects(); i++) {
			boolean fileExists = false;
			final String file = controller.getConfig().getLastProject(i);
			fileExists = new File(file).exists();
			String name = file;
			if (fileExists) {
				XMLProject tempProject = new XMLProject(file, true);
				name = tempProject.getBestName();
			}
			AbstractAction loadProject = new AbstractAction(name) {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Existence is checked again at click time, since the file may have been
					// removed after the menu was built. In that case the item reports the error
					// and disables itself.
					if (new File(file).exists())
						openProject(file);
					else {
						JOptionPane.showMessageDialog(me,  "<html>Projet could not be found:<br>" + file + "</html>", "Access error", JOptionPane.ERROR_MESSAGE);
						setEnabled(false);
					}
				}
			};
			loadProject.setEnabled(fileExists);
			recentProjects.add(new JMenuItem(loadProject));
		}

	}

	private void updateButtons() {}

	/**
	 * Keeps the actions in line with the project's access mode. Five editing actions follow the
	 * read-only flag, then a dialog explains the case. Read-only and writable means the project is
	 * locked, which offers forcing. Read-only and not writable gives a plain error. A project that
	 * is writable and not read-only but lacks free space gets only a warning.
	 */
	private void checkProjectReadability() {

		boolean readOnly = controller.getProject().isReadOnly();

		addPatient.setEnabled(!readOnly);
		importAlignment.setEnabled(!readOnly);
		referenceManager.setEnabled(!readOnly);
		roi.setEnabled(!readOnly);
		importRaw.setEnabled(!readOnly);

		if (!readOnly)	
			updateButtons();

		if (readOnly && controller.getProject().isWritable()) {
			showLockedDialog();
		} else if (readOnly && !controller.getProject().isWritable()) {
			showReadOnlyDialog();
		}
		if (!readOnly && controller.getProject().isWritable() && !controller.getProject().hasFreeSpace()) {
			JOptionPane.showMessageDialog(this, "<html>Not enough free disk space for the project :<br>" +
					controller.getProject().getProjectLocation() + "<br>" +
			"Some features of GensearchNGS might not work correctly.</html>", "Access error", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Builds the Project menu and creates the recentProjects submenu that populateRecentProjects
	 * fills.
	 */
	private JMenu createProjectMenu() {

		JMenu projectMenu = new JMenu("Project");
		JMenuItem newProjectItem = new JMenuItem(newProject);
		JMenuItem loadProjectItem = new JMenuItem(loadProject);
		projectMenu.add(newProjectItem);
		projectMenu.add(loadProjectItem);

		//for demo:
		newProject.setEnabled(false);
		// Recent-project items are not affected by this, so openProject stays reachable through
		// them.
		loadProject.setEnabled(false);
		newProjectItem.setForeground(Color.RED);
		loadProjectItem.setForeground(Color.RED);
		newProjectItem.setToolTipText("This functionality is not enabled in the demo");
		loadProjectItem.setToolTipText("This functionality is not enabled in the demo");

		recentProjects = new JMenu("Recent projects");
		populateRecentProjects();
		projectMenu.add(recentProjects);
		JMenu settingsMenu = new JMenu("Analysis settings");
		settingsMenu.add(exportProjectSettings);
		settingsMenu.add(importProjectSettings);
		projectMenu.addSeparator();
		projectMenu.add(settingsMenu);

		projectMenu.addSeparator();
		projectMenu.add(notes);
		return projectMenu;
	}

	/**
	 * Only the raw import item is built explicitly so it can take mnemonic I; the other entries
	 * are added straight from their actions.
	 */
	private JMenu createFileMenu() {
		JMenu file = new JMenu("File");
		JMenuItem raw = new JMenuItem(importRaw);
		raw.setMnemonic('I');
		file.add(addPatient);
		file.addSeparator();
		file.add(raw);
		file.add(importAlignment);
		file.addSeparator();
		file.add(referenceManager);
		file.add(roi);
		file.add(knownVariants);
		file.add(showConfig);
		file.addSeparator();
		file.add(new JMenuItem(exit));
		return file;
	}

	/**
	 * Expression analysis and the grid manager appear only when advanced options are on. The grid
	 * manager is then enabled only with a dynamic grid or a configured cloud. Both are checked
	 * once, when the menu is built.
	 */
	private JMenu createToolsMenu() {
		JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.add(new JMenuItem(compareVariants));
		toolsMenu.add(new JMenuItem(compareCoverage));
		toolsMenu.add(new JMenuItem(trioAnalysis));
		if (controller.getConfig().useAdvancedOptions())
			toolsMenu.add(new JMenuItem(expressionAnalysis));
		toolsMenu.addSeparator();
		toolsMenu.add(patientSearch);
		toolsMenu.add(phenotypeBrowser);
		toolsMenu.add(reverseTool);
		toolsMenu.add(readsGenerator);
		if (controller.getConfig().useAdvancedOptions()) {
			toolsMenu.addSeparator();
			toolsMenu.add(gridConfig);
			gridConfig.setEnabled(controller.getConfig().useDynamicGrid() || controller.getCloudManager().isCloudConfigured());
		}
		return toolsMenu;
	}

	/**
	 * The updater entry is added only when the constructor flag allows upgrades and UpdaterCore
	 * reports that an update is possible; the check runs once, at menu build time.
	 */
	private JMenu createHelpMenu() {
		JMenu help = new JMenu("Help");
		help.add(this.help);
		help.add(webserviceStatus);
		if (allowUpgrade && new UpdaterCore().isUpdatePossible())
			help.add(updater);
		help.add(licence);
		help.addSeparator();
		help.add(logviewer);
		return help;
	}

	/**
	 * Runs after setupWorkArea: the toolbar sits at the north of the content pane while the split
	 * panes fill the center.
	 */
	private void setupToolbar() {
		toolbar = new FrameWorkToolbar(controller, main);
		getContentPane().add(toolbar, BorderLayout.NORTH);
	}

	private void setupMenu() {
		JMenuBar menuBar = new JMenuBar();

		//File
		menuBar.add(createFileMenu());

		//Project
		menuBar.add(createProjectMenu());

		//Tools
		menuBar.add(createToolsMenu());

		//Help
		menuBar.add(createHelpMenu());

		setJMenuBar(menuBar);
	}

	/**
	 * Lays out explorer | (main | status) with two nested horizontal splits. The resize weights
	 * give the explorer 20% of any extra width and the main area 80% of the inner share. With the
	 * 1000-pixel width set in setupWindow, the dividers start at 200 and 600 pixels.
	 */
	private void setupWorkArea() {

		JSplitPane splitFirst = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		JSplitPane splitSecond = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		splitFirst.add(explorer);
		splitFirst.add(splitSecond);
		splitSecond.add(main);
		splitSecond.add(status);

		splitFirst.setResizeWeight(0.2);
		splitSecond.setResizeWeight(0.8);

		splitFirst.setDividerLocation((int)(getWidth() * 0.2));
		splitSecond.setDividerLocation((int)(getWidth() * 0.6));

		add(splitFirst);
	}

	/**
	 * Builds the shared configuration dialog with general, project, contact, path and internet
	 * panels, plus a cloud panel only when the cloud manager reports cloud support. It then
	 * registers this window for patient data changes.
	 */
	private void setupMisc() {
		config = new ConfigurationDialog(me);
		config.addComponent(new GeneralConfig(controller));
		config.addComponent(new ProjectConfig(controller));
		config.addComponent(new ContactConfig(controller.getConfig()));
		config.addComponent(new PathConfig(controller));
		config.addComponent(new InternetConfig(controller));
		if (controller.getCloudManager().isCloudAvailable()) {
			config.addComponent(new CloudConfig(controller.getConfig()));
		}
		controller.getPatients().addChangeListener(this);
	}

	/**
	 * Forwards update availability and error state to the toolbar, so it can only be used once
	 * construction has created the toolbar.
	 */
	public void setHasUpgrades(boolean upgreadable, boolean error) {
		toolbar.setUpgradable(upgreadable, error);
	}

	public void showWarningStatus(String message, String tooltip) {
		// Also delegates to the toolbar, with the same need for the toolbar to exist.
		toolbar.showWarning(message, tooltip);
	}

	@Override
	public void windowActivated(WindowEvent arg0) {
	}

	@Override
	public void windowClosed(WindowEvent arg0) {

	}

	@Override
	public void windowClosing(WindowEvent arg0) {
		// The close button takes the same path as the Exit action, including its confirmation; the
		// null event is unused by that action.
		exit.actionPerformed(null);
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {

	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {

	}

	@Override
	public void windowIconified(WindowEvent arg0) {

	}

	@Override
	public void windowOpened(WindowEvent arg0) {

	}

	/**
	 * Any patient tree change, whatever its type or index, re-runs the access check and the
	 * enabling of the editing actions.
	 */
	@Override
	public void patientDataChanged(DefaultMutableTreeNode source,
			DefaultMutableTreeNode child, int index, int type) {
		checkProjectReadability();
	}

	@Override
	public void reloaded() {
		// After a project reload, the title, access state and explorer are refreshed in that
		// order.
		setupTitle();
		checkProjectReadability();
		explorer.reloaded();
	}

}
