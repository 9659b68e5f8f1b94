/*
 * Shows the project's patients, their reads, raw alignments and reference alignments as a Swing
 * tree backed by PatientExplorerModel, with a project title label above it. Mouse clicks and key
 * bindings on the tree drive the panel: a right click builds a fresh popup menu out of shared
 * AbstractAction fields, enabling each one from the project's read-only flag and the current
 * selection, and a double click visualizes a reference alignment. Every action reads the tree
 * selection at the moment it runs, then either edits the patient data objects directly or hands
 * the work to the controller as a plugin, dialog or viewer. The panel listens to the controller's
 * patient data so it can expand affected paths, and it forwards every selection change back to the
 * controller.
 */
package genetics.apps.framework.gui;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.compressor.FastzCompressorJob;
import genetics.apps.framework.data.external.merger.BAMBestMerger;
import genetics.apps.framework.data.external.merger.BAMMerger;
import genetics.apps.framework.data.internal.interfaces.PatientDataChangeListener;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.patients.ngs.VariantsInfoEntry;
import genetics.apps.framework.gui.tools.export.AlignmentExportDialog;
import genetics.apps.framework.gui.tools.importer.alignment.AlignmentImporter;
import genetics.apps.framework.gui.tools.references.refAdder.ReferenceAdder;
import genetics.apps.framework.gui.tools.statistics.alignment.AlignmentStatistics;
import genetics.apps.framework.gui.tools.statistics.alignment.AlignmentStatisticsDebug;
import genetics.apps.framework.gui.tools.statistics.raw.ReadStatistics;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.dialog.NumberDialogCallback;
import genetics.lib.gui.dialog.NumberInputDialog;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;
import genetics.lib.tools.enums.ValidationState;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Explorer component that represents all patients, reads and alignments in a tree view.
 */
public final class PatientExplorer extends JPanel implements MouseListener, TreeSelectionListener, PatientDataChangeListener {

    /**
     * Supplies patients, project, configuration, references and regions of interest, and receives
     * selection changes, plugin runs and visualization requests.
     */
    private final FrameWorkController controller;

    /**
     * View whose selection paths every action reads when it runs; the shared actions keep no
     * selection of their own.
     */
    private final JTree tree;
    /**
     * Root of this model holds the Patient nodes; select-all, the used-file check and the move
     * menus all walk down from it.
     */
    private final PatientExplorerModel model;

    /**
     * Text and tooltip are refreshed by reloaded(), which the constructor calls once and the
     * patient-data listener can call again.
     */
    private final JLabel title;

    /**
     * Constructor of the PatientExplorer.
     * @param controller to access current framework information
     */
    public PatientExplorer(final FrameWorkController controller) {
        this.controller = controller;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        title = new JLabel();
        add(SwingTools.createLeftAlignedLine(title));

        // The model must exist before the JTree, which is built over it on the next step.
        model = new PatientExplorerModel(controller);

        tree = new JTree(this.model);
        tree.setExpandsSelectedPaths(true);

        tree.setCellRenderer(new PatientTreeRenderer());
        // Discontiguous selection lets patients, reads and alignments from different branches be
        // selected together; the right-click menu then decides from their types which group
        // actions to offer.
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.addMouseListener(this);
        // With the root hidden, the top-level rows are the patients themselves.
        tree.setRootVisible(false);

        tree.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Listening on the selection model means keyboard and programmatic selection changes (such
        // as selectAll) reach the controller as well as mouse clicks.
        tree.getSelectionModel().addTreeSelectionListener(this);

        final JScrollPane scroll = new JScrollPane(tree);

        add(scroll);

        // The action fields used here are already set, because Java runs field initializers before
        // the constructor body, even though they are declared further down.
        final KeyStroke del = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        tree.getInputMap().put(del, "delete");
        tree.getActionMap().put("delete", delete);

        final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        tree.getInputMap().put(enter, "enter");
        tree.getActionMap().put("enter", expand);

        final KeyStroke ctrlf = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK);
        tree.getInputMap().put(ctrlf, "search");
        tree.getActionMap().put("search", search);

        // Ctrl+S mirrors the underlined "S" of the popup's "Select all" item and selects every
        // node of the same class as the single selected one.
        final KeyStroke selectAll = KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK);
        tree.getInputMap().put(selectAll, "select");
        tree.getActionMap().put("select", selectElement);


