/*
 * Shows the variants held in the controller's variant cache in a sortable table and lets the user
 * act on the selection: unmark rows, move the viewer to a row's position, or open a VariantReport
 * for the selected rows. content() builds the table, the model and the form, and it must run
 * before any action fires, because the actions read the table and model it creates. The author and
 * patient text fields are filled from the controller's metadata, and every later edit is written
 * back to it through saveMeta. Table selection changes and metadata saves both call updateButtons,
 * which sets which actions are enabled and the colour of the title.
 */
package genetics.apps.visualization.viewer.gui.tools.reporting;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

/**
 * Listens to its own table's selection to refresh the buttons, and to the documents of the four
 * text fields to save metadata on every edit.
 */
public class VariantReporting extends AbstractDialog implements ListSelectionListener, DocumentListener {

    private ViewerController controller;
    private VariantsReportModel model;
    private JTable table;

    // Author info cells
    private JTextField name = new JTextField();
    private JTextField email = new JTextField();
    // Patient id
    private JTextField patientId = new JTextField();
    private JTextField patientName = new JTextField();
    private JComboBox patientGender;
    // Meta data update flag
    private boolean updating = false;
    // Labels
    private JLabel nameLabel;
    private JLabel emailLabel;
    private JLabel title;
    // Gender options
    private final static String GENDERS[] = new String[]{"Male", "Female", "Unknown", "Not applicable"};

