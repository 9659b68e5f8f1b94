package genetics.apps.framework.gui.tools.compare.trio;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.JobListener;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.compare.trio.updaters.VariantTypeChecker;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.gui.widgets.GenderSelector;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.variants.Consequence;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

/**
 * Class to view / run trio tools
 */
public class TrioAnalysis extends AbstractNonModalDialog implements ChangeListener<ReadSelector>, JobListener {
    /**
     * The layout panel
     */
    private JPanel content = new JPanel();
    /**
     * Combo box with the childs gender
     */
    private GenderSelector childGender = new GenderSelector();
    /**
     * The controller
     */
    private FrameWorkController controller;
    /**
     * The table with the analysis results
     */
    private JTable variantsTable;
    /**
     * The datamodel for the variants table
     */
    private TrioAnalysisModel model = new TrioAnalysisModel();
    /**
     * Internal to ourself
     */
    private TrioAnalysis me = this;
    /**
     * The parent A
     */
    private TrioPatient parentA = new TrioPatient();
    /**
     * The parent B
     */
    private TrioPatient parentB = new TrioPatient();
    /**
     * The child
     */
    private TrioPatient child = new TrioPatient();
    /**
     * Button to open A
     */
    private JButton parentAButton;
    /**
     * Button to open B
     */
    private JButton parentBButton;
    /**
     * Button to open Child
     */
    private JButton childButton;
    /**
     * Parent A icon
     */
    private JLabel parentAIcon = new JLabel();
    /**
     * Parent B icon
     */
    private JLabel parentBIcon = new JLabel();
    /**
     * Child icon
     */
    private JLabel childIcon = new JLabel();
    /**
     * The running analysis job
     */
    private FrameWorkJob job = null;
    /**
     * the progress bar
     */
    private JProgressBar progress = new JProgressBar(0, 100);
    /**
     * Combobox allowing to choose what type of analysis should be done
     */
    private JComboBox analysisType;
    /**
     * Option to consider only variants affecting known genes
     */
    private JCheckBox affectsGene = new JCheckBox();
    /**
     * The analyzer
     */
    private TrioAnalyzer analyzer;
    /**
     * Tool to a allow to copy the values
     */
    private JTableExcelCopyTool copyTool;
    /**
     * Thread that checks whether variants are of a given type
     */
    private Thread typeChecker;

    /**
     * Create the Class to view / run trio tools
     * 
     * @param instance
     *            the instance of the JFrame
     * @param controller
     *            the controller
     */
    public TrioAnalysis(JFrame instance, FrameWorkController controller) {
        super(instance, "", 1);
        this.controller = controller;

        variantsTable = TrioAnalysisModel.createTable(model);
    }

    @Override
    protected Dimension getDialogSize() {
        return new Dimension(700, 450);
    }

    /**
     * Action to start the analysis
     */
    private AbstractAction analyse = new AbstractAction("Analyse") {
        public void actionPerformed(ActionEvent event) {
            // Stop the type checker
            if (typeChecker != null) {
                // The checker works on the previous analyzer and model, so it is stopped before
                // they are replaced.
                typeChecker.interrupt();
                typeChecker = null;
            }
            
            // A job still running for the previous analyzer is stopped before it is replaced.
            if (job != null) {
                job.stopJob();
            }

            // Empties the table first, since getValueAt reads from the analyzer being replaced.
            model.setAnalizer(null);
            analyzer = new TrioAnalyzer();
            analyzer.setFather(parentA);
            analyzer.setMother(parentB);
            analyzer.setChild(child);
            // Cast holds because the combo box is filled only with TrioAnalysisType values.
            analyzer.setAnalysisType((TrioAnalyzer.TrioAnalysisType) analysisType.getSelectedItem());
            analyzer.setAffectsGene(affectsGene.isSelected());
            
            job = new FrameWorkJob(analyzer);
            // This dialog receives progress, finish and failure callbacks for the job.
            job.addJobListener(me);
            job.startJob();
        }
    };

    @Override
    protected void die() {
        // Closing the dialog stops any running job and the type checker, so neither keeps updating
        // a closed window.
        if (job != null) {
            job.stopJob();
        }
        if (typeChecker != null){
            typeChecker.interrupt();
        }
    }

    /**
     * Create the action to select a new read
     * 
     * @param patient
     *            the patient to assign to the button
     * @return the action
     */
    private AbstractAction createReadSelector(TrioPatient patient) {
        return new AbstractAction("Select") {
            public void actionPerformed(ActionEvent event) {

                // This dialog is both the parent window and the ChangeListener, so changed()
                // receives the chosen read.
                ReadSelector selector = new ReadSelector(me, controller, me, patient);
                selector.showDialog();

            }
        };
    }