        // Registers for patient data changes first, then fills the title, which needs the
        // controller's project to be available.
        this.controller.getPatients().addChangeListener(this);
        reloaded();
    }

    /**
     * Returns the selected nodes that are FrameWorkBaseElement instances, in the order of the
     * selection paths; with nothing selected JTree gives null, so an empty list is returned
     * instead.
     */
    private List<FrameWorkBaseElement> getSelectedNodes() {
        final TreePath[] paths = tree.getSelectionPaths();
        if (paths == null) {
            return Collections.emptyList();
        }

        final List<FrameWorkBaseElement> nodes = new ArrayList<>();
        for (final TreePath path : paths) {
            if (path.getLastPathComponent() instanceof FrameWorkBaseElement) {
                nodes.add((FrameWorkBaseElement) path.getLastPathComponent());
            }
        }
        return nodes;
    }

    /**
     * Offers "Invalidate" when at least one selected node is Validated and "Validate" otherwise;
     * both run the same per-node toggle. For example, with one validated and one neutral node,
     * "Invalidate" appears and running it makes the first Neutral and the second Validated.
     */
    private void addValidationAction(final JPopupMenu menu, final boolean readOnly) {
        if (hasOneValidatedSelection()) {
            invalidate.setEnabled(!readOnly);
            menu.add(new JMenuItem(invalidate));
        } else {
            validate.setEnabled(!readOnly);
            menu.add(new JMenuItem(validate));
        }
    }

    /**
     * The three actions are shared instances, so their enabled state is set here on every menu
     * build and stays until the next build changes it.
     */
    private void createPatientMenu(final JPopupMenu menu, final boolean readOnly) {
        menu.add(new JMenuItem(addRead));
        menu.add(new JMenuItem(importAlignment));
        menu.add(new JMenuItem(addVariants));

        addRead.setEnabled(!readOnly);
        importAlignment.setEnabled(!readOnly);
        addVariants.setEnabled(!readOnly);
    }

    /**
     * Builds one entry per root child other than the read's current parent, casting each child to
     * Patient; the chosen action removes the read from its current patient before adding it to the
     * target.
     */
    private JMenu createMoveReadMenu(final PatientRawData entry, final boolean readOnly) {
        final JMenu moveMenu = new JMenu("Move to");
        for (int i = 0; i < controller.getPatients().getRoot().getChildCount(); i++) {
            final Patient patient = (Patient) controller.getPatients().getRoot().getChildAt(i);
            if (entry.getParent() != patient) {
                final AbstractAction move = new AbstractAction(patient.getName(),
                        Icons.getPatientIcon()) {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void actionPerformed(final ActionEvent actionEvent) {
                        final Patient parent = entry.getPatient();
                        parent.removeRead(entry);
                        patient.addRead(entry);
                    }
                };

                moveMenu.add(new JMenuItem(move));
            }
        }

        // disable if no second entry is available.
        if (controller.getPatients().getRoot().getChildCount() == 1 || readOnly) {
            moveMenu.setEnabled(false);
        }

        return moveMenu;
    }

    /**
     * Finds the patient root through the first alignment, so an empty list is rejected first;
     * every read of every patient becomes an entry labelled "patient/read", including the read
     * that already holds the alignments.
     */
    private JMenu createMoveAlignmentsMenu(final List<RawDataAlignment> alignments, final boolean readOnly) {
        final JMenu moveMenu = new JMenu("Move to");
        if (readOnly || alignments.size() == 0) {
            moveMenu.setEnabled(false);
            return moveMenu;
        }

        final TreeNode root = alignments.get(0).getRawData().getPatient().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Patient) {
                final Patient patient = (Patient) root.getChildAt(i);

                final List<PatientRawData> reads = patient.getReads();
                for (final PatientRawData read : reads) {
                    moveMenu.add(new AbstractAction(patient.getName() + "/" + read.getName()) {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void actionPerformed(final ActionEvent actionEvent) {
                            // Each alignment is detached from its own raw data before being
                            // attached to the chosen read, so alignments coming from several reads
                            // all end up under one target.
                            for (final RawDataAlignment alignment : alignments) {
                                final PatientRawData parent = alignment.getRawData();
                                parent.removeRawDataAlignment(alignment);
                                read.addRawDataAlignment(alignment);
                            }
                        }
                    });
                }
            }
        }


        return moveMenu;
    }

    /**
     * Label and icon come from the sequencing type; the returned action sets that type on every
     * entry in the list it was built with, so the list is fixed at menu build time.
     */
    private AbstractAction createDatatypeChangeAction(final SequencingType type, final List<PatientRawData> entries) {
        final ImageIcon icon = type.icon;
        return new AbstractAction(type.toString(), icon) {

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                for (final PatientRawData entry : entries) {
                    entry.setDataType(type);
                }
            }
        };
    }

    private void createReadMenu(final JPopupMenu menu, final boolean readOnly, final PatientRawData entry) {

        // Statistics depends on whether the read was imported and ignores the read-only flag,
        // since viewing statistics does not change the project.
        statistics.setEnabled(!entry.isImported());
        menu.add(statistics);
        addAlignment.setEnabled(!readOnly);
        menu.add(addAlignment);
        compress.setEnabled(!readOnly);
        menu.add(compress);

        // The datatype submenu appears only when advanced options are on, and offers DNA, RNA and
        // DNA_Meth for this single read.
        if (controller.getConfig().useAdvancedOptions()) {
            final JMenu changeDataType = new JMenu("Change datatype");
            changeDataType.add(createDatatypeChangeAction(SequencingType.DNA, Arrays.asList(entry)));
            changeDataType.add(createDatatypeChangeAction(SequencingType.RNA, Arrays.asList(entry)));
            changeDataType.add(createDatatypeChangeAction(SequencingType.DNA_Meth, Arrays.asList(entry)));
            menu.add(changeDataType);
        }
        menu.add(createMoveReadMenu(entry, readOnly));
    }

    /**
     * Menu starts disabled and is enabled only once at least one gene entry has been added, so
     * alignments without a reference chromosome or without matching genes leave it greyed out.
     */
    private JMenu createOpenRoIMenu(final List<ReferenceAlignment> entries) {
        final JMenu roiMenu = new JMenu("Open on RoI");
        roiMenu.setIcon(Icons.getRois());
        roiMenu.setEnabled(false);

        for (final ReferenceAlignment entry : entries) {
            final Chromosome chromosome = entry.getReferenceChromosome();
            if (chromosome != null) {
                final JMenu chrMenu = new JMenu("Chr. " + chromosome.getName());
                // Each gene is identified by an index pair into the regions of interest, which is
                // passed back to look up its gene name, transcript id and label.
                final List<Pair<Integer, Integer>> genes =
                        controller.getRegionsOfInterest().genesOnChromosome(chromosome);

                for (final Pair<Integer, Integer> index : genes) {
                    final String geneName = controller.getRegionsOfInterest().getSourceGeneName(index.a, index.b);
                    final String transcriptId = controller.getRegionsOfInterest().getSourceTranscriptId(index.a, index.b);

                    // An alignment with an empty reference gene lists every region on its
                    // chromosome; otherwise only regions whose gene name equals that reference
                    // gene are listed.
                    if (entry.getReferenceGene().isEmpty() || geneName.equals(entry.getReferenceGene())) {
                        final JMenuItem menuItem = new JMenuItem(new AbstractAction(
                                controller.getRegionsOfInterest().getSourceName(index.a, index.b), Icons.getViewerIcon16()) {
                            @Override
                            public void actionPerformed(final ActionEvent actionEvent) {
                                controller.visualizeAlignment(entry, geneName, transcriptId);
                            }
                        });

                        // With one alignment the entries go straight into the RoI menu; with
                        // several they are grouped in a submenu per alignment's chromosome.
                        if (entries.size() > 1) {
                            chrMenu.add(menuItem);
                        } else {
                            roiMenu.add(menuItem);
                        }

                        roiMenu.setEnabled(true);
                    }
                }
                // The chromosome submenu is added whenever the chromosome has any genes, even if
                // the gene filter above kept none of them.
                if (entries.size() > 1 && genes.size() > 0) {
                    roiMenu.add(chrMenu);
                }
            }
        }

        return roiMenu;
    }


    /**
     * Wraps the single alignment in a list, so its RoI entries land directly in the top RoI menu;
     * "Visualize" is enabled only when the alignment reports that opening is possible.
     */
    private void createAlignmentMenu(final JPopupMenu menu, final boolean readOnly, final ReferenceAlignment entry) {

        menu.add(open);
        menu.add(export);

        final List<ReferenceAlignment> alignment = new ArrayList<>();
        alignment.add(entry);

        menu.add(createOpenRoIMenu(alignment));
        open.setEnabled(entry.isOpenPossible());
    }

    /**
     * The RoI menu is built from all reference alignments under this raw alignment, so with more
     * than one of them the entries are grouped by chromosome.
     */
    private void createRawAlignmentMenu(final JPopupMenu menu, final boolean readOnly, final RawDataAlignment element) {
        menu.add(alignmentStatistics);
        addReference.setEnabled(!readOnly);
        menu.add(addReference);
        menu.add(createOpenRoIMenu(element.getAlignments()));

        // move
        final List<RawDataAlignment> alignments = new ArrayList<>();
        alignments.add(element);
        menu.add(createMoveAlignmentsMenu(alignments, readOnly));

        menu.add(duplicate);
    }

    /**
     * Walks the tree depth-first and adds a child after its descendants; matching uses the exact
     * runtime class, so subclasses of the given type are not collected, and only
     * DefaultMutableTreeNode nodes are kept because their getPath() is needed to build TreePaths.
     */
    private void collectTreePaths(final TreeNode node, final List<DefaultMutableTreeNode> collected, final Class<?> type) {
        for (int i = 0; i < node.getChildCount(); i++) {
            final TreeNode child = node.getChildAt(i);

            collectTreePaths(child, collected, type);
            if (child.getClass() == type && child instanceof DefaultMutableTreeNode) {
                collected.add((DefaultMutableTreeNode) child);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseClicked(final MouseEvent event) {
        // A left click acts only when exactly one element is selected; it either opens a reference
        // alignment on double click or, with Shift and Ctrl held, selects every node of that
        // element's class.
        if (event.getButton() == MouseEvent.BUTTON1) {
            final List<FrameWorkBaseElement> selected = getSelectedNodes();
            if (selected.size() != 1) {
                return;
            }

            if (event.getClickCount() == 2) {
                if (selected.get(0) instanceof ReferenceAlignment) {
                    // Reuses the "Visualize" action directly; it ignores its event argument, so
                    // passing null is enough.
                    open.actionPerformed(null);
                }

            } else if (event.isShiftDown() && event.isControlDown()) {
                final FrameWorkBaseElement element = selected.get(0);
                selectAll(element);
                event.consume();
            }
            return;

        } else if (event.getButton() != MouseEvent.BUTTON3) {
            return;
        }

        final boolean readOnly = controller.getProject().isReadOnly();
        // With no selection or a single one, a right click moves the selection to the row under
        // the pointer; a multi-selection is kept so the menu applies to the whole group.
        if (tree.getSelectionCount() <= 1) {
            tree.setSelectionRow(tree.getRowForLocation(event.getX(), event.getY()));
        }

        final JPopupMenu menu = new JPopupMenu();
        menu.add(new JMenuItem(addPatient));
        addPatient.setEnabled(!readOnly);

        // Adding patients is disabled once three or more patients exist, even in a writable
        // project.
        if (controller.getPatients().getPatients().size() >= 3) {
            addPatient.setEnabled(false);
        }

        if (tree.getSelectionCount() == 1 && tree.getSelectionPath() != null) {
            menu.addSeparator();
            // The single selected node's type picks which section of entries is added; the
            // select-all, validation, rename and delete entries follow for every type.
            final FrameWorkBaseElement element = (FrameWorkBaseElement) tree.getSelectionPath()
                    .getLastPathComponent();

            if (element instanceof Patient) {
                createPatientMenu(menu, readOnly);

            } else if (element instanceof PatientRawData) {
                createReadMenu(menu, readOnly, (PatientRawData) element);

            } else if (element instanceof ReferenceAlignment) {
                createAlignmentMenu(menu, readOnly, (ReferenceAlignment) element);

            } else if (element instanceof RawDataAlignment) {
                createRawAlignmentMenu(menu, readOnly, (RawDataAlignment) element);
            }

            menu.addSeparator();
            final JMenuItem selectAllItem = new JMenuItem();
            selectAllItem.setAction(new AbstractAction() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformed(final ActionEvent actionEvent) {
                    selectAll(element);
                }
            });
            // The underlined "S" matches the Ctrl+S binding that does the same selection.
            selectAllItem.setText("<html><u>S</u>elect all</html>");
            selectAllItem.setIcon(Icons.getSelectAll());
            menu.add(selectAllItem);
            menu.addSeparator();

            addValidationAction(menu, readOnly);
            menu.add(rename);
            rename.setEnabled(!readOnly);
            menu.add(delete);
            delete.setEnabled(!readOnly);
        } else if (tree.getSelectionCount() > 1) {
            menu.addSeparator();
            addValidationAction(menu, readOnly);

            // Merge and statistics are offered when every selected node is either a reference or a
            // raw alignment; getSelectedAlignments later expands raw alignments into their
            // reference alignments.
            if (areAllOfType(getSelectedNodes(), ReferenceAlignment.class, RawDataAlignment.class)) {
                menu.add(merge);
                merge.setEnabled(!readOnly);
                menu.add(alignmentStatistics);

            }
            // Raw alignments alone can also be moved.
            if (areAllOfType(getSelectedNodes(), RawDataAlignment.class)) {
                final List<RawDataAlignment> alignments = new ArrayList<>();
                for (final FrameWorkBaseElement element : getSelectedNodes()) {
                    alignments.add((RawDataAlignment) element);
                }
                menu.add(mergeBest);
                mergeBest.setEnabled(!readOnly);
                menu.add(createMoveAlignmentsMenu(alignments, readOnly));

            } else if (areAllOfType(getSelectedNodes(), PatientRawData.class)
                    && controller.getConfig().useAdvancedOptions()) {
                final JMenu changeDataType = new JMenu("Change datatype");
                final List<PatientRawData> entries = new ArrayList<>();
                for (final FrameWorkBaseElement element : getSelectedNodes()) {
                    entries.add((PatientRawData) element);
                }
                changeDataType.add(createDatatypeChangeAction(SequencingType.DNA, entries));
                changeDataType.add(createDatatypeChangeAction(SequencingType.RNA, entries));
                changeDataType.add(createDatatypeChangeAction(SequencingType.DNA_Meth, entries));
                menu.add(changeDataType);
            }

            menu.addSeparator();
            menu.add(new JMenuItem(delete));
            delete.setEnabled(!readOnly);
        }

        menu.show(tree, event.getX(), event.getY());
    }


    /**
     * Flips each selected node on its own: Validated becomes Neutral, and any other state becomes
     * Validated.
     */
    private void invertValidationOfSelection() {
        final List<FrameWorkBaseElement> nodes = getSelectedNodes();
        for (final FrameWorkBaseElement node : nodes) {
            if (node.getValidationStatus() == ValidationState.Validated) {
                node.validate(ValidationState.Neutral);
            } else {
                node.validate(ValidationState.Validated);
            }
        }
    }

    /**
     * Stops at the first Validated node; an empty selection gives false, so "Validate" is offered.
     */
    private boolean hasOneValidatedSelection() {
        final List<FrameWorkBaseElement> nodes = getSelectedNodes();
        for (final FrameWorkBaseElement node : nodes) {
            if (node.getValidationStatus() == ValidationState.Validated) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects all elements of the same type as the element parameter.
     * E.g. if the element is a read, all reads of all patients are selected!
     * @param element for type check
     */
    public void selectAll(final FrameWorkBaseElement element) {
        final List<DefaultMutableTreeNode> collected = new ArrayList<>();

        // Starts at the model root, which is never collected itself, and matches on the element's
        // exact class.
        collectTreePaths((TreeNode) model.getRoot(), collected, element.getClass());

        final List<TreePath> paths = new ArrayList<>();
        for (final DefaultMutableTreeNode node : collected) {
            final TreePath path = new TreePath(node.getPath());
            paths.add(path);
        }

        // Replacing the selection fires valueChanged, so the controller receives the new
        // selection; because the tree expands selected paths, the parents of the collected nodes
        // are opened.
        tree.getSelectionModel().setSelectionPaths(paths.toArray(new TreePath[0]));
    }

    /**
     * An element passes when it is an instance of any listed type, so subclasses count here,
     * unlike the exact-class match in collectTreePaths; an empty element list returns true.
     */
    private boolean areAllOfType(final List<FrameWorkBaseElement> elements,
            final Class<? extends FrameWorkBaseElement>... types) {
        for (final FrameWorkBaseElement element : elements) {
            boolean ok = false;
            for (final Class<? extends FrameWorkBaseElement> type : types) {
                if (type.isInstance(element)) {
                    ok = true;
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every element is a PatientRawData, and also for an empty list.
     */
    private boolean areAllReads(final List<FrameWorkBaseElement> elements) {
        for (final FrameWorkBaseElement element : elements) {
            if (!(element instanceof PatientRawData)) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseEntered(final MouseEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseExited(final MouseEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mousePressed(final MouseEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseReleased(final MouseEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueChanged(final TreeSelectionEvent event) {
        // Sends the whole current selection, not just the paths this event added or removed.
        controller.selectEntry(getSelectedNodes());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void patientDataChanged(final DefaultMutableTreeNode source,
            final DefaultMutableTreeNode child, final int index, final int type) {
        // Reacts only to change type 2 with a known source. If the index lies within the source's
        // children that child is expanded, otherwise the source itself is; for example, with three
        // children and index 3 the source node is expanded.
        if (type == 2 && source != null) {
            if (source.getChildCount() > index) {
                tree.expandPath(new TreePath(
                        ((DefaultMutableTreeNode) source.getChildAt(index)).getPath()));
            } else {
                tree.expandPath(new TreePath(source.getPath()));
            }
        }
    }

    /**
     * Opens the debug statistics dialog over the reference alignments gathered from the selection.
     */
    private final AbstractAction alignmentStatisticsDebug = new AbstractAction("Statistics Debug") {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final List<ReferenceAlignment> selected = getSelectedAlignments();
            final AlignmentStatisticsDebug dialog = new AlignmentStatisticsDebug(controller.getGui(), selected);
            dialog.showDialog();
        }
    };

    /**
     * Shown for single raw alignments and for alignment-only multi-selections; raw alignments in
     * the selection contribute all their reference alignments.
     */
    private final AbstractAction alignmentStatistics = new AbstractAction("Statistics",
            Icons.getCoverageCompareIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final List<ReferenceAlignment> selected = getSelectedAlignments();
            final AlignmentStatistics dialog = new AlignmentStatistics(controller.getGui(),
                    selected, controller,
                    controller.getRegionsOfInterest(),
                    controller.getProject(),
                    controller.getConfig()
            );
            dialog.showDialog();
        }
    };

    /**
     * Collects selected reference alignments plus all children of selected raw alignments into a
     * set, so selecting a raw alignment together with one of its own reference alignments yields
     * that reference alignment once. The HashSet gives no defined order to the result.
     */
    private List<ReferenceAlignment> getSelectedAlignments() {
        final Set<ReferenceAlignment> alignments = new HashSet<>();

        for (final FrameWorkBaseElement element : getSelectedNodes()) {
            if (element instanceof ReferenceAlignment) {
                alignments.add((ReferenceAlignment) element);
            } else if (element instanceof RawDataAlignment) {
                alignments.addAll(((RawDataAlignment) element).getAlignments());
            }
        }

        return new ArrayList<>(alignments);
    }

    /**
     * Keeps only selected raw alignments, deduplicated through a set, with no defined order.
     */
    private List<RawDataAlignment> getSelectedRawAlignments() {
        final Set<RawDataAlignment> alignments = new HashSet<>();

        for (final FrameWorkBaseElement element : getSelectedNodes()) {
            if (element instanceof RawDataAlignment) {
                alignments.add((RawDataAlignment) element);
            }
        }

        return new ArrayList<>(alignments);
    }

    /**
     * Copies the selected raw alignment through its copy constructor and attaches the copy to the
     * same raw data as the original.
     */
    private final AbstractAction duplicate = new AbstractAction("Duplicate", Icons.getCopyIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final TreePath path = tree.getSelectionPath();
            if (path.getLastPathComponent() instanceof RawDataAlignment) {
                final RawDataAlignment base = (RawDataAlignment) path.getLastPathComponent();
                base.getRawData().addRawDataAlignment(new RawDataAlignment(base));
            }
        }
    };

    /**
     * Asks for a name with "Merged" as default; a cancelled dialog gives null and an empty name
     * stops as well, otherwise a BAMMerger over the selected reference alignments is run through
     * the controller.
     */
    private final AbstractAction merge = new AbstractAction("Merge", Icons.getMergeIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final String name = JOptionPane.showInputDialog("Merged alignment name", "Merged");
            if (name != null && !name.isEmpty()) {
                 final List<ReferenceAlignment> selected = getSelectedAlignments();
                 final BAMMerger merger = new BAMMerger(selected, name);
                 controller.runPlugin(merger, true);
            }
        }
    };

    /**
     * Asks for a name first, then for the minimum number of alignments that must agree; the
     * selected raw alignments are captured before the number dialog, so the callback uses the
     * selection as it was when the dialog opened.
     */
    private final AbstractAction mergeBest = new AbstractAction("Best merge", Icons.getMergeIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final String name = JOptionPane.showInputDialog("Merged alignment name", "Merged");
            if (name != null && !name.isEmpty()) {
                final List<RawDataAlignment> selected = getSelectedRawAlignments();
                final NumberInputDialog input = new NumberInputDialog(new NumberDialogCallback() {

                    @Override
                    public void setValue(final Object value) {
                        // Cancel gives null and starts nothing.
                        if (value == null) {
                            return;
                        }
                        final BAMBestMerger merger = new BAMBestMerger(selected, name, controller.getReferences());
                        merger.setMinimumAlignments((Integer) value);
                        controller.runPlugin(merger, true);
                    }
                }, controller.getGui(), "Min alignments", AbstractDialog.DialogType.Framework, 0, 0, selected.size(), 1,
                    "Minimum of alignments that must agree");
                input.showDialog();
            }
        }
    };

    /**
     * Proposes a name derived from the last patient's name through Utils.increaseNameNumber; with
     * no patients the proposal is empty. A cancelled or empty answer adds nothing.
     */
    private final AbstractAction addPatient = new AbstractAction("New patient", Icons.getPatientIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            // lookup previous names
            List<Patient> patients = controller.getPatients().getPatients();
            String previousName = "";
            if (patients.size() > 0) {
                previousName = patients.get(patients.size() - 1).getName();
                previousName = Utils.increaseNameNumber(previousName, 1);
            }

            final String name = JOptionPane.showInputDialog("New patient name", previousName);
            if (name != null && !name.isEmpty()) {
                controller.getPatients().addPatient(name);
            }
        }
    };

    /**
     * Works on the first selected path and does nothing unless it is a reference alignment; it is
     * also triggered by a left double click.
     */
    private final AbstractAction open = new AbstractAction("Visualize", Icons.getViewerIcon16()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final TreePath path = tree.getSelectionPath();
            if (path.getLastPathComponent() instanceof ReferenceAlignment) {
                final ReferenceAlignment align = (ReferenceAlignment) path.getLastPathComponent();
                controller.visualizeAlignment(align);
            }
        }
    };

    /**
     * Only offered for a single selection, so the first selection path is the node being renamed;
     * a cancelled or empty answer keeps the old name.
     */
    private final AbstractAction rename = new AbstractAction("Rename", Icons.getRenameIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final TreePath path = tree.getSelectionPath();
            if (path.getLastPathComponent() instanceof FrameWorkBaseElement) {
                final FrameWorkBaseElement patient =
                        (FrameWorkBaseElement) path.getLastPathComponent();
                final String name = JOptionPane.showInputDialog("Rename entry : " + patient.getName(), patient.getName());
                if (name != null && !name.isEmpty()) {
                    patient.setName(name);
                }
            }
        }
    };

    /**
     * Runs a FastzCompressorJob on the selected read through the controller, with false as the
     * second runPlugin argument, unlike the merges.
     */
    private final AbstractAction compress = new AbstractAction("Compress", Icons.getCompressIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final TreePath path = tree.getSelectionPath();
            if (path.getLastPathComponent() instanceof PatientRawData) {
                final FastzCompressorJob job =
                        new FastzCompressorJob((PatientRawData) path.getLastPathComponent());
                controller.runPlugin(job, false);
            }
        }
    };

    /**
     * Only offered for a single selected read, so the cast holds; the dialog gets the read's raw
     * source file and its paired file.
     */
    private final AbstractAction statistics = new AbstractAction("Statistics",
            Icons.getCoverageCompareIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {

            final TreePath path = tree.getSelectionPath();
            final PatientRawData read = (PatientRawData) path.getLastPathComponent();
            final ReadStatistics dialog = new ReadStatistics(controller.getGui(),
                    read.getRawSourceFile(), read.getRawSourceFilePair(),
                    controller.getConfig(),
                    read);
            dialog.showDialog();
        }
    };

    /**
     * Does not look at the selection; the importer dialog gets the controller and the main window.
     */
    private final AbstractAction importAlignment = new AbstractAction("Import alignment",
            Icons.getImportIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final AlignmentImporter importer = new AlignmentImporter(controller, controller.getGui());
            importer.showDialog();
        }
    };

    /**
     * Adds a new, empty raw-data entry with the given name to the selected patient; a cancelled or
     * empty name adds nothing.
     */
    private final AbstractAction addRead = new AbstractAction("Add raw Fastq", Icons.getDNAReadIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final TreePath path = tree.getSelectionPath();
            if (path.getLastPathComponent() instanceof Patient) {
                final String name = JOptionPane.showInputDialog("New read name");
                if (name != null && !name.isEmpty()) {
                    final Patient patient = (Patient) path.getLastPathComponent();
                    patient.addRead(new PatientRawData(name));
                }
            }
        }
    };

    /**
     * Adds a variants entry with the given name to the selected patient; a cancelled or empty name
     * adds nothing.
     */
    private final AbstractAction addVariants = new AbstractAction("Add variants", Icons.getVariantsIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final TreePath path = tree.getSelectionPath();
            if (path.getLastPathComponent() instanceof Patient) {
                final String name = JOptionPane.showInputDialog("New variants name");
                if (name != null && !name.isEmpty()) {
                    final Patient patient = (Patient) path.getLastPathComponent();
                    patient.addVariants(new VariantsInfoEntry(name));
                }
            }
        }
    };

    /**
     * Compares by identity against the last component of each selection path.
     */
    private boolean isElementSelected(final FrameWorkBaseElement element) {
        for (final TreePath path : tree.getSelectionPaths()) {
            if ((FrameWorkBaseElement) path.getLastPathComponent() == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes from the list every path still listed in the content of this element or its
     * descendants. A selected element is skipped with its whole subtree, because it is being
     * deleted. For example, if reads A and B both list file f and only A is selected, B's content
     * removes f from the list so f stays on disk.
     */
    private void removeUsedFilesFromElement(final FrameWorkBaseElement element,
            final List<String> filesToDelete) {
        // Stops descending once nothing is left to protect.
        if (filesToDelete.isEmpty()) {
            return;
        }

        if (!isElementSelected(element)) {
            for (final String file : element.getContent()) {
                if (filesToDelete.contains(file)) {
                    filesToDelete.remove(file);
                }
            }
            for (int i = 0; i < element.getChildCount(); i++) {
                removeUsedFilesFromElement((FrameWorkBaseElement) element.getChildAt(i), filesToDelete);
            }
        }
    }

    /**
     * Removes all files that are still used by unselected elements from the filesToDelete list.
     * @param filesToDelete which will be reduced to the unused files
     */
    private void removeUsedFiles(final List<String> filesToDelete) {
        // Scans from each patient under the root, so only files referenced by some unselected
        // element are kept off the delete list.
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            final FrameWorkBaseElement element = (FrameWorkBaseElement) root.getChildAt(i);
            removeUsedFilesFromElement(element, filesToDelete);
        }
    }

    /**
     * Deletion runs in order: collect the files the selected nodes would delete, drop those still
     * used elsewhere, ask the user, detach the nodes from their parents, then delete the files
     * only if the user agreed.
     */
    private final AbstractAction delete = new AbstractAction("Delete", Icons.getDeleteIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            // Does nothing without a selection or in a read-only project, which also covers the
            // Delete key when the menu item would be disabled.
            if (tree.getSelectionPaths() == null || controller.getProject().isReadOnly()) {
                return;
            }

            // Gathers each selected node's deletable files once, skipping empty paths.
            final List<String> filesToDelete = new ArrayList<>();
            for (final TreePath path : tree.getSelectionPaths()) {
                final FrameWorkBaseElement element = (FrameWorkBaseElement) path.getLastPathComponent();
                final List<String> fileList = element.getContentToDelete();

                for (final String file : fileList) {
                    if (!filesToDelete.contains(file) && !file.isEmpty()) {
                        filesToDelete.add(file);
                    }
                }
            }

            removeUsedFiles(filesToDelete);

            String message;
            String[] options;
            int type;
            String defaultOption;

            // The prompt lists at most 15 files; a path longer than 50 characters is shortened to
            // its first 23 and last 23 characters around "...", so a 60-character path shows as 49
            // characters.
            if (filesToDelete.size() > 0) {
                message = "Also delete associated files on the Harddisk?\n";
                for (int i = 0; i < filesToDelete.size() && i < 15; i++) {
                    String file = filesToDelete.get(i);
                    if (!file.isEmpty()) {
                        if (file.length() > 50) {
                            file = file.substring(0, 23) + "..."
                                    + file.substring(file.length() - 23);
                        }

                        message += file + "\n";
                    }
                }

                // More than 15 files are marked by trailing dots instead of being listed.
                if (filesToDelete.size() > 15) {
                    message += ".........";
                }

                // With files at stake the dialog offers Yes, No and Cancel, with Cancel as
                // default; without files only Yes and No, with No as default.
                options = new String[] {"Yes", "No", "Cancel"};
                type = JOptionPane.YES_NO_CANCEL_OPTION;
                defaultOption = options[2];
            } else {
                message = "Do you want to delete the selected entry?";
                options = new String[] {"Yes", "No"};
                type = JOptionPane.YES_NO_OPTION;
                defaultOption = options[1];
            }

            final int answer = JOptionPane.showOptionDialog(controller.getGui(), message, "Delete",
                    type, JOptionPane.QUESTION_MESSAGE, null, options, defaultOption);

            // Yes removes the nodes and, when there are files, deletes them. No removes the nodes
            // but keeps the files in the three-button case, and cancels everything in the
            // two-button case. Cancel or closing the dialog cancels everything.
            boolean deleteContent = false;
            if (answer == JOptionPane.YES_OPTION) {
                deleteContent = true;
            } else if (answer == JOptionPane.NO_OPTION) {
                if (type == JOptionPane.YES_NO_CANCEL_OPTION) {
                    deleteContent = false;
                } else {
                    return;
                }
            } else {
                return;
            }

            // Each node is detached from the owner found on its path: a patient from the patient
            // list, a read from its patient, a reference alignment from its raw alignment, and a
            // raw alignment from its read.
            for (final TreePath path : tree.getSelectionPaths()) {
                if (path.getLastPathComponent() instanceof Patient) {
                    final Patient patient = (Patient) path.getLastPathComponent();
                    controller.getPatients().removePatient(patient);

                } else if (path.getLastPathComponent() instanceof PatientRawData) {
                    final PatientRawData entry = (PatientRawData) path.getLastPathComponent();
                    final Patient patient = (Patient) path.getParentPath().getLastPathComponent();
                    patient.removeRead(entry);

                } else if (path.getLastPathComponent() instanceof ReferenceAlignment) {
                    final RawDataAlignment entry = (RawDataAlignment) path.getParentPath().getLastPathComponent();
                    entry.removeAlignment((ReferenceAlignment) path.getLastPathComponent());

                } else if (path.getLastPathComponent() instanceof RawDataAlignment) {
                    final PatientRawData entry = (PatientRawData) path.getParentPath().getLastPathComponent();
                    entry.removeRawDataAlignment((RawDataAlignment) path.getLastPathComponent());
                }
            }

            // Files are deleted only after the nodes are detached, and only the paths that
            // survived the used-file check.
            if (deleteContent) {
                deleteFiles(filesToDelete);
            }

            // Clears the controller's selection, since the deleted nodes may have been the
            // selected entries.
            controller.selectEntry(null);
        }
    };

    /**
     * Passes each path to FileTools.deleteFile in list order.
     */
    private void deleteFiles(final List<String> files) {
        for (final String file : files) {
            FileTools.deleteFile(file);
        }
    }

    /**
     * Only offered for a single selected read; adds a new raw alignment named "Alignments" under
     * it.
     */
    private final AbstractAction addAlignment = new AbstractAction("Add Alignment", Icons.getRawDataAlignmentIcon()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final PatientRawData entry =
                    (PatientRawData) tree.getSelectionPath().getLastPathComponent();
            entry.addRawDataAlignment(new RawDataAlignment("Alignments"));
        }
    };

    /**
     * Only offered for a single selected raw alignment; the ReferenceAdder dialog receives that
     * alignment as its target.
     */
    private final AbstractAction addReference = new AbstractAction("Add Reference", Icons.getFrameworkReferences()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final RawDataAlignment entry =
                    (RawDataAlignment) tree.getSelectionPath().getLastPathComponent();

            final ReferenceAdder adder = new ReferenceAdder(controller.getGui(), controller, entry);
            adder.showDialog();
        }
    };

    /**
     * Bound to Enter; expands the first selected path.
     */
    private final AbstractAction expand = new AbstractAction("Expand") {
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            tree.expandPath(tree.getSelectionPath());
        }
    };

    /**
     * Only offered for a single selected reference alignment, which is passed to the export
     * dialog.
     */
    private final AbstractAction export = new AbstractAction("Export", Icons.getExportIcon()) {
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            final ReferenceAlignment alignment = (ReferenceAlignment) tree.getSelectionPath().getLastPathComponent();
            final AlignmentExportDialog dialog = new AlignmentExportDialog(controller.getGui(), controller, alignment);
            dialog.showDialog();
        }
    };

    /**
     * Runs the same toggle as "Invalidate"; which of the two labels appears depends only on
     * whether any selected node is validated.
     */
    private final AbstractAction validate = new AbstractAction("Validate", Icons.getYes()) {
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            invertValidationOfSelection();
        }
    };

    /**
     * Shown when at least one selected node is validated; still flips every selected node
     * individually.
     */
    private final AbstractAction invalidate = new AbstractAction("Invalidate", Icons.getCloseIcon()) {
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            invertValidationOfSelection();
        }
    };

    /**
     * Bound to Ctrl+S; does nothing unless exactly one element is selected.
     */
    private final AbstractAction selectElement = new AbstractAction() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final List<FrameWorkBaseElement> elements = getSelectedNodes();
            if (elements.size() == 1) {
                selectAll(elements.get(0));
            }

        }
    };


    /**
     * Bound to Ctrl+F; only prints a line to standard output.
     */
    private final AbstractAction search = new AbstractAction() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            System.out.println("Search!");
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void reloaded() {
        // The title uses the project's best name, and the tooltip always shows its location. The
        // creation date is added only when it is positive, and the creating user only when it is
        // non-empty, and only inside that date branch.
        title.setText("Project : " + controller.getProject().getBestName());
        String tooltip = "<html>";
        tooltip += "Location: " + controller.getProject().getProjectLocation();
        final long creationDate = controller.getProject().getCreationDate();
        if (creationDate > 0) {
            tooltip += "<br>";
            tooltip += "Created: " + Utils.getMilisecondDate(creationDate);

            final String user = controller.getProject().getCreationUser();
            if (!user.isEmpty()) {
                tooltip += "<br>";
                tooltip += "By: " + user;
            }
        }
        tooltip += "</html>";
        title.setToolTipText(tooltip);
    }
}
