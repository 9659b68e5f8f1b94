/*
 * Option dialog for the coverage calculation on a group of alignments. The base dialog receives
 * the coverage plugin's options, which include the advanced ones only when the configuration
 * enables them, and runJob hands the chosen options and the stored entries to the controller.
 */
package genetics.apps.framework.gui.display.alignment;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.coverage.CoverageCalculatorPlugin;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.display.JobOptionsDialog;

import java.util.List;

import javax.swing.JFrame;

public class CoverageOptions extends JobOptionsDialog {

    private final FrameWorkController controller;
    private final List<ReferenceAlignment> entries;

    public CoverageOptions(final JFrame root, final FrameWorkController controller, final List<ReferenceAlignment> entries) {
        super(root, controller.getProject(), CoverageCalculatorPlugin.NAME, CoverageCalculatorPlugin.getOptions(controller.getConfig()
                .useAdvancedOptions()), "Coverage options");
        this.controller = controller;
        this.entries = entries;
    }

    @Override
    protected String getName() {
        return "Coverage analysis";
    }

    /**
     * Receives the chosen options and starts the coverage calculation for the entries held since
     * construction.
     */
    @Override
    protected void runJob(final List<ConfigOption> options) {
        controller.calculateCoverage(entries, options);
    }

}
