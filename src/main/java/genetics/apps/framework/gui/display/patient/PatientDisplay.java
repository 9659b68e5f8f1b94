/*
 * Shows one patient's editable details (names, ID, gender, parents, phenotype) above a sortable
 * table of that patient's known variants, and offers popup actions on the table rows. setDataEntry
 * saves any pending edits of the previous patient, then updateContent refills the fields on the
 * event thread and starts a background thread that reloads the shared known-variants store before
 * loading the table. Text and combo-box edits go through triggerUpdate, which tells the main
 * listener only when the fields differ from the patient; save copies them back into the Patient.
 * The updating flag suppresses those notifications and extra refreshes while fields are filled or
 * saved. Table actions convert view rows to model rows before calling the KnownVariantsModel,
 * because the table has a row sorter.
 */
package genetics.apps.framework.gui.display.patient;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.PatientDataChangeListener;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.gui.display.MainViewInterface;
import genetics.apps.framework.gui.tools.phenotypes.PhenotypeBrowser;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReport;
import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.alignments.meta.MetaDataFake;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.ReferenceFactory;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gensearch.SangerTools;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.HtmlTools;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.gui.widgets.GenderSelector;
import genetics.lib.plugins.variants.ensembl.EnsemblSearchPlugin;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Listens to its own text fields, the gender and parent combo models and the patients store, and
 * receives phenotype selections from PhenotypeBrowser dialogs.
 */
