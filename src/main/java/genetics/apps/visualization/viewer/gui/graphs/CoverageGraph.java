/*
 * Plots read coverage as an amount graph with its maximum printed in the top-left corner. In
 * overview mode it uses the controller's precalculated coverage when that exists and is ready. In
 * details mode it builds coverage from the total (index 0) of each region quality entry. In
 * overview mode without ready coverage, nothing is drawn and max stays 0. getValueAt picks its
 * source by the same details and readiness checks, and getMaxAutoValue returns the max from the
 * last paint.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.Quality;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JFrame;

/**
 * Class to show precalculated Coverage, or the coverage calculated from the
 * region quality when details are drawn
 * 
 */
public class CoverageGraph extends AmountGraph {

    /**
     * Maximum of the last paint; reset to 0 first on every paint.
     */
    private int max;

    /**
     * The constructor getting the Controller for the graph
     * 
     * @param controller
     * @param root
     */
    public CoverageGraph(ViewerController controller, JFrame root) {
        super(controller, root);
    }

    /**
     * Returns 0 without painting when every value is zero; the local max shadows the field.
     */
    private int drawGraph(Graphics2D g, int[] coverage) {

        // draw new graph
        int max = getMaximumValue(coverage);

        if (max == 0) {
            return 0;
        }

        paintValueGraph(g, coverage, max);

        return max;
    }

    /**
     * Builds one value per quality entry from its total coverage (index 0) and plots it.
     */
    private int drawCalculated(Graphics2D g) {
        List<Quality> quality = controller.getSequence()
                .getRegionQuality();

        int[] coverage = new int[quality.size()];
        for (int i = 0; i < coverage.length; i++) {
            coverage[i] = quality.get(i).getCoverage(0);
        }

        return drawGraph(g, coverage);
    }

    /**
     * The resolution is set before the region is read: the region length when details are drawn,
     * the panel width otherwise.
     */
    private int drawPrecalculated(Graphics2D g) {
        if (controller.drawDetails()) {
            controller.getCoverage().setResolution(controller.getRegionLength());
        } else {
            controller.getCoverage().setResolution(getWidth());
        }
        int[] coverage = controller.getCoverage().getRegion();

        return drawGraph(g, coverage);
    }

    @Override
    protected void paintGraph(Graphics2D g) {
        max = 0;

        // choose drawing
        if (!controller.drawDetails()
                && ((controller.getCoverage() == null) || (!controller
                        .getCoverage().isReady()))) {
            // nothing to draw without a ready precalculated coverage
        } else {
            // Precalculated coverage is used only in overview mode with ready data; otherwise the
            // coverage is calculated from the region quality.
            if (!controller.drawDetails()
                    && (controller.getCoverage() != null)
                    && (controller.getCoverage().isReady())) {
                max = drawPrecalculated(g);
            } else {
                max = drawCalculated(g);
            }

            int fontSize = 12;
            // The label box width is the estimated character width times the label length plus 5.
            // The text sits at baseline fontSize + 2 on a translucent black box.
            double tempCharWidth = getCharWidth(g, fontSize);

            String label = "" + max;
            Color background = new Color(0, 0, 0, 150);
            g.setColor(background);
            g.fillRoundRect(1, 2, (int) (tempCharWidth * label.length() + 5),
                    fontSize + 4, 4, 4);
            g.setColor(Color.black);
            g.drawRoundRect(1, 2, (int) (tempCharWidth * label.length() + 5),
                    fontSize + 4, 4, 4);
            g.setColor(Color.white);

            g.drawString(label, 3, fontSize + 2);
        }
    }

    @Override
    public String getGraphName() {
        return "Coverage";
    }

    @Override
    public void setVisible(boolean visible) {

        super.setVisible(visible);

        // Showing enables the coverage; hiding leaves it to the bases graph, which shares it.
        if (controller.getCoverage() != null && visible) {
            controller.getCoverage().setEnabled(true);
        }
    }

    /**
     * Uses the region quality when details are drawn or no ready coverage exists, even though
     * paintGraph draws nothing in overview mode without coverage. An index past the end, or a null
     * source, yields 0.
     */
    @Override
    protected int getValueAt(int pos) {
        // choose drawing
        if (controller.drawDetails()
                || (controller.getCoverage() == null)
                || (!controller.getCoverage().isReady())) {
            List<Quality> quality = controller.getSequence()
                    .getRegionQuality();
            if ((quality != null) && (quality.size() > pos)) {
                return quality.get(pos).getCoverage(0);
            }
            return 0;
        } else {
            int[] coverage = controller.getCoverage().getRegion();
            if ((coverage != null) && (coverage.length > pos)) {
                return coverage[pos];
            }
            return 0;
        }

    }

    @Override
    protected int getMaxAutoValue() {
        return max;
    }

    @Override
    protected int getRegionLength() {
        return controller.getRegionLength();
    }

    @Override
    public boolean isVisibleByDefault() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getUniqueGraphId() {
        return "Coverage";
    }

}
