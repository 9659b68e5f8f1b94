/*
 * Dialog for viewing and editing the project's reference list held by the controller. A sortable
 * table shows the references through ReferencesModel. Selecting a row copies its fields into the
 * manual-import form, and a right-click popup offers delete, visualize and an Ensembl lookup. The
 * form's Add action registers one chromosome, or every sequence of a FASTA index when the
 * chromosome field is blank. Other buttons open an external importer or copy missing references
 * from another .ngs project, and each edit to the file field re-runs updateImporter, which decides
 * whether Add is enabled.
 */
package genetics.apps.framework.gui.tools.references;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.gui.tools.references.importer.ReferenceImporter;
import genetics.apps.framework.gui.widgets.filechooser.ProjectFileChooserSidePanel;
import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.data.reference.fasta.FastaIndexReader;
import genetics.lib.data.reference.meta.ReferenceMetaExtractorFactory;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class ReferenceManagerGui extends AbstractDialog implements ListSelectionListener, DocumentListener {

    private final FrameWorkController controller;

    private final JTextField species;
    private final JTextField version;
    private final JTextField chromosome;

    /**
     * Reference offset. The spinner model bounds it to 0..Integer.MAX_VALUE in steps of 1, so
     * negative offsets cannot be entered, and Add reads it back with an (int) cast of the boxed
     * value.
     */
    private final JSpinner position;

    private final JTextField file;

    private JTable table;

    private final ReferenceManagerGui me = this;

    public ReferenceManagerGui(JFrame root, FrameWorkController controller) {
        super(root, "Reference manager", DialogType.Framework);

        this.controller = controller;

        species = new JTextField();
        version = new JTextField();
        chromosome = new JTextField();
        position = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        file = new JTextField();
    }

    @Override
    protected void die() {
    }

    @Override
    protected JPanel content() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // Height is capped at 50 so the vertical BoxLayout does not stretch the single-line text
        // fields, while the unbounded width lets them fill the row.
        Dimension textMax = new Dimension(Integer.MAX_VALUE, 50);
        species.setMaximumSize(textMax);
        version.setMaximumSize(textMax);
        chromosome.setMaximumSize(textMax);
        file.setMaximumSize(textMax);

        // table
        ReferencesModel model = new ReferencesModel(controller.getReferences());
        // The model wraps the same ReferenceManagerXML the controller returns, so the model row
        // indices used elsewhere in this class can go straight to controller.getReferences().
        table = TableModel.createTable(model);
        table.addMouseListener(new TableMouseListener(null, popup));
        table.getSelectionModel().addListSelectionListener(this);
        // Registers the table for the model's whole-table refresh events, which the model fires
        // whenever the reference manager reports a data update.
        model.addListener(table);

        TableColumnModel cm = table.getColumnModel();
        // Header text and preferred widths come from parallel arrays in the model, indexed by
        // column, so the width array needs at least as many entries as the name array.
        for (int i = 0; i < model.getColumnNames().length; i++) {
            cm.getColumn(i).setHeaderValue(model.getColumnNames()[i]);
            cm.getColumn(i).setPreferredWidth(model.getPreferedSizes()[i]);
        }
        JScrollPane scroll = new JScrollPane(table);
        content.add(scroll);

        // manual importer
        content.add(new JSeparator());
        content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Manual import:"))));
        content.add(SwingTools.createLeftAlignedLine(new JLabel("Species"), species, new JLabel("Version"), version));
        content.add(SwingTools.createLeftAlignedLine(new JLabel("Chromosome"), chromosome, new JLabel("Position"), position));
        // The chooser offers .fasta and .fa files and starts in the project's base directory; the
        // Add button sits on the same line.
        content.add(SwingTools.createLeftAlignedLine(new JLabel("File"), file, new FileChooser(file,
                new String[]{
            ".fasta",
            ".fa"
        }, new File(controller.getProject().getBaseDirectory())), new JButton(add)));
        // Every change to the file text re-evaluates whether Add is enabled, whether it is typed,
        // set by the chooser or copied from a selected row.
        file.getDocument().addDocumentListener(this);

        // internet importer
        content.add(new JSeparator());
        content.add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("External import:")), Box.createHorizontalGlue(), new JButton(importer)));

        // import project
        content.add(new JSeparator());
        content.add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Import from existing project:")), Box.createHorizontalGlue(), new JButton(importProject)));

        content.add(new JSeparator());
        JButton closeButton = new JButton(escape);
        closeButton.setText("Close");
        closeButton.setIcon(Icons.getCloseIcon());
        content.add(SwingTools.createRightAlignedLine(closeButton));

        // Run once so that Add starts disabled while the file field is still empty.
        updateImporter();

        return content;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // getSelectedRow is -1 when the selection is cleared, for example after a delete; the form
        // then keeps its last values.
        if (table.getSelectedRow() >= 0) {
            // the view row has to be converted, the table may be sorted
            int i = table.convertRowIndexToModel(table.getSelectedRow());
            if (i >= 0) {
                FrameWorkReference ref = controller.getReferences().getReference(i);
                species.setText(ref.getSpecies());
                version.setText(ref.getVersion());
                // Setting the file text also fires the document listener, so Add becomes enabled
                // when the selected reference's file exists.
                file.setText(ref.getAbsoluteFile());
                chromosome.setText(ref.getChromosomeName());
                position.setValue(ref.getOffset());
            }
        }
    }

    private final AbstractAction importer = new AbstractAction("Import", Icons.getWeb()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            ReferenceImporter imp = new ReferenceImporter(dialog, controller);
            imp.showDialog();
        }
    };

    private final AbstractAction add = new AbstractAction("Add") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Species speciesTmp = Species.getSpecies(species.getText());

            // A blank chromosome means the whole FASTA file. Its index, generated first if needed,
            // lists every sequence, and one reference is added per sequence with the same species,
            // version, offset and file; an index with chr1, chr2 and chrM yields three references.
            // An IOException ends the loop, and references added before it remain.
            if (chromosome.getText().isEmpty()) {
                try {
                    FastaIndexReader index = new FastaIndexReader(new File(FastaIndexGenerator.generateIndexIfNeeded(file.getText())));
                    for (int i = 0; i < index.getSize(); i++) {
                        controller.addReference(speciesTmp, version.getText(), index.getName(i), (int) position.getValue(), file.getText());
                    }
                } catch (IOException ex) {
                    Utils.logException(ex);
                }
            } else {
                controller.addReference(speciesTmp, version.getText(), chromosome.getText(), (int) position.getValue(), file.getText());
            }
        }
    };

    private final AbstractAction delete = new AbstractAction("Delete", Icons.getDeleteIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Each selected view row is mapped to its model row because the table may be sorted;
            // the indices are passed in selection order, not sorted.
            int[] toBeRemoved = new int[table.getSelectedRows().length];
            for (int i = 0; i < toBeRemoved.length; i++) {
                int index = table.convertRowIndexToModel(table.getSelectedRows()[i]);
                toBeRemoved[i] = index;
            }
            controller.getReferences().removeReferences(toBeRemoved);
        }
    };

    private final AbstractAction visualize = new AbstractAction("Visualize", Icons.getViewerIcon16()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Acts on the row the popup was built for, and the dialog is hidden after the
            // reference is handed to the controller.
            int index = table.convertRowIndexToModel(table.getSelectedRow());
            controller.visualizeReference(controller.getReferences().getReference(index));
            hideDialog();
        }
    };

    private final AbstractAction openGeneDetails = new AbstractAction("Ensembl details", Icons.getDetailIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            FrameWorkReference ref = controller.getReferences().getReference(table.convertRowIndexToModel(table.getSelectedRow()));
            // The Ensembl search URL for the reference's species and version gets the gene id
            // appended directly.
            String searchUrl = GenesEnsembl.getGeneSearchUrlStatic(ref.getChromsome().getSpecies(), ref.getChromsome().getVersion());
            searchUrl += ref.getGeneId();
            SwingTools.openBrowser(searchUrl);
        }
    };

    private final AbstractAction importProject = new AbstractAction("Import", Icons.getOpenFile()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser fc = new JFileChooser();

            ArrayList<String> endings = new ArrayList<>();
            endings.add(".ngs");
            EndingFileFilter filter = new EndingFileFilter(endings);

            fc.setFileFilter(filter);
            fc.setAccessory(new ProjectFileChooserSidePanel(fc));

            int returnVal = fc.showOpenDialog(dialog);

            File file = null;
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                file = fc.getSelectedFile();

                // Only the reference list location and base directory are read from the other
                // project, which is closed before its references are loaded.
                XMLProject project = new XMLProject(file.getAbsolutePath(), true);
                String referenceFile = project.getReferenceLocation();
                String baseFolder = project.getBaseDirectory();
                project.closeProject();

                ReferenceManagerXML references = new ReferenceManagerXML(referenceFile);

                // collect the references of the other project
                Map<String, FrameWorkReference> otherReferences = new HashMap<>();
                // Keyed by absolute file path, so when the other project holds several references
                // to one file only the last one read survives.
                for (int i = 0; i < references.getReferences(); i++) {
                    FrameWorkReference reference = references.getReference(i);
                    otherReferences.put(reference.getAbsoluteFile(), reference);
                }

                // remove our references from this list
                for (int i = 0; i < controller.getReferences().getReferences(); i++) {
                    // References whose file this project already uses are dropped, whatever their
                    // chromosome or offset. For example, if the other project has a.fa and b.fa
                    // and this one has a.fa, only b.fa remains.
                    FrameWorkReference reference = controller.getReferences().getReference(i);
                    otherReferences.remove(reference.getAbsoluteFile());
                }

                // what do we need left?
                List<FrameWorkReference> others = new ArrayList<>(otherReferences.values());
                // Sorted with the manager's comparator so the additions arrive in a fixed order
                // rather than in hash order.
                Collections.sort(others, ReferenceManagerXML.REFERENCE_COMPARATOR);

                // rebase and add our missing references
                for (FrameWorkReference reference : others) {
                    // Each reference is rebased against the other project's base folder before it
                    // is added to this project's list.
                    reference.rebase(baseFolder);
                    controller.getReferences().addReference(reference);
                }
            }
        }
    };

    @SuppressWarnings("serial")
    private final AbstractAction popup = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent event) {
            // The mouse event is read from the action value stored under the key "event"; it
            // supplies the click position and the component for the menu.
            MouseEvent e = (MouseEvent) this.getValue("event");
            int i = table.rowAtPoint(e.getPoint());

            // rowAtPoint returns -1 for a click below the last row, and then no menu is shown.
            if (i >= 0) {
                int[] cols = table.getSelectedRows();
                boolean selected = false;
                for (int s : cols) {
                    if (s == i) {
                        selected = true;
                    }
                }
                // A right-click inside the current selection keeps a multi-selection, while a
                // click outside it replaces the selection with just that row.
                if (!selected) {
                    table.getSelectionModel().setSelectionInterval(i, i);
                }

                // create popup menu
                JPopupMenu menu = new JPopupMenu();
                // Row-specific items appear only for a single selection: the Ensembl item needs a
                // non-empty gene id, and Visualize needs the file to exist on disk.
                if (table.getSelectedRows().length == 1) {
                    FrameWorkReference ref = controller.getReferences().getReference(table.convertRowIndexToModel(i));
                    if (!ref.getGeneId().isEmpty()) {
                        menu.add(new JMenuItem(openGeneDetails));
                    }
                    if (new File(ref.getAbsoluteFile()).exists()) {
                        menu.add(new JMenuItem(visualize));
                    }
                }

                // Disabled item that serves as a label showing how many references Delete would
                // remove.
                JMenuItem count = new JMenuItem(table.getSelectedRowCount() + " references");
                count.setEnabled(false);
                menu.add(count);

                menu.addSeparator();
                menu.add(new JMenuItem(delete));
                // display the menu
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    };

    @Override
    protected Dimension getDialogSize() {
        return null;
    }

    /**
     * Add is enabled only for a non-empty path that names an existing file. That path is then
     * passed to the meta extractor with a Human species, regardless of the species field, and the
     * result is only printed.
     */
    private void updateImporter() {
        boolean enabled = false;
        if (!file.getText().isEmpty() && new File(file.getText()).exists()) {
            enabled = true;
        }
        add.setEnabled(enabled);

        if (enabled) {
            Chromosome chr = ReferenceMetaExtractorFactory.getChromosomeDescription(new Human(), file.getText());
            if (chr == null) {
                System.out.println("Could not identify chr");
            } else {
                System.out.println("identified " + chr.getName());
            }
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        updateImporter();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateImporter();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateImporter();
    }
}