public class PatientDisplay extends JPanel implements MainViewInterface<Patient>, PatientDataChangeListener,
        DocumentListener, ListDataListener, ChangeListener, genetics.lib.data.interfaces.ChangeListener<PhenotypeBrowser> {
    /**
     * Patient being shown; null when zero or several entries were selected, in which case
     * refreshes and reports do nothing.
     */
    private Patient patient;
    private final FrameWorkController controller;
    private JTextField patientId, firstName, lastName, phenotype;
    private GenderSelector genderBox;
    /**
     * Parent combo boxes; their models are replaced on every refresh, and the last item is always
     * the "Unknown" placeholder added by getPossibleParents.
     */
    private final JComboBox father = new JComboBox();
    private final JComboBox mother = new JComboBox();

    private final DataUpdatedListener main;
    /**
     * True while fields are filled programmatically or saved, so triggerUpdate stays silent;
     * updateContent also uses it so only one refresh is queued at a time.
     */
    private boolean updating = false;

    private JTable table;
    private KnownVariantsModel model;

    private JTableExcelCopyTool copyTool;

    /**
     * Gives the anonymous actions and runnables below a reference to this panel.
     */
    private final PatientDisplay me = this;

    /**
     * Indeterminate bar shown while the variant loader thread runs and hidden once the table has
     * been reloaded.
     */
    private final JProgressBar variantLoadingProgress = new JProgressBar();

    /**
     * Most recent loader thread; each refresh interrupts it and starts a new one that waits for it
     * to end.
     */
    private Thread variantLoadingThread;

    /**
     * The browser gets this panel as listener, so chosen phenotypes come back through changed().
     */
    private final AbstractAction addPhenotype = new AbstractAction("", Icons.getAdd()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            PhenotypeBrowser browser = new PhenotypeBrowser(controller.getGui(), me);
            browser.showDialog();
        }
    };

    /**
     * Asks first; options are indexed Yes=0, No=1, Cancel=2, so only Yes deletes, and closing the
     * dialog (-1) does nothing. Selected view rows are mapped to model indexes because sorting
     * reorders the view.
     */
    private final AbstractAction delete = new AbstractAction("Delete", Icons.getDeleteIcon()) {
        public void actionPerformed(java.awt.event.ActionEvent arg0) {
            Object[] options = {"Yes", "No", "Cancel"};
            final int answer = JOptionPane.showOptionDialog(controller.getGui(),
                    "Do you really want to delete this variant?", "Delete variant",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
            boolean delete = false;
            if (answer == 2) return;
            if (answer == 0) delete = true;
            if (delete) {
                int[] indexes = table.getSelectedRows();
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = table.convertRowIndexToModel(indexes[i]);
                }
                model.deleteVariants(indexes);
            }
        }
    };

    /**
     * Builds report entries for the selected rows only, mapping each view row to its model row.
     */
    private final AbstractAction report = new AbstractAction("Create report", Icons.getReportIcon()) {
        public void actionPerformed(java.awt.event.ActionEvent arg0) {
            int[] cols = table.getSelectedRows();
            List<VariantStored> var = new ArrayList<>();
            for (int c : cols) {
                var.add(createVariant(table.convertRowIndexToModel(c)));
            }
            reportVariants(var);
        }
    };

    /**
     * Loops over model indexes directly, so no view conversion is needed and the report follows
     * model order rather than the current sort.
     */
    private final AbstractAction reportAll = new AbstractAction("Report variants", Icons.getReportIcon()) {
        public void actionPerformed(ActionEvent arg0) {
            List<VariantStored> var = new ArrayList<>();
            for (int i = 0; i < model.getRowCount(); i++) {
                var.add(createVariant(i));
            }
            reportVariants(var);
        }

    };

    /**
     * Takes the model's variant and fills its reality and reference strings from the genomic HGVS.
     * If the HGVS gives an empty reality, both strings get an "N" prefix, e.g. reference "A"
     * becomes "NA" and reality "N", so neither is empty. The RS column value is stored as the
     * variant's custom known name.
     */
    private VariantStored createVariant(int index) {
        VariantStored stored = model.getVariant(index);
        stored.setReality(HGVSDNA.getReality(stored.getGenomicHGVS()));
        stored.setReference(HGVSDNA.getReference(stored.getGenomicHGVS()));
        if (stored.getReality().isEmpty()) {
            stored.setReality("N");
            stored.setReference("N" + stored.getReference());
        }
        stored.setCustomKnownName((String) model.getValueAt(index, KnownVariantsModel.RS));
        return stored;
    }

    /**
     * Does nothing without a patient. Builds alignment metadata from the configured submitter and
     * the patient's fields, with offset 0 and an empty reference version, then opens a
     * VariantReport dialog rooted at the project's base directory.
     */
    public void reportVariants(List<VariantStored> var) {
        if (patient == null) return;
        AlignmentMetaData meta = new MetaDataFake();
        meta.setSubmitterEmail(controller.getConfig().getEmail());
        meta.setSubmitterName(controller.getConfig().getName());
        meta.setSubmitterInstitute(controller.getConfig().getInstitute());
        meta.setOffset(0);
        meta.setReferenceVersion("");
        meta.setPatientGender(patient.getGender().toString());
        meta.setPatientId(patient.getPatientId());
        meta.setPatientRealName(patient.getLastName() + " " + patient.getFirstName());
        meta.setPatientProjectName(patient.getName());
        meta.setProjectName(controller.getProject().getName());
        meta.setPatientPhenotype(patient.getPhenotype());
        meta.setValidation(patient.getValidationStatus());

        VariantReport reporter = new VariantReport(controller.getGui(), meta, var, new File(controller
                .getProject().getBaseDirectory()));
        reporter.showDialog();
    }

    /**
     * Works on the single selected row. A variant with an empty alignment id gets an error
     * message; otherwise the controller is asked to show the alignment at the variant's position.
     */
    private final AbstractAction visualize = new AbstractAction("Visualize", Icons.getViewerIcon16()) {
        @Override
        public void actionPerformed(ActionEvent arg0) {
            int index = table.convertRowIndexToModel(table.getSelectedRow());
            VariantStored variant = model.getVariant(index);

            if (model.getAlignmentId(index).isEmpty()) {
                JOptionPane.showMessageDialog(null, "This variant is not linked to an alignment",
                        "Visualization error", JOptionPane.ERROR_MESSAGE);
            } else {
                String gene = variant.getGene();
                // A gene value containing a space is passed as an empty string instead.
                if (gene.contains(" ")) {
                    gene = "";
                }
                // A false result from the controller means the alignment id no longer resolves, so
                // a second error message is shown.
                if (!controller.visualizeAlignment(model.getAlignmentId(index), variant.getPosition(), gene)) {
                    JOptionPane
                            .showMessageDialog(
                                    null,
                                    "This variant is not linked to an existing alignment,\nthis usually happens when you delete the corresponding alignment. ",
                                    "Visualization error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    };

    /**
     * Toggles validation: a Neutral selection becomes Validated, and any other combined state
     * (Validated, Rejected or Mixed) goes back to Neutral.
     */
    private final AbstractAction validate = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            ValidationState state = getValidationState();
            ValidationState newState = state == ValidationState.Neutral ? ValidationState.Validated
                    : ValidationState.Neutral;
            changeState(newState);
        }
    };

    /**
     * Same toggle as validate but towards Rejected; for non-Neutral selections both actions reset
     * to Neutral.
     */
    private final AbstractAction reject = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            ValidationState state = getValidationState();
            ValidationState newState = state == ValidationState.Neutral ? ValidationState.Rejected
                    : ValidationState.Neutral;
            changeState(newState);
        }
    };

    /**
     * Maps every selected view row to its model row and applies one state to all of them.
     */
    private void changeState(ValidationState newState) {
        int[] rows = new int[table.getSelectedRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = table.convertRowIndexToModel(table.getSelectedRows()[i]);
        }
        model.changeValidationState(rows, newState);
    }

    /**
     * Combines the states of all selected rows: equal states give that state, any difference gives
     * Mixed, e.g. Validated, Validated, Rejected gives Mixed. With no selection the result is
     * Neutral.
     */
    private ValidationState getValidationState() {
        ValidationState state = null;
        for (int index : table.getSelectedRows()) {
            VariantStored stored = model.getVariant(table.convertRowIndexToModel(index));
            if (state == null) {
                state = stored.getValidationState();
            } else if (state != stored.getValidationState()) {
                state = ValidationState.Mixed;
            }
        }
        if (state == null) state = ValidationState.Neutral;
        return state;
    }

    /**
     * Lets the user pick several .ab1/.abi files and attaches all of them to the one selected row,
     * whose model index is taken once before the loop.
     */
    private final AbstractAction addSanger = new AbstractAction("Add Sanger sequence", Icons.getOpenFile()) {

        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser fc = new JFileChooser(controller.getProject().getDataFolder());
            fc.setMultiSelectionEnabled(true);
            fc.setFileFilter(new EndingFileFilter(".ab1", ".abi"));

            int returnVal = fc.showOpenDialog(me);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                int modelIndex = table.convertRowIndexToModel(table.getSelectedRow());
                for (File file : fc.getSelectedFiles()) {
                    if (file != null) {
                        String dest = null;
                        try {
                            // Each file is copied into the patient's data folder under a unique
                            // name; if finding the name throws or the copy fails, dest stays or
                            // becomes null.
                            dest = FileTools.findUniqueFile(patient.getDataFolder(), file.getName());

                            if (!FileTools.copyFile(file.getAbsolutePath(), dest)) dest = null;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // Without a successful copy the original absolute path is stored instead,
                        // so the file is still linked.
                        if (dest == null) dest = file.getAbsolutePath();

                        model.addSangerFile(modelIndex, dest, false);
                    }
                }
            }
        }
    };

    /**
     * One item per MarkedType except NotMarked, labelled with a coloured square before the type
     * name; a separator follows the Neutral item. The menu is disabled for read-only projects or
     * when the known-variants store cannot be modified.
     */
    private JMenu createTypeChangeMenu() {
        JMenu menu = new JMenu("Change type");
        for (final VariantGensearch.MarkedType type : VariantGensearch.MarkedType.values()) {
            String name = "<html>" + HtmlTools.createHtmlColoredText("&#x25A0;", type.color) + " " + type.name
                    + "</html>";

            if (type != VariantGensearch.MarkedType.NotMarked) {
                menu.add(new AbstractAction(name) {
                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        // Selection is read when the item is clicked, not when the menu is built.
                        int[] rows = new int[table.getSelectedRowCount()];
                        for (int i = 0; i < rows.length; i++) {
                            rows[i] = table.convertRowIndexToModel(table.getSelectedRows()[i]);
                        }
                        model.changeType(rows, type);
                    }
                });
                if (type == VariantGensearch.MarkedType.Neutral) {
                    menu.addSeparator();
                }
            }

        }
        menu.setEnabled(!controller.getProject().isReadOnly() && controller.getKnownVariants().canModify());
        return menu;
    }

    /**
     * Run by the table's mouse listener, which passes the MouseEvent under the "event" key. Clicks
     * outside any row (index -1) show no menu.
     */
    private final AbstractAction popup = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent arg0) {
            MouseEvent e = (MouseEvent) getValue("event");

            int index = table.rowAtPoint(e.getPoint());
            if (index >= 0) {
                boolean canModify = !controller.getProject().isReadOnly()
                        && controller.getKnownVariants().canModify();
                int[] cols = table.getSelectedRows();
                boolean selected = false;
                for (int s : cols) {
                    if (s == index) {
                        selected = true;
                    }
                }
                // Right-clicking a row outside the current selection replaces the selection with
                // that row, so the menu always acts on the clicked row.
                if (!selected) {
                    table.getSelectionModel().setSelectionInterval(index, index);
                    cols = new int[]{index};
                }
                JPopupMenu menu = new JPopupMenu();
                // Visualize, variant info and the Sanger submenu need exactly one variant;
                // multi-row selections only get report, type, validation and delete items.
                if (cols.length == 1) {
                    menu.add(new JMenuItem(visualize));
                    int variantIndex = table.convertRowIndexToModel(table.getSelectedRow());
                    final VariantStored variant = model.getVariant(variantIndex);
                    // The Ensembl info action is added only when the custom known name passes the
                    // RS check.
                    if (VariantTools.isRSValid(variant.getCustomKnownName())) {
                        VariantInfoManager manager = new VariantInfoManager(variant.getChromosome());
                        EnsemblSearchPlugin plugin = new EnsemblSearchPlugin(manager);
                        menu.add(plugin.createVariantInfoAction(variant, null));
                    }
                    JMenu sangerMenu = new JMenu("Sanger");
                    sangerMenu.setIcon(Icons.getSanger());

                    // Reference is resolved once while building the menu and captured by the
                    // Sanger actions; it may be null.
                    final FrameWorkReference reference = getReference(variant,
                            model.getAlignmentId(variantIndex));

                    final AbstractAction primer3Action = new AbstractAction("Primer3 analysis", Icons.getWeb()) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            try {
                                Reference ref = ReferenceFactory.createReference(
                                        reference.getAbsoluteFile(), reference.getChromosomeName(),
                                        reference.getGene(), reference.getOffset());
                                SangerTools.openPrimers(ref, variant.getPosition());
                            } catch (FileNotFoundException e2) {
                                Utils.logException(e2);
                            }

                        }
                    };
                    sangerMenu.add(primer3Action);
                    // Primer3 is enabled only when a reference was found and its file exists on
                    // disk.
                    primer3Action.setEnabled(reference != null && new File(reference.getAbsoluteFile()).exists());

                    JMenuItem addSangerItem = new JMenuItem(addSanger);
                    addSangerItem.setEnabled(canModify);
                    sangerMenu.add(addSangerItem);
                    List<String> sangerFiles = variant.getSangerFiles();
                    if (sangerFiles.size() > 0) {
                        sangerMenu.addSeparator();

                        for (final String file : sangerFiles) {
                            final File realFile = new File(file);
                            AbstractAction sangerAction = new AbstractAction("Open " + realFile.getName(),
                                    Icons.getSanger()) {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                    // Builds a reference from the stored file, chromosome, gene
                                    // and offset, opens the Sanger trace at the variant position
                                    // and then closes the reference.
                                    if (reference != null) {
                                        try {
                                            Reference ref = ReferenceFactory.createReference(
                                                    reference.getAbsoluteFile(), reference.getChromosomeName(),
                                                    reference.getGene(), reference.getOffset());
                                            SangerTools.openSanger(file, variant.getPosition(), ref);
                                            ref.close();
                                        } catch (FileNotFoundException e2) {
                                            Utils.logException(e2);
                                        }
                                    } else {
                                        System.out
                                                .println("Could not find reference for " + variant.getChromosome());
                                    }
                                }

                            };
                            // Each trace entry is enabled only when its file exists and a
                            // reference is known.
                            sangerAction.setEnabled(realFile.exists() && reference != null);
                            sangerMenu.add(sangerAction);
                        }
                        sangerMenu.addSeparator();
                        JMenuItem clearItem = new JMenuItem(new AbstractAction("Clear files",
                                Icons.getDeleteIcon()) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Clears the Sanger files of the row captured when the menu was
                                // built.
                                model.clearSangerFIles(variantIndex);
                            }
                        });
                        clearItem.setEnabled(canModify);
                        sangerMenu.add(clearItem);
                    }

                    menu.add(sangerMenu);
                }
                menu.add(new JMenuItem(report));
                menu.addSeparator();

                JMenuItem validationItem = new JMenuItem(validate);

                JMenuItem rejectItem = new JMenuItem(reject);
                // Labels follow the combined state of the selection; for any state other than
                // Neutral the validate item is relabelled "Reset validation".
                ValidationState validated = getValidationState();
                if (validated == ValidationState.Neutral) {
                    validationItem.setText("Validate");
                    validationItem.setIcon(Icons.getYes());
                    rejectItem.setText("Reject");
                    rejectItem.setIcon(Icons.getNo());
                } else {
                    validationItem.setText("Reset validation");
                }
                validationItem.setEnabled(canModify);
                rejectItem.setEnabled(canModify);
                menu.add(createTypeChangeMenu());
                menu.add(validationItem);
                menu.add(rejectItem);
                menu.addSeparator();
                menu.add(new JMenuItem(delete));
                // Enables or disables the shared delete action itself, not only this menu item.
                delete.setEnabled(canModify);
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    };

    /**
     * Looks up a reference by the variant's chromosome and gene first; if none matches, falls back
     * to the reference file of the variant's alignment. Returns null when both fail or the
     * alignment id is unknown.
     */
    @SuppressWarnings("deprecation")
    private FrameWorkReference getReference(VariantStored variant, String alignmentId) {
        FrameWorkReference reference;
        reference = controller.getReferences().getReference(variant.getChromosome(), variant.getGene());
        if (reference == null) {
            ReferenceAlignment alignment = controller.getPatients().getAlignment(alignmentId);
            if (alignment != null) {
                reference = controller.getReferences().getReferenceByFile(alignment.getReference());
            }
        }
        return reference;
    }

    /**
     * Registers with the patients store before building the UI, so later patient changes trigger
     * refreshes.
     */
    public PatientDisplay(FrameWorkController controller, DataUpdatedListener main) {
        this.controller = controller;
        this.main = main;
        controller.getPatients().addChangeListener(this);
        setupContent();
    }

    /**
     * Builds the panel top to bottom: information line with gender, name and ID fields, parent
     * combos, phenotype field with add button, then the variants table and the hidden progress
     * bar.
     */
    private void setupContent() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        genderBox = new GenderSelector();
        genderBox.setMaximumSize(new Dimension(200, 50));
        // Gender selection changes arrive through contentsChanged and so reach triggerUpdate.
        genderBox.getModel().addListDataListener(this);

        add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Information")),
                Box.createHorizontalGlue(), new JLabel("Gender: "), genderBox));

        firstName = new JTextField();
        firstName.getDocument().addDocumentListener(this);
        firstName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        lastName = new JTextField();
        lastName.getDocument().addDocumentListener(this);

        lastName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        patientId = new JTextField();
        patientId.getDocument().addDocumentListener(this);
        patientId.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        add(SwingTools.createLine(new JLabel("First name: "), firstName, new JLabel("Last name: "), lastName,
                new JLabel("ID: "), patientId));
        father.setMaximumSize(new Dimension(200, 50));
        mother.setMaximumSize(new Dimension(200, 50));

        JLabel fatherLabel = new JLabel("Father");
        fatherLabel.setIcon(Icons.getMaleIcon());
        JLabel motherLabel = new JLabel("Mother");
        motherLabel.setIcon(Icons.getFemaleIcon());
        add(SwingTools.createLine(fatherLabel, father, motherLabel, mother));

        phenotype = new JTextField();
        phenotype.getDocument().addDocumentListener(this);
        phenotype.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        JLabel phenotypeLabel = new JLabel("Phenotype: ");
        phenotypeLabel.setToolTipText("Format information like this: OMIM:1234 OMIM:332 ORPHA:4422");

        add(SwingTools.createLine(phenotypeLabel, phenotype, new JButton(addPhenotype)));

        add(SwingTools.createHorizontalSeparator());
        add(SwingTools.createLine(SwingTools.boldenJLabel("Variants"), Box.createHorizontalGlue(),
                new JButton(reportAll)));
        model = new KnownVariantsModel(controller.getKnownVariants());
        table = TableModel.createTable(model);
        // Mouse clicks on the table run the popup action, which builds the context menu.
        table.addMouseListener(new TableMouseListener(null, popup));
        table.setRowSorter(new TableRowSorter<TableModel>(model));

        // Toggling once on the chromosome column gives an initial sort by that column.
        table.getRowSorter().toggleSortOrder(KnownVariantsModel.CHR);
        copyTool = new JTableExcelCopyTool(table);

        add(new JScrollPane(table));

        add(variantLoadingProgress);
        variantLoadingProgress.setIndeterminate(true);
        variantLoadingProgress.setVisible(false);

    }

    /**
     * Queues a refresh on the event thread unless one is already pending. The flag is raised
     * before queueing, so edit notifications arriving before the refresh runs are ignored.
     */
    private void updateContent() {
        if (!updating) {

            updating = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The patient may have been cleared by the time this runs; the flag must still
                    // be reset or later refreshes would never be queued.
                    if (patient == null) {
                        updating = false;
                        return;
                    }
                    boolean enabled = !controller.getProject().isReadOnly();

                    variantLoadingProgress.setVisible(true);

                    // The previous loader is interrupted and remembered so the new loader can wait
                    // for it; the table is emptied immediately so stale variants are not shown.
                    final Thread previousLoader = variantLoadingThread;
                    if (variantLoadingThread != null) {
                        variantLoadingThread.interrupt();
                        variantLoadingThread = null;
                    }
                    model.setPatient(null, null);
                    variantLoadingThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            if (previousLoader != null) {
                                // An interrupted loader still waits for its predecessor, so the
                                // next loader, which joins this one, never overlaps an older one.
                                boolean interrupted = false;
                                while (previousLoader.isAlive()) {
                                    try {
                                        previousLoader.join();
                                    } catch (InterruptedException e) {
                                        interrupted = true;
                                    }
                                }
                                if (interrupted) {
                                    return;
                                }
                            }
                            // Reloads the shared known-variants store off the event thread; the
                            // table model is updated later on the event thread.
                            controller.getKnownVariants().reload();
                            // An interrupted loader skips the table update, leaving it and the
                            // progress bar to the newer loader.
                            if (!Thread.currentThread().isInterrupted()) {
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        model.setKnownVariants(controller.getKnownVariants());
                                        // The patient is checked again because it can change or be
                                        // cleared while the reload runs.
                                        if (patient != null) {
                                            model.setPatient(controller.getProject()
                                                    .getProjectLocation(),
                                                    patient.getPatientIdInternal());
                                        }
                                        variantLoadingProgress.setVisible(false);
                                    }
                                });
                            }
                        }
                    }, "Patient variants loader");
                    variantLoadingThread.start();

                    // Fields are filled while updating is still true, so the resulting document
                    // and list events do not report a change.
                    patientId.setText(patient.getPatientId());
                    patientId.setEnabled(enabled);
                    phenotype.setText(patient.getPhenotype());
                    phenotype.setEditable(enabled);
                    phenotype.setEnabled(enabled);

                    firstName.setText(patient.getFirstName());
                    firstName.setEnabled(enabled);
                    lastName.setText(patient.getLastName());
                    lastName.setEnabled(enabled);
                    genderBox.setSelectedItem(patient.getGender());
                    genderBox.setEnabled(enabled);

                    // Fresh parent models are built on each refresh from the current patient list,
                    // so listeners are added to the new models below.
                    father.setModel(new DefaultComboBoxModel<Patient>(getPossibleParents(true)));
                    mother.setModel(new DefaultComboBoxModel<Patient>(getPossibleParents(false)));

                    mother.getModel().addListDataListener(me);
                    father.getModel().addListDataListener(me);
                    // Parents are selected after the listeners are attached, but the events are
                    // ignored because updating is still set.
                    selectCorrectParent(patient.getFatherId(), father);
                    selectCorrectParent(patient.getMotherId(), mother);

                    mother.setEnabled(enabled);
                    father.setEnabled(enabled);
                    updating = false;

                }
            });
        }
    }

    /**
     * Creates a new placeholder patient on every call; it is appended as the last parent option.
     */
    private Patient getUnknownPatient() {
        return new Patient("Unknown");
    }

    /**
     * Selects the first option whose internal id equals the given id, treating a null internal id
     * as empty. If none matches, the last option, which getPossibleParents always makes the
     * Unknown placeholder, is selected.
     */
    private void selectCorrectParent(String id, JComboBox combobox) {
        ComboBoxModel model = combobox.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            Patient patient = (Patient) model.getElementAt(i);
            String internalId = patient.getPatientIdInternal();
            internalId = internalId == null ? "" : internalId;

            if (internalId.equals(id)) {
                combobox.setSelectedIndex(i);
                return;
            }
        }
        combobox.setSelectedIndex(model.getSize() - 1);
    }

    /**
     * Father candidates are all other patients not marked Female, mother candidates all not marked
     * Male, so patients with any other gender appear in both lists. The shown patient is excluded
     * by identity, and the Unknown placeholder is always appended last.
     */
    private Patient[] getPossibleParents(boolean father) {
        List<Patient> allPatients = controller.getPatients().getPatients();
        List<Patient> candidates = new ArrayList<Patient>();
        for (Patient patientTemp : allPatients) {
            if (patient != patientTemp
                    && (father && !patientTemp.getGender().equals(Patient.Gender.Female)
                            || (!father && !patientTemp.getGender().equals(Patient.Gender.Male)))) {

                candidates.add(patientTemp);
            }
        }
        candidates.add(getUnknownPatient());
        return candidates.toArray(new Patient[0]);
    }

    /**
     * Pending edits of the previous patient are saved before switching, since the fields are
     * reused for the new entry.
     */
    @Override
    public void setDataEntry(List<Patient> entries) {
        if (patient != null && isSaveNeeded()) {
            save();
        }
        Patient entry = null;
        // Only a single-entry selection is shown; for zero or several entries the patient becomes
        // null and the fields keep their last content without a refresh.
        if (entries != null && entries.size() == 1) {
            entry = entries.get(0);
        }
        this.patient = entry;
        if (entry != null) {
            updateContent();
        }
    }

    /**
     * Compares each field and both parent selections with the patient; requires a non-null patient
     * and non-null patient strings. Parent ids go through getParentId, so the Unknown choice
     * compares as an empty id.
     */
    @Override
    public boolean isSaveNeeded() {
        if (!patient.getGender().equals(genderBox.getSelectedItem()))
            return true;
        if (!patient.getPatientId().equals(patientId.getText()))
            return true;
        if (!patient.getFirstName().equals(firstName.getText()))
            return true;
        if (!patient.getLastName().equals(lastName.getText()))
            return true;
        if (!patient.getPhenotype().equals(phenotype.getText()))
            return true;

        if (!patient.getFatherId().equals(getParentId(father)))
            return true;
        if (!patient.getMotherId().equals(getParentId(mother)))
            return true;
        return false;
    }

    /**
     * Copies all fields into the patient with updating set, so change notifications caused by the
     * setters neither report edits nor queue a refresh; the main listener is told once at the end.
     */
    @Override
    public void save() {
        updating = true;
        patient.setGender(genderBox.getSelectedGender());
        patient.setPatientId(patientId.getText());
        patient.setFirstName(firstName.getText());
        patient.setLastName(lastName.getText());
        patient.setPhenotype(phenotype.getText());
        patient.setMotherId(getParentId(mother));
        patient.setFatherId(getParentId(father));
        updating = false;
        main.dataUpdated(this);
    }

    /**
     * Returns the selected parent's internal id, or an empty string when nothing is selected or
     * the id is null.
     */
    private String getParentId(JComboBox combobox) {
        Patient parent = (Patient) combobox.getSelectedItem();
        if (parent != null) {
            String id = parent.getPatientIdInternal();
            if (id == null) {
                id = "";
            }
            return id;
        }
        return "";
    }

    /**
     * Any change in the patients store refreshes the panel while a patient is shown, whatever node
     * changed.
     */
    @Override
    public void patientDataChanged(DefaultMutableTreeNode source, DefaultMutableTreeNode child, int index,
            int type) {
        if (patient != null) {
            updateContent();
        }
    }

    /**
     * Reports to the main listener only when not filling fields programmatically and the fields
     * actually differ from the stored patient.
     */
    private void triggerUpdate() {
        if (!updating && patient != null) {
            if (isSaveNeeded()) {
                main.dataUpdated(this);
            }
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        triggerUpdate();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        triggerUpdate();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        triggerUpdate();
    }

    /**
     * Combo-box selection changes arrive here as contents changes of the gender and parent models.
     */
    @Override
    public void contentsChanged(ListDataEvent arg0) {
        triggerUpdate();
    }

    @Override
    public void stateChanged(ChangeEvent arg0) {
        triggerUpdate();
    }

    @Override
    public void intervalAdded(ListDataEvent arg0) {
        // not needed

    }

    @Override
    public void intervalRemoved(ListDataEvent arg0) {
        // not needed

    }

    @Override
    public void reloaded() {
        // not needed

    }

    /**
     * Appends the IDs of the chosen phenotypes to the current text, separated by single spaces;
     * e.g. "OMIM:1234" plus two selections X and Y gives "OMIM:1234 X Y". Setting the text fires
     * the document listeners, so the edit is reported like a typed one.
     */
    @Override
    public void changed(PhenotypeBrowser obj) {
        String existingPhenotypes = this.phenotype.getText();
        for (Phenotype phenotype : obj.getSelected()) {
            if (!existingPhenotypes.isEmpty()) {
                existingPhenotypes += " ";
            }
            existingPhenotypes += phenotype.getID();
        }
        this.phenotype.setText(existingPhenotypes);
    }
}
