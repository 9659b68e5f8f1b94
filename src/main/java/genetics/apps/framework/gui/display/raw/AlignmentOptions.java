/*
 * Builds the options dialog for running one chosen aligner on a single raw read entry. The
 * constructor asks the aligner for its configuration options, sized by the total reference length,
 * read count, average read length, data type and the advanced-options setting. It hands those
 * options and a title to the base dialog. When runJob is called, the checkbox choice is stored in
 * the project and the alignment is started. The default variant scanner's project config is passed
 * along when the box is ticked, and null otherwise.
 */
package genetics.apps.framework.gui.display.raw;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.tasks.VariantScanner;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.gui.display.JobOptionsDialog;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.SwingTools;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Job dialog for aligner
 */
public class AlignmentOptions extends JobOptionsDialog {

    private FrameWorkController controller;
    private PatientRawData read;
    /**
     * Position of the chosen aligner in the controller's aligner list, not in any filtered list.
     */
    private int aligner;
    private JCheckBox useScanner = new JCheckBox();
    /**
     * Index into the controller's variant detectors of the scanner run after alignment.
     */
    private static final int DEFAULT_SCANNER = 0;

    public AlignmentOptions(JFrame root, FrameWorkController controller, PatientRawData read, int aligner, boolean paired) {
        super(root, controller.getProject(), getPluginName(controller.getAligner(aligner).getName(), read), getOptions(controller, read, aligner, paired), "Alignment options " + controller.getAligner(aligner).getName());
        this.controller = controller;
        this.read = read;
        this.aligner = aligner;
        // The checkbox starts from the project's stored preference, which runJob writes back.
        useScanner.setSelected(controller.getProject().useScanAfterAlignment());
    }

    private static List<ConfigOption> getOptions(FrameWorkController controller, PatientRawData read, int aligner, boolean paired) {
        return controller.getAligner(aligner).getOptions(controller.getConfig().useAdvancedOptions(), getReferenceLength(controller, read), (int) read.getReads(), read.getAverageReadLength(), read.getDataType(), controller.isUpdated());
    }

    /**
     * DNA reads keep the aligner name unchanged; any other data type gets its type name appended
     * directly, with no separator.
     */
    private static String getPluginName(String baseName, PatientRawData read) {
        if (read.getDataType() != SequencingType.DNA) {
            baseName += read.getDataType().name;
        }
        return baseName;
    }

    /**
     * Adds up the length of every reference assigned to the read, looked up by id in the
     * controller's reference manager; a read with no references gives 0.
     */
    private static long getReferenceLength(FrameWorkController controller, PatientRawData read) {
        long length = 0;
        for (int i = 0; i < read.getReferences(); i++) {

            String referenceFile = read.getReference(i);
            FrameWorkReference reference = controller.getReferences().getReferenceById(referenceFile);
            length += reference.getLength();
        }

        return length;
    }

    @Override
    protected String getName() {

        return "alignment";
    }

    @Override
    protected void runJob(List<ConfigOption> options) {
        // The preference is saved before launching, so the next dialog opens with the same choice.
        controller.getProject().setUseScanAfterAlignment(useScanner.isSelected());
        controller.alignRead(aligner, options, read, 0, getScannerOptions());
    }

    /**
     * Returns the stored project config of the default scanner only when the box is ticked;
     * otherwise null.
     */
    private List<ConfigOption> getScannerOptions() {
        if (useScanner.isSelected()) {
            VariantScanner scanner = controller.getVariantDetector(DEFAULT_SCANNER);
            return controller.getProject().getConfig(scanner.getName());
        }
        return null;
    }

    @Override
    protected JComponent getGenericOption() {
        JPanel optionPanel = new JPanel(new SpringLayout());
        optionPanel.add(new JLabel("Run default variant scanner"));
        optionPanel.add(useScanner);
        useScanner.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        // Lays out the label and checkbox as a single row of two cells with 6-pixel margins and
        // gaps.
        SwingTools.makeCompactGrid(optionPanel,
                1, 2,
                6, 6,
                6, 6
        );
        return optionPanel;
    }
}
