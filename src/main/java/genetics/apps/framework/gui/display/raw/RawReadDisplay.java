/*
 * Edits a single raw read entry: its raw file paths, read count with a statistics tooltip, the
 * reference selection, and an aligner picker with an Align button. setDataEntry binds a read and
 * registers the panel as its change listener. updateContent then rebuilds every widget from that
 * read on the Swing event thread. The isUpdating flag keeps only one refresh pending and mutes
 * reference-list echoes. Edits in the path fields or reference list are reported to the main
 * listener through informListeners. save writes the fields back into the read and queues a
 * refresh. Changes to the reference manager and to the patient data also trigger a refresh.
 */
package genetics.apps.framework.gui.display.raw;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.PatientDataChangedListener;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.gui.display.MainViewInterface;
import genetics.apps.framework.gui.tools.statistics.raw.ReadStatistics;
import genetics.apps.framework.gui.widgets.reference.ReferenceList;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Show panel for raw data. Allows selection of files and references.
 */
public class RawReadDisplay extends JPanel implements DocumentListener, MainViewInterface<PatientRawData>, DataUpdatedListener<ReferenceManagerXML>, ChangeListener<ReferenceList>, PatientDataChangedListener {
    private PatientRawData read;
    private JLabel title;
    private JLabel rawLabel;
    private JLabel rawPairLabel;
    private JLabel sequences;
    private JLabel sequencesLabel;
    private JComponent referencesTitleLine;
    private JComponent alignerChoiceLine;
    private JComponent alignmentTitleName;
    private JSeparator alignerSeparator;
    private JTextField source;
    private JTextField sourcePair;
    /**
     * Receives dataUpdated after every edit, so the surrounding view can react, for example by
     * offering a save.
     */
    private final DataUpdatedListener main;
    private final FrameWorkController controller;
    private ReferenceList list;
    private JComboBox<Aligner> alignerChoice;
    private FileChooser chooseSeq;
    private FileChooser choosePair;
    private JCheckBox massSelect;
    /**
     * True while a refresh is queued or a save runs. It stops a second refresh from being queued
     * and stops reference-list changes from being reported as user edits.
     */
    private boolean isUpdating = false;
    private IconButton editButton;
    /**
     * Controls whether the path fields are editable and the file choosers shown. The Edit button
     * toggles it, a missing file forces it on, and binding a new entry turns it off.
     */
    private boolean editing = false;
    /**
     * Saves first, so the dialog sees the current paths and references. The combo holds only a
     * filtered subset, so its index can differ from the controller's. The aligner is therefore
     * matched by name in the full list, falling back to index 0 when no name matches.
     */
    private final AbstractAction align = new AbstractAction("Align") {

        @Override
        public void actionPerformed(ActionEvent event) {
            save();

            Aligner alignerSelected = (Aligner) alignerChoice.getSelectedItem();
            if (alignerSelected == null) {
                return;
            }

            int index = 0;
            for (int i = 0; i < controller.getAligners(); i++) {
                Aligner aligner = controller.getAligner(i);
                if (aligner.getName().equals(alignerSelected.getName())) {
                    index = i;
                    break;
                }
            }

            AlignmentOptions optionDialog = new AlignmentOptions(controller.getGui(), controller, read, index, !read.getRawSourceFilePair().isEmpty());
            optionDialog.showDialog();
        }
    };
    /**
     * Selects or clears every reference in the list, following the checkbox state.
     */
    private final AbstractAction massSelectAction = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent event) {
            if (massSelect.isSelected()) {
                list.selectAll();
            } else {
                list.unselectAll();
            }
        }
    };
    /**
     * Opens read statistics for the read's current stored paths, not the unsaved text in the
     * fields.
     */
    private final AbstractAction openStatistics = new AbstractAction("", Icons.getCoverageCompareIcon()) {

        @Override
        public void actionPerformed(ActionEvent event) {
            ReadStatistics dialog = new ReadStatistics(controller.getGui(), read.getRawSourceFile(), read.getRawSourceFilePair(), controller.getConfig(), read);
            dialog.showDialog();
        }
    };

    /**
     * Flips edit mode. The change shows only through updateContent, which does nothing without a
     * bound read or while a refresh is pending.
     */
    private final AbstractAction edit = new AbstractAction("Edit", Icons.getEdit()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            editing = !editing;
            updateContent();
        }
    };

    /**
     * Registering with the reference manager makes any change to the known references refresh this
     * panel.
     */
    public RawReadDisplay(DataUpdatedListener main, FrameWorkController controller) {
        super();
        this.main = main;
        this.controller = controller;
        controller.getReferences().addListener(RawReadDisplay.this);
        setupContent();
    }

    /**
     * Stacks, top to bottom: the title line, the file path panel, the reference header and list,
     * and the alignment header and aligner picker.
     */
    private void setupContent() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        sequences = new JLabel();
        title = SwingTools.boldenJLabel(new JLabel());
        sequencesLabel = SwingTools.italicJLabel(new JLabel());
        editButton = new IconButton(edit, "Edit source files");

        add(SwingTools.createLine(title, sequences, sequencesLabel, new IconButton(openStatistics, "Raw read statistics"), Box.createHorizontalGlue(), editButton));

        JPanel rawDataPanel = createDatasourcePanel();

        add(rawDataPanel);

        massSelect = new JCheckBox(massSelectAction);

        add(new JSeparator(SwingConstants.HORIZONTAL));

        referencesTitleLine = SwingTools.createLine(new JLabel("<html><B>References<B></html>"), Box.createHorizontalGlue(), massSelect);

        add(referencesTitleLine);

        list = new ReferenceList(controller);
        list.addListener(RawReadDisplay.this);
        add(list);

        add(Box.createVerticalGlue());

        alignerSeparator = new JSeparator();

        add(alignerSeparator);

        alignmentTitleName = SwingTools.createLeftAlignedLine(new JLabel("<html><B>Alignment<B></html>"));

        add(alignmentTitleName);

        // At this point no read is bound and the source field is empty, so aligners are filtered
        // for an unknown data type, unpaired and uncompressed. updateContent later replaces this
        // list.
        Aligner[] aligners = getAligners();

        alignerChoice = new JComboBox<>(aligners);
        alignerChoice.setMaximumSize(new Dimension(200, 50));
        String defaultAligner = controller.getProject().getDefaultAlignerName();

        // With no break, if several aligners share the default name, the last one wins.
        for (int i = 0; i < aligners.length; i++) {
            if (defaultAligner.equals(aligners[i].getName())) {
                alignerChoice.setSelectedIndex(i);
            }
        }

        alignerChoiceLine = SwingTools.createLine(alignerChoice, Box.createHorizontalGlue(), new JButton(align));
        add(alignerChoiceLine);

        add(Box.createVerticalGlue());
    }

    /**
     * Both path fields start disabled and both choosers hidden, because editing is false. Each
     * field's document listener reports every text change, including those made by setText during
     * a refresh.
     */
    private JPanel createDatasourcePanel() {
        JPanel rawDataPanel = new JPanel();
        GroupLayout groupLayout = new GroupLayout(rawDataPanel);
        rawDataPanel.setLayout(groupLayout);

        rawLabel = new JLabel("Raw file: ");

        source = new JTextField();
        source.getDocument().addDocumentListener(RawReadDisplay.this);
        source.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        source.setEnabled(false);

        chooseSeq = new FileChooser(source, new String[]{".fq", "fastq", ".txt", ".gz"});
        chooseSeq.setVisible(editing);
        rawPairLabel = new JLabel("Raw file (Pair): ");

        sourcePair = new JTextField();
        sourcePair.getDocument().addDocumentListener(RawReadDisplay.this);
        sourcePair.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        sourcePair.setEnabled(false);

        choosePair = new FileChooser(sourcePair, new String[]{".fq", "fastq", ".txt", ".gz"});
        choosePair.setVisible(editing);

        // The horizontal layout has three columns (labels, fields, choosers); the vertical layout
        // has two baseline-aligned rows, one per file.
        groupLayout.setHorizontalGroup(
                groupLayout.createSequentialGroup()
                        .addGroup(
                                groupLayout.createParallelGroup()
                                        .addComponent(rawLabel)
                                        .addComponent(rawPairLabel)
                        )
                        .addGroup(
                                groupLayout.createParallelGroup()
                                        .addComponent(source)
                                        .addComponent(sourcePair)
                        )
                        .addGroup(
                                groupLayout.createParallelGroup()
                                        .addComponent(chooseSeq)
                                        .addComponent(choosePair)
                        )

        );

        groupLayout.setVerticalGroup(
                groupLayout.createSequentialGroup()
                        .addGroup(
                                groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(rawLabel)
                                        .addComponent(source)
                                        .addComponent(chooseSeq)
                        )
                        .addGroup(
                                groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(rawPairLabel)
                                        .addComponent(sourcePair)
                                        .addComponent(choosePair)
                        )
        );
        return rawDataPanel;
    }

    /**
     * Pairing follows the text currently in the pair field, not the path stored in the read.
     */
    private boolean isPaired() {
        return !sourcePair.getText().isEmpty();
    }

    /**
     * An aligner is kept only if it passes all three filters. For a paired "reads.fq.gz" input, it
     * must support paired-end data, gzip input and the read's data type. Any path ending in "z"
     * counts as compressed.
     */
    private Aligner[] getAligners() {
        final boolean paired = isPaired();
        final boolean isCompressed = source.getText().endsWith("z");
        final SequencingType type = read != null ? read.getDataType() : SequencingType.UNKOWN;

        List<Aligner> aligners = new ArrayList<>();
        for (int i = 0; i < controller.getAligners(); i++) {
            Aligner aligner = controller.getAligner(i);
            if ((!paired || aligner.isPairedEndCompatible()) //If pair ended is selected return only aligner supporting pair ended
                    && (!isCompressed || aligner.supportGZInput()) //If the input is compressed return only aligner supporting unpacking
                    && aligner.supportsDataType(type) //If the data type does not match, filter the corresponding aligner
                    ) {
                aligners.add(aligner);
            }
        }

        return aligners.toArray(new Aligner[0]);
    }

    /**
     * Update UI based on stored read
     */
    private void updateContent() {

        // Only one refresh is queued at a time; calls made while one is pending are dropped.
        if (read != null && !isUpdating) {
            isUpdating = true;
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {

                    // The read is checked again because it may have been cleared between queuing
                    // and running this task.
                    if (read == null) {
                        isUpdating = false;
                        return;
                    }
                    // Editing is allowed only for reads that are not imported or blocked, in a
                    // project that is not read-only.
                    boolean enabled = !read.isImported() && !controller.getProject().isReadOnly() && !read.isBlocked();
                    boolean hasData = false;
                    // A missing raw file is flagged only when editing is allowed. A disabled entry
                    // is marked as found and counts as having data even if its file is absent.
                    if (!new File(read.getRawSourceFile()).exists() && enabled) {
                        SwingTools.markAsFileNotFound(rawLabel, source);
                        editing = true;
                    } else {
                        SwingTools.markAsFileFound(rawLabel, source);
                        hasData = true;
                    }

                    // The pair file is flagged only when its path is non-empty, editing is allowed
                    // and the file is absent.
                    if (!read.getRawSourceFilePair().isEmpty() && enabled && !new File(read.getRawSourceFilePair()).exists()) {
                        SwingTools.markAsFileNotFound(rawPairLabel, sourcePair);
                        editing = true;
                    } else {
                        SwingTools.markAsFileFound(rawPairLabel, sourcePair);

                    }

                    // These setText calls fire the document listeners, so each refresh also
                    // notifies the main listener.
                    source.setText(read.getRawSourceFile());
                    source.setEnabled(enabled && editing);
                    sourcePair.setText(read.getRawSourceFilePair());
                    sourcePair.setEnabled(enabled && editing);
                    chooseSeq.setEnabled(enabled);
                    chooseSeq.setVisible(editing);
                    choosePair.setEnabled(enabled);
                    choosePair.setVisible(editing);

                    openStatistics.setEnabled(enabled && hasData);

                    // The reference and alignment sections stay hidden until a raw file path is
                    // set.
                    referencesTitleLine.setVisible(!read.getRawSourceFile().isEmpty());
                    list.setVisible(referencesTitleLine.isVisible());
                    alignerChoiceLine.setVisible(referencesTitleLine.isVisible());

                    alignmentTitleName.setVisible(referencesTitleLine.isVisible());
                    alignerSeparator.setVisible(referencesTitleLine.isVisible());

                    long reads = read.getReads();

                    sequences.setText(NumberFormat.getInstance().format(reads));

                    // Minimum and maximum lengths appear only when positive, and original reads
                    // only when not -1. For example, 800 of 1000 original reads passes 0.8 to
                    // probabilityString.
                    String tooltip = "<html>";
                    if (read.getMinReadLength() > 0) {
                        tooltip += "<b>Minimal read length</b>: " + read.getMinReadLength() + "<br>";
                    }
                    tooltip += ("<b>Average read length</b>: " + read.getAverageReadLength());
                    if (read.getMaxReadLength() > 0) {
                        tooltip += ("<br><b>Maximal read length</b>: " + read.getMaxReadLength());
                    }
                    if (read.getOriginalReads() != -1L) {
                        tooltip += ("<br><br><b>Original reads</b>: " + read.getOriginalReads());
                        tooltip += ("<br><b>% of original</b>: " + Utils.probabilityString(((double) read.getReads() / (double) read.getOriginalReads())));
                    }

                    if (!read.getRawSourceFile().isEmpty()) {
                        File temp = new File(read.getRawSourceFile());

                        // Sizes are whole megabytes by integer division: 5,000,000 bytes gives
                        // 4882 KB and then 4 MB. A nonexistent file reports length 0.
                        tooltip += "<br><br><b>File size 1</b>: " + NumberFormat.getInstance().format(temp.length() / 1024 / 1024) + " MB";
                        if (!read.getRawSourceFilePair().isEmpty()) {
                            temp = new File(read.getRawSourceFilePair());

                            tooltip += "<br><b>File size 2</b>: " + NumberFormat.getInstance().format(temp.length() / 1024 / 1024) + " MB";
                        }
                    }

                    tooltip += "<html>";

                    sequences.setToolTipText(tooltip);
                    if (isPaired()) {
                        sequencesLabel.setText(" sequence pairs ");
                    } else {
                        sequencesLabel.setText(" sequences ");
                    }

                    title.setToolTipText("<html>StartTag: " + read.getFirstTag() + "<br>EndTag: " + read.getSecondTag() + "<html>");
                    title.setText("Raw " + read.getDataType().name + " data : ");

                    list.updateList(read);
                    list.setEnabled(enabled);

                    //Update aligner and return back to select initial aligner if possible
                    int lastIndex = alignerChoice.getSelectedIndex();
                    alignerChoice.setModel(new DefaultComboBoxModel<>(getAligners()));
                    int alignerIndex = Math.max(0, Math.min(lastIndex, alignerChoice.getModel().getSize() - 1));
                    if (alignerChoice.getModel().getSize() > alignerIndex) {
                        alignerChoice.setSelectedIndex(alignerIndex);
                    }

                    alignerChoice.setEnabled(enabled && hasData);

                    massSelect.setSelected(false);
                    massSelect.setEnabled(enabled);

                    edit.setEnabled(enabled);
                    // Unlike the other controls, Align ignores the read-only and blocked states;
                    // it needs alignable references, a non-imported read and data.
                    align.setEnabled(list.canAlign() && !read.isImported() && hasData);
                    repaint();
                    isUpdating = false;
                }
            });
        }
    }

    /**
     * Exactly one entry is shown; null, an empty list or several entries leave no bound read, and
     * the previous read stops notifying this panel.
     */
    @Override
    public void setDataEntry(List<PatientRawData> entries) {

        PatientRawData entry = null;
        if (entries != null && entries.size() == 1) {
            entry = entries.get(0);
        }

        if (entry == null && read != null) {
            read.removeChangeListener(RawReadDisplay.this);
        }
        editing = false;
        read = entry;
        if (entry != null) {
            entry.addChangeListener(RawReadDisplay.this);
            updateContent();
        }
    }

    /**
     * After notifying, Align is re-enabled from the reference list alone.
     */
    private void informListeners() {
        main.dataUpdated(this);
        align.setEnabled(list.canAlign());
    }

    /**
     * Imported reads never need saving. Otherwise any change in the reference list or either path
     * field counts.
     */
    @Override
    public boolean isSaveNeeded() {
        if (read == null) {
            return false;
        }
        if (read.isImported()) {
            return false;
        }
        if (list.isChanged()) {
            return true;
        }

        if (!read.getRawSourceFile().equals(source.getText())) {
            return true;
        }

        if (!read.getRawSourceFilePair().equals(sourcePair.getText())) {
            return true;
        }

        return false;
    }

    /**
     * Requires a bound read. isUpdating mutes reference-list echoes while values are written.
     * Changing the raw path sets the read count to -1, since the old count belongs to the previous
     * file. The flag is cleared before updateContent so the refresh can be queued.
     */
    @Override
    public void save() {
        isUpdating = true;
        read.setReferences(list.getReferences());
        if (!read.getRawSourceFile().equals(source.getText())) {
            read.setReads(-1L);
        }
        read.setRawSourceFile(source.getText());
        read.setRawSourceFilePair(sourcePair.getText());
        informListeners();
        align.setEnabled(list.canAlign());
        isUpdating = false;
        updateContent();
    }

    /**
     * Every kind of document event in either path field is treated as an edit.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        informListeners();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        informListeners();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        informListeners();
    }

    /**
     * Any change in the reference manager refreshes the panel, so the reference list and aligners
     * stay current.
     */
    @Override
    public void dataUpdated(ReferenceManagerXML source) {
        updateContent();
    }

    /**
     * List changes during a refresh or save are not reported as edits, but the Align state and
     * repaint still follow the list.
     */
    @Override
    public void changed(ReferenceList obj) {
        if (!isUpdating) {
            informListeners();
        }
        align.setEnabled(list.canAlign());
        repaint();
    }

    /**
     * All arguments are ignored; any change to the bound patient data triggers a full refresh.
     */
    @Override
    public void dataChanged(FrameWorkBaseElement source, DefaultMutableTreeNode child, int index, int type) {
        Utils.info("Got change update!");
        updateContent();
    }
}
