/*
 * Keeps or drops reads by the methylation percentage that MethylationTools computes for the read
 * against the reference, using the viewer's current reverse setting. The upper flag, fixed at
 * construction, picks the direction: true keeps reads at or above the limit, false keeps reads at
 * or below it. The same flag picks the names shown to the user. FilterCollection creates one
 * instance for each direction.
 */
package genetics.lib.data.alignments.filters;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.algos.methylation.MethylationTools;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.reference.Reference;
import genetics.lib.tools.Utils;

/**
 * MethylationFilter - filters reads by their methylation percentage.
 */

public class MethylationFilter implements Filter {

    private final boolean upper;
    private final Reference reference;
    private final ViewerController controller;
    private double percentageLimit = 0.5;

    public MethylationFilter(Reference reference, boolean upper, ViewerController controller) {
        this.reference = reference;
        this.upper = upper;
        this.controller = controller;
    }

    @Override
    public boolean isValid(AlignedRead read) {

        // Recomputed on every call, since both the read and the controller's reverse state feed
        // the result; nothing is cached.
        MethylationTools.MethylationInfoBean meth = MethylationTools.getMethylationStatus(
                reference, read, controller.isReverse());

        double percentage = meth.getMethylationPercentage();

        if (upper) {
            return percentage >= percentageLimit;
        }
        else {
            // Both bounds are inclusive: with the default limit 0.5, a read at exactly 0.5 passes
            // in either direction.
            return percentage <= percentageLimit;

        }
    }

    @Override
    public String getName() {
        if (upper) {
            return "At least X% methylation";
        } else {
            return "At most X% methylation";
        }
    }

    @Override
    public String getConfigName() {
        if (upper) {
            return "Minimum methylation";
        } else {
            return "Maximum methylation";
        }
    }

    @Override
    public void setConfigOption(String s) throws Exception {
        percentageLimit = Utils.parseDouble(s, 0.5);
    }

    @Override
    public String getConfigOption() {
        return "" + percentageLimit;
    }

    @Override
    public String getCurrentName() {
        if (upper) {
            return "At least " + Utils.probabilityString(percentageLimit) + " methylation";
        } else{
            return "At most " + Utils.probabilityString(percentageLimit)  + " methylation";
        }
    }
}