    // Remove variants from marked list
    private AbstractAction unmark = new AbstractAction("Unmark") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Model indexes in ascending order, so removal from the end keeps them valid
            int[] rows = table.getSelectedRows();
            for (int i = 0; i < rows.length; i++) {
                // The row sorter reorders the view, so view indices are mapped to model indices
                // before sorting. For example, view rows {0, 1} that map to model rows {5, 2}
                // become {2, 5}, and unmarkVariant then removes 5 before 2.
                rows[i] = table.convertRowIndexToModel(rows[i]);
            }
            Arrays.sort(rows);
            model.unmarkVariant(rows);
        }
    };
    // Jump to variant position
    private AbstractAction jump = new AbstractAction("jump") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // getSelectedRow gives the first selected view row, or -1 when nothing is selected, so
            // only that one row is used for the jump.
            int index = table.getSelectedRow();
            if (index >= 0) {
                // The model index also indexes controller.getVariantCache().getAll(), because the
                // table model reads its rows from that same list in the same order.
                VariantGensearch v = controller.getVariantCache().getAll().get(table.convertRowIndexToModel(index));
                controller.gotoBase(v.getPosition());
            }
        }
    };
    // Prepare report
    private AbstractAction prepare = new AbstractAction("Prepare report") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Prepare report
            int index[] = table.getSelectedRows();
            List<VariantGensearch> selected = new ArrayList<VariantGensearch>();
            // getSelectedRows is ascending in view order, so the report receives the variants in
            // the order they are displayed. With no selection the list is empty, and that can
            // still happen here because updateButtons keeps this action enabled whenever the
            // selected gene is valid.
            for (int i = 0; i < index.length; i++) {
                selected.add(controller.getVariantCache().getAll().get(table.convertRowIndexToModel(index[i])));
            }
            VariantReport report = new VariantReport(dialog, controller, controller.getKnownVariants(), controller.getMetaData(), selected, controller.getSelectedGene());
            report.showDialog();
        }
    };

    public VariantReporting(JFrame root, ViewerController controller) {
        super(root, "Variant reporting", DialogType.Viewer);
        this.controller = controller;
        patientGender = new JComboBox(GENDERS);
    }

    @Override
    protected void die() {
    }

    @Override
    protected JPanel content() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        title = new JLabel("Select variants to submit as a single report");
        content.add(SwingTools.createLeftAlignedLine(title));

        JPanel controllLine = new JPanel();
        controllLine.setLayout(new BoxLayout(controllLine, BoxLayout.X_AXIS));
        controllLine.add(new JButton(prepare));
        controllLine.add(Box.createHorizontalGlue());
        controllLine.add(new JButton(unmark));
        content.add(controllLine);

        // The model reads the controller's variant cache on each call instead of keeping a
        // snapshot, which is why the actions can index the cache with model row numbers.
        model = new VariantsReportModel(controller.getVariantCache(), controller.getSelectedGene());
        table = new JTable(model);
        table.setShowGrid(true);
        table.getSelectionModel().addListSelectionListener(this);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The raw TableRowSorter compares cells using the model's column classes. Toggling column
        // 4 ("Gene") sorts the table by gene name in ascending order when the dialog opens.
        table.setRowSorter(new TableRowSorter(model));
        table.addMouseListener(new TableMouseListener(jump, null));
        table.setDefaultRenderer(Object.class, new VariantSelectorCellRenderer(controller));
        table.getRowSorter().toggleSortOrder(4);

        // Enter pressed
        KeyStroke select = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Pressing Enter in the focused table runs the same jump action that the mouse listener is
        // given.
        table.getInputMap().put(select, "select");
        table.getActionMap().put("select", jump);

        JScrollPane scroll = new JScrollPane(table);
        content.add(scroll);

        content.add(SwingTools.createLeftAlignedLine(new JLabel("Author")));
        nameLabel = new JLabel("Name");
        emailLabel = new JLabel("Email");
        content.add(SwingTools.createLine(nameLabel, name, emailLabel, email));

        content.add(new JSeparator());
        content.add(SwingTools.createLeftAlignedLine(new JLabel("Subject")));
        content.add(SwingTools.createLine(new JLabel("PatientID"), patientId, new JLabel("PatientName"), patientName));

        patientGender.setMaximumSize(new Dimension(200, 50));
        content.add(SwingTools.createLeftAlignedLine(new JLabel("PatientGender"), patientGender));

        content.add(Box.createVerticalGlue());
        content.add(SwingTools.createRightAlignedLine(new JButton(escape)));

        name.setText(controller.getMetaData().getSubmitterName());
        email.setText(controller.getMetaData().getSubmitterEmail());
        patientId.setText(controller.getMetaData().getSubjectId());
        patientName.setText(controller.getMetaData().getSubjectName());
        if (controller.getMetaData().getSubjectGender().isEmpty()) {
            // An empty stored gender selects index 2, "Unknown". A non-empty value not found in
            // GENDERS leaves the combo on its initial selection, index 0 "Male", because an
            // uneditable JComboBox ignores items it does not contain.
            patientGender.setSelectedIndex(2);
        } else {
            patientGender.setSelectedItem(controller.getMetaData().getSubjectGender());
        }

        // Listeners are added only after the fields are filled, so the setText calls above do not
        // trigger saveMeta. The gender combo listener writes its selection back when it changes.
        name.getDocument().addDocumentListener(this);
        email.getDocument().addDocumentListener(this);
        patientId.getDocument().addDocumentListener(this);
        patientName.getDocument().addDocumentListener(this);
        // Registered after the initial selection above, so opening the dialog saves nothing; after
        // that, each selection change rewrites all the metadata.
        patientGender.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveMeta();
            }
        });

        // Sets the state before any row is selected: red title, Unmark disabled, and Prepare
        // enabled only when the selected gene is valid.
        updateButtons();
        return content;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        updateButtons();
    }

    // enable/disable buttons
    private void updateButtons() {
        // Any selected row enables both actions and turns the title dark green. With no selection
        // the title turns red, Unmark is disabled, and Prepare follows whether the controller's
        // selected gene is valid.
        if (table.getSelectedRow() >= 0) {
            prepare.setEnabled(true);
            unmark.setEnabled(true);
            title.setForeground(Colors.createDarkerColor(Color.green));
        } else {
            if (table.getSelectedRow() < 0) {
                title.setForeground(Color.red);
            } else {
                title.setForeground(Colors.createDarkerColor(Color.green));
            }
            prepare.setEnabled(controller.getSelectedGene().isValid());
            unmark.setEnabled(false);
        }
    }

    /**
     * Copies all five form values into the controller's metadata whenever any one of them changes,
     * so a single keystroke rewrites every field; nothing is written while updating is true. The
     * cast of the combo's selected item to String holds because the combo was built from GENDERS.
     */
    private void saveMeta() {
        if (!updating) {
            controller.getMetaData().setSubmitterEmail(email.getText());
            controller.getMetaData().setSubmitterName(name.getText());
            controller.getMetaData().setPatientId(patientId.getText());
            controller.getMetaData().setPatientGender((String) patientGender.getSelectedItem());
            controller.getMetaData().setPatientRealName(patientName.getText());
            updateButtons();
        }
    }

    // Meta data update
    @Override
    public void changedUpdate(DocumentEvent e) {
        saveMeta();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        saveMeta();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        saveMeta();
    }
}