    /**
     * Popup to be shown in case of right click
     */
    private AbstractAction popup = new AbstractAction() {
        public void actionPerformed(ActionEvent event) {
            MouseEvent e = (MouseEvent) getValue("event");

            int index = variantsTable.rowAtPoint(e.getPoint());
            // A negative index means the click was not on a row, for example in the empty area
            // below the rows.
            if (index < 0) {
                return;
            }

            boolean alreadySelected = false;
            for (int row : variantsTable.getSelectedRows()) {
                if (row == index) {
                    alreadySelected = true;
                    break;
                }
            }
            // Right-clicking an unselected row selects only that row; right-clicking inside a
            // selection keeps the multi-row selection.
            if (!alreadySelected) {
                variantsTable.getSelectionModel().setSelectionInterval(index, index);
            }

            JPopupMenu menu = new JPopupMenu();

            // Gather some data
            List<TrioVariant> variants = new ArrayList<TrioVariant>();
            for (int line : variantsTable.getSelectedRows()) {
                // View indices are converted because the row sorter can reorder rows relative to
                // the analyzer's order.
                int modelIndex = variantsTable.convertRowIndexToModel(line);
                variants.add(analyzer.getVariant(modelIndex));
            }

            // Viewer actions are only offered for a single selected row
            if (variants.size() == 1) {
                int modelIndex = variantsTable.convertRowIndexToModel(variantsTable.getSelectedRow());
                menu.add(createViewerAction("Parent 1", parentA, analyzer.getChromosomeAtIndex(modelIndex), analyzer.getVariant(modelIndex)));
                menu.add(createViewerAction("Parent 2", parentB, analyzer.getChromosomeAtIndex(modelIndex), analyzer.getVariant(modelIndex)));
                menu.add(createViewerAction("Child", child, analyzer.getChromosomeAtIndex(modelIndex), analyzer.getVariant(modelIndex)));
            }

            menu.add(copy);
            menu.show(e.getComponent(), e.getX(), e.getY());

        }
    };

    /**
     * Create the action to view an action on a specific read
     * 
     * @param name
     *            the name of the read
     * @param patient
     *            the patient to use
     * @param chromosome
     *            the chromosome to use
     * @param variant
     *            the variant to use
     * @return the action
     */
    private AbstractAction createViewerAction(String name, final TrioPatient patient, final Chromosome chromosome, final TrioVariant variant) {
        // The actions take the chromosome and variant of a single model row, resolved by the
        // caller.
        return new AbstractAction("Open on " + name, Icons.getViewerIcon16()) {

            public void actionPerformed(ActionEvent e) {

                ReferenceAlignment alignment = TrioAnalyzer.getAlignmentForChromosome(chromosome, patient);
                // The child's position is used for every trio member, because the parent variants
                // may be null.
                controller.visualizeAlignment(alignment, variant.getVariantChild().getPosition());
            }
        };
    }

    /**
     * Action that allow to copy the values of the sample table
     */
    private AbstractAction copy = new AbstractAction("Copy", Icons.getCopyIcon()) {
        public void actionPerformed(ActionEvent event) {
            // The copy tool works on the table's current selection, as set by the popup.
            copyTool.actionPerformed(new ActionEvent(this, 0, "Copy"));
        }
    };

    @Override
    protected JPanel content() {
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // The buttons are created here, so updateButtons can only run after this point.
        parentAButton = new JButton(createReadSelector(parentA));
        content.add(SwingTools.createLeftAlignedLine(parentAIcon, new JLabel("Parent 1: "), parentAButton));
        parentBButton = new JButton(createReadSelector(parentB));
        content.add(SwingTools.createLeftAlignedLine(parentBIcon, new JLabel("Parent 2: "), parentBButton));
        childButton = new JButton(createReadSelector(child));
        content.add(SwingTools.createLeftAlignedLine(childIcon, new JLabel("Child: "), childButton));

        content.add(SwingTools.createHorizontalSeparator());

        analysisType = new JComboBox<TrioAnalyzer.TrioAnalysisType>(TrioAnalyzer.TrioAnalysisType.values());

        content.add(SwingTools.createLine(new JLabel("Affects gene"), affectsGene, analysisType, Box.createHorizontalGlue(), new JButton(analyse)));

        content.add(progress);
        progress.setVisible(false);

        // Create the sorter
        TableRowSorter sorter = new TableRowSorter<TrioAnalysisModel>(model);
        // The Type column sorts by the consequence type's numeric value, not by its text.
        sorter.setComparator(TrioAnalysisModel.TYPE, new Comparator<Consequence>() {
            @Override
            public int compare(Consequence o1, Consequence o2) {
                return o1.getType().type - o2.getType().type;
            }
        });
        variantsTable.setRowSorter(sorter);
        // Right clicks open the popup action, which reads the triggering mouse event from its
        // "event" value.
        variantsTable.addMouseListener(new TableMouseListener(null, popup));
        copyTool = new JTableExcelCopyTool(variantsTable);

        content.add(new JScrollPane(variantsTable));

        JButton closeButton = new JButton(escape);
        closeButton.setText("Close");
        closeButton.setIcon(Icons.getCloseIcon());
        content.add(SwingTools.createRightAlignedLine(closeButton));

        // With no reads chosen yet, this leaves analysis disabled and all buttons showing
        // "Select".
        updateButtons();
        setTitle(0);
        return content;
    }

