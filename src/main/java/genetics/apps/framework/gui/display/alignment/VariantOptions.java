/*
 * Option dialog for a variant scan with one of the controller's variant detectors, picked by
 * index. The detector supplies the dialog's name and its option list, which depends on the
 * sequencing type shared by the entries, the advanced-options setting and whether valid regions of
 * interest exist. runJob then passes the entries, the same index and the chosen options to the
 * controller.
 */
package genetics.apps.framework.gui.display.alignment;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.display.JobOptionsDialog;
import genetics.lib.data.sequences.SequencingType;

import java.util.List;

import javax.swing.JFrame;

public class VariantOptions extends JobOptionsDialog {

    private final FrameWorkController controller;
    private final int detector;
    private final List<ReferenceAlignment> entries;

    public VariantOptions(final JFrame root, final FrameWorkController controller, final List<ReferenceAlignment> entries,
            final int detector) {
        super(root, controller.getProject(), controller.getVariantDetector(detector).getName(), controller.getVariantDetector(detector)
                .getOptions(getCommontype(entries), controller.getConfig().useAdvancedOptions(), controller.getRegionsOfInterest()
                        .hadValidRegions()), "Variant scan options");
        this.controller = controller;
        this.detector = detector;
        this.entries = entries;
    }

    /**
     * Static because it is evaluated inside the super(...) arguments, before the instance exists.
     * It returns the type shared by all entries, else UNKOWN: [RNA, RNA] gives RNA, while [RNA,
     * DNA_Meth] and an empty list both give UNKOWN. An UNKOWN type in an earlier entry is replaced
     * by the next entry's type.
     */
    private static SequencingType getCommontype(final List<ReferenceAlignment> entries) {
        SequencingType common = SequencingType.UNKOWN;
        for (final ReferenceAlignment entry : entries) {
            final SequencingType type = entry.getRawAlignment().getRawData().getDataType();
            if (common == SequencingType.UNKOWN) {
                common = type;
            } else if (common != type) {
                return SequencingType.UNKOWN;
            }
        }
        return common;
    }

    @Override
    protected String getName() {
        return "Variant scan";
    }

    @Override
    protected void runJob(final List<ConfigOption> options) {
        controller.findVariants(entries, detector, options);
    }

}
