package genetics.apps.framework.gui.tools.compare.trio;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.gui.widgets.compare.DataEntryChecker;
import genetics.apps.framework.gui.widgets.compare.DataSelectionListener;
import genetics.apps.framework.gui.widgets.compare.DataSelector;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Class that is used when selecting a patient for comparison in a child parent
 * analysis.
 */
public class ReadSelector extends AbstractNonModalDialog implements DataSelectionListener {
    /**
     * The main panel
     */
    private JPanel content = new JPanel();
    /**
     * Panel where selected elements are shown
     */
    private DataSelector selector;
    /**
     * Listener that will be called
     */
    private ChangeListener<ReadSelector> listener;
    /**
     * The patient to set the value to
     */
    private final TrioPatient patient;
    /**
     * Internal reference to ourself
     */
    private ReadSelector me = this;

    /**
     * Create the Class that is used when selecting a patient for comparison in
     * a child parent analysis.
     * 
     * @param instance
     *            the instance of the JFrame
     * @param controller
     *            the controller
     * @param listener
     *            the selection listener
     * @param patient
     *            the patient to use
     */
    public ReadSelector(JFrame instance, FrameWorkController controller, ChangeListener<ReadSelector> listener, TrioPatient patient) {

        super(instance, "Read selector", 1);

        // Only alignment entries are listed, and multi-selection is off (the false flag, going by
        // the single result returned by getSelected).
        selector = new DataSelector<RawDataAlignment>(controller, false, new RawDataAlignment("").getType());

        selector.setDataChecker(new DataEntryChecker() {

            @Override
            public boolean isValid(FrameWorkBaseElement entry) {
                // Any RawDataAlignment is listed, but isEnabled decides whether it can be picked.
                return entry instanceof RawDataAlignment;
            }

            @Override
            public boolean isEnabled(FrameWorkBaseElement entry) {
                if (!(entry instanceof RawDataAlignment)) {
                    return false;
                }
                RawDataAlignment o = (RawDataAlignment) entry;
                // An alignment with no alignments cannot feed the trio analysis, so it is shown
                // disabled.
                if (o.getAlignments().size() == 0) {
                    return false;
                }
                return true;
            }

            @Override
            public String getDisabledReason(FrameWorkBaseElement entry) {
                if (!(entry instanceof PatientRawData)) {
                    return "Element is not a Read";
                }
                return "Read does not have any alignments";
            }

        });

        // Preselect the patient's current alignment, if any, so reopening the dialog shows the
        // existing choice.
        List<RawDataAlignment> selectedReads = new ArrayList<RawDataAlignment>();
        if (patient.getAlignment() != null) {
            selectedReads.add(patient.getAlignment());
        }
        selector.setSelected(selectedReads);

        // Registered after setSelected, so the preselection cannot trigger selectionChanged and
        // close the dialog at once.
        selector.addListSelectionListener(this);
        this.listener = listener;
        this.patient = patient;

    }

    @Override
    protected Dimension getDialogSize() {
        return new Dimension(300, 400);
    }

    @Override
    protected void die() {
    }

    @Override
    protected JPanel content() {
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        content.add(selector);
        content.add(SwingTools.createRightAlignedLine(new JButton(escape)));
        return content;
    }

    @Override
    protected void setupData() {

    }

    /**
     * Get the selected RawDataAlignment
     */
    public RawDataAlignment getSelected() {
        // An empty or null selection gives null, which clears the patient's read and disables
        // analysis in the caller.
        if (selector.getSelected() == null || selector.getSelected().length == 0) {
            return null;
        }
        // Only the first element is used, as at most one read is assigned per patient.
        return (RawDataAlignment) selector.getSelected()[0];
    }

    /**
     * Get the patient of the instance
     */
    public TrioPatient getPatient() {
        return patient;
    }

    @Override
    public void selectionChanged(FrameWorkBaseElement[] selection, Object source) {
        // The listener reads getSelected before the dialog closes, so any selection change applies
        // immediately and ends the dialog.
        listener.changed(me);
        me.closeDialog();
    }

}