    @Override
    protected void setupData() {

    }

    @Override
    public void changed(ReadSelector obj) {
        TrioPatient patient = obj.getPatient();
        // A null selection clears the patient's read, which disables analysis again.
        patient.setRead(obj.getSelected());
        updateButtons();
    }

    /**
     * Update the various buttons based on the current data
     */
    private void updateButtons() {
        boolean valid = true;

        // The &= operator, not &&, makes all three buttons update even after one is found invalid.
        valid &= updateButton(parentAButton, parentA);
        valid &= updateButton(parentBButton, parentB);
        valid &= updateButton(childButton, child);

        updateIcon(parentAIcon, parentA);
        updateIcon(parentBIcon, parentB);
        updateIcon(childIcon, child);

        // Analysis is enabled only when parents and child all have an alignment.
        analyse.setEnabled(valid);
    }

    /**
     * update the patient icon
     * 
     * @param icon
     *            the icon holder
     * @param patient
     *            the patient holding the icon
     */
    private void updateIcon(JLabel icon, TrioPatient patient) {
        ImageIcon newIcon = Icons.getPatientIcon();

        boolean enabled = false;

        // Without an alignment the generic icon is shown disabled; a gender other than Male or
        // Female keeps the generic icon.
        if (patient.getAlignment() != null) {
            enabled = true;
            Patient.Gender gender = patient.getAlignment().getRawData().getPatient().getGender();

            switch (gender) {
            case Male:
                newIcon = Icons.getMaleIcon();
                break;
            case Female:
                newIcon = Icons.getFemaleIcon();
                break;
            default:
                break;
            }

        }

        icon.setEnabled(enabled);
        icon.setIcon(newIcon);
    }

    /**
     * Update the button for the patient
     * 
     * @param button
     *            the button to update
     * @param patient
     *            the patient repreented
     * @return whether the buttons is valid
     */
    private boolean updateButton(JButton button, TrioPatient patient) {
        if (patient.getAlignment() != null) {
            // Shown as patient name, slash, alignment name, so reads of the same patient can be
            // told apart.
            button.setText(patient.getAlignment().getRawData().getPatient().getName() + "/" + patient.getAlignment().getName());
            return true;
        }
        button.setText("Select");
        return false;
    }

    @Override
    public void jobFinished(FrameWorkJob job) {
        if (job != this.job) {
            return;
        }
        // The model is set before the checker starts, so the table already has rows for the
        // checker to work on.
        model.setAnalizer(analyzer);
        this.job = null;
        progress.setVisible(false);
        // For example, 42 variants give the title "Trio analysis 42 variants".
        setTitle(analyzer.getVariantsCount());
        
        // Fire up the type checking algorithm
        typeChecker = new Thread(new VariantTypeChecker(analyzer, model, variantsTable, this));
        typeChecker.start();
    }

    @Override
    public void jobFailed(FrameWorkJob job, String error) {
        if (job != this.job) {
            return;
        }
        this.job = null;
        progress.setVisible(false);
        // A failed run leaves an empty table and a title without a count.
        model.setAnalizer(null);
        setTitle(0);
    }

    @Override
    public void progressChanged(FrameWorkJob job, int percent) {
        // The bar only becomes visible on the first progress report and is hidden again on finish
        // or failure; percent is 0 to 100.
        progress.setVisible(true);
        progress.setValue(percent);
    }

    /**
     * Set the title with the number of variants
     * @param variants the number of variants
     */
    private void setTitle(int variants) {
        String name = "Trio analysis";
        // A count of zero shows only "Trio analysis".
        if (variants != 0) {
            name += " " + variants + " variants";
        }
        super.setTitle(name);
    }
}
