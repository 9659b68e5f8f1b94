/*
 * Shows what a group of patients has in common as a table of merged known variants under a patient
 * count line and a progress bar. setDataEntry collects patient ids and names in matching order,
 * then builds the model and table on a new thread. The finished table is placed in the scroll pane
 * on the Swing event thread, which also hides the progress bar. The display has nothing to save.
 */
package genetics.apps.framework.gui.display.patient;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.gui.display.MainViewInterface;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.tables.TableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Common data display among a group of patient
 */
public class PatientGroupDisplay extends JPanel implements MainViewInterface<Patient> {

	private final FrameWorkController controller;
	private final JScrollPane variantsRegions = new JScrollPane();
	private final JProgressBar progress = new JProgressBar();
	private final JLabel patientCount = new JLabel();
	/**
	 * The most recently started loader, compared against each loader's own thread when its result
	 * arrives.
	 */
	private Thread thread;

	/**
	 * Constructor
	 * 
	 * @param controller
	 *            program controller
	 */
	public PatientGroupDisplay(final FrameWorkController controller) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(SwingTools.createLeftAlignedLine(new JLabel("Patient group: "), patientCount));
		add(progress);
		progress.setIndeterminate(true);
		add(variantsRegions);
		this.controller = controller;
	}

	@Override
	public boolean isSaveNeeded() {
		return false;
	}

	@Override
	public void save() {

	}

	@Override
	public void setDataEntry(final List<Patient> entries) {
		// A null list leaves the current display untouched.
		if (entries == null) {
			return;
		}
		patientCount.setText(entries.size() + " patients");
		final List<String> patientIds = new ArrayList<String>();
		final List<String> patientNames = new ArrayList<String>();
		for (final Patient patient : entries) {
			// Ids and names are added together so patient column i gets the header of the patient
			// whose data it shows.
			patientIds.add(patient.getPatientIdInternal());
			patientNames.add(patient.getName());
		}

		// The progress bar is shown again at the start of every load.
		progress.setVisible(true);
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Captured so the queued callback can check whether a later call has replaced this
				// loader.
				final Thread self = Thread.currentThread();
				// The model constructor reads all variants, so that work runs on this thread and
				// not on the Swing event thread; the project location is passed as the project id.
				final MergedKnownVariantsModel model = new MergedKnownVariantsModel(controller.getKnownVariants(), controller.getProject().getProjectLocation(), patientIds, patientNames);
				final JTable table = TableModel.createTable(model);
				// The scroll pane and progress bar are changed only on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						if (thread != self) {
							return;
						}
						variantsRegions.setViewportView(table);
						progress.setVisible(false);
					}
				});

			}
		});
		// An earlier load is not stopped: each call starts its own thread, and only the most
		// recently started one sets the view.
		thread.start();

	}
}
