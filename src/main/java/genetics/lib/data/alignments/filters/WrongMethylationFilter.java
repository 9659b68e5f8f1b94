/*
 * Keeps or drops reads by the non CpG methylation percentage that MethylationTools reports for the
 * read against the reference, using the controller's current reverse setting. It differs from
 * MethylationFilter only in the percentage it reads and in its names. The upper flag set in the
 * constructor decides whether reads must reach the limit or stay under it. FilterCollection adds
 * both directions for DNA_Meth data only.
 */
package genetics.lib.data.alignments.filters;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.algos.methylation.MethylationTools;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.reference.Reference;
import genetics.lib.tools.Utils;

/**
 * WrongMethylationFilter - filters reads by their non CpG methylation percentage.
 */

public class WrongMethylationFilter implements Filter {

    private final boolean upper;
    private final Reference reference;
    private final ViewerController controller;
    private double percentageLimit = 0.5;

    public WrongMethylationFilter(Reference reference, boolean upper, ViewerController controller) {
        this.reference = reference;
        this.upper = upper;
        this.controller = controller;
    }

    @Override
    public boolean isValid(AlignedRead read) {

        // The full methylation status is rebuilt for each read on every call, so a change in the
        // viewer's reverse setting applies to the next check.
        MethylationTools.MethylationInfoBean meth = MethylationTools.getMethylationStatus(
                reference, read, controller.isReverse());

        double percentage = meth.getWrongMethylationPercentage();

        if (upper) {
            return percentage >= percentageLimit;
        }
        else {
            // Inclusive in both directions: with limit 0.5, a read at exactly 0.5 passes both the
            // upper and the lower instance.
            return percentage <= percentageLimit;

        }
    }

    @Override
    public String getName() {
        if (upper) {
            return "At least X% non CpG methylation";
        } else {
            return "At most X% non CpG methylation";
        }
    }

    @Override
    public String getConfigName() {
        if (upper) {
            return "Minimum non CpG methylation";
        } else {
            return "Maximum non CpG  methylation";
        }
    }

    @Override
    public void setConfigOption(String s) throws Exception {
        // Utils.parseDouble receives 0.5 as its second argument, matching the field's starting
        // value.
        percentageLimit = Utils.parseDouble(s, 0.5);
    }

    @Override
    public String getConfigOption() {
        return "" + percentageLimit;
    }

    @Override
    public String getCurrentName() {
        if (upper) {
            return "At least " + Utils.probabilityString(percentageLimit) + " non CpG methylation";
        } else{
            return "At most " + Utils.probabilityString(percentageLimit)  + " non CpG methylation";
        }
    }
}
