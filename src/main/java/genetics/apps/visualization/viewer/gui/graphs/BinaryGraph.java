/*
 * Plots the values of a BinaryGraphSource as an amount graph, with its maximum printed in the
 * top-left corner, or an error text when the source is missing or not ready. It can run without a
 * controller. In that case the resolution is the panel width and the source region is reloaded on
 * every paint. Showing or hiding the graph enables or disables the source, and getMaxAutoValue
 * returns the maximum from the last paint.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphSource;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JFrame;

/**
 * Graph showing the values of a binary graph source
 * 
 */
public class BinaryGraph extends AmountGraph {
    /** The Binary data source */
    private BinaryGraphSource source;
    private String name = "";
    /**
     * Maximum of the last paint, after any log scaling.
     */
    private int max = 0;

    /**
     * Creates the graph without a controller and without a source
     * 
     * @param root
     * @param name
     */
    public BinaryGraph(JFrame root, String name) {
        // Starts with no controller and no source, so isAvailable is false until setSource is
        // called.
        this(null, root, null, name);
    }

    /**
     * Creates the graph for the given source without a controller
     * 
     * @param source
     * @param name
     */
    public BinaryGraph(BinaryGraphSource source, String name) {
        super();
        // Without a controller, one unit per position is used.
        charWidth = 1;
        this.source = source;
        this.name = name;
    }

    /**
     * The constructor getting the Controller for the graph
     * 
     * @param controller
     * @param root
     * @param source
     * @param name
     */
    public BinaryGraph(ViewerController controller, JFrame root,
            BinaryGraphSource source, String name) {
        super(controller, root);
        this.source = source;
        this.name = name;
    }

    /**
     * The resolution is the region length only when a controller is drawing details; otherwise it
     * is the panel width. Only the controller-less graph reloads the region itself.
     */
    private int drawPrecalculated(Graphics2D g) {
        if ((controller != null)
                && controller.drawDetails()) {
            source.setResolution(controller.getRegionLength());
        } else {
            source.setResolution(getWidth());
        }
        
        if (controller == null) {
            source.reloadRegion();
        }

        int[] coverage = source.getRegion();

        // Under log scale each positive value becomes (int)(ln v × 100): 1 becomes 0, 10 becomes
        // 230, and 1000 becomes 690. Zero and negative values stay as they are, and the returned
        // maximum is the scaled one.
        if (useLogScale()) {
            for (int i = 0; i < coverage.length; i++) {
                if (coverage[i] > 0) {
                    coverage[i] = (int) (Math.log(coverage[i]) * 100);
                }
            }
        }

        int max = getMaximumValue(coverage);

        // An all-zero region is not painted, and 0 is returned for the label.
        if (max == 0) {
            return max;
        }

        paintValueGraph(g, coverage, max);

        return max;
    }

    @Override
    protected void paintGraph(Graphics2D g) {

        int fontSize = 12;
        double tempCharWidth = getCharWidth(g, fontSize);

        if ((source != null) && (source.isReady())) {
            max = drawPrecalculated(g);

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
        } else {
            g.setColor(Color.red);

            String errorMessage = "Could not load coverage";
            // Centres the message using half its length (integer division) times the estimated
            // character width.
            g.drawString(errorMessage, getWidth() / 2
                    - (int) (errorMessage.length() / 2 * tempCharWidth),
                    getHeight() / 2);
        }
    }

    @Override
    public String getGraphName() {
        return name;
    }

    /**
     * Reads the source region by position; an index past the end, or a null region, yields 0.
     */
    @Override
    protected int getValueAt(int pos) {
        int[] coverage = source.getRegion();
        if ((coverage != null) && (coverage.length > pos)) {
            return coverage[pos];
        }
        return 0;
    }

    @Override
    protected int getMaxAutoValue() {
        return max;
    }

    /**
     * Sets a new source for the coverage
     * 
     * @param source
     */
    public void setSource(BinaryGraphSource source) {
        this.source = source;
        repaint();
    }

    @Override
    protected int getRegionLength() {
        return source.getRegionLength();
    }

    @Override
    public boolean isVisibleByDefault() {
        return false;
    }

    @Override
    public void setVisible(boolean visible) {

        super.setVisible(visible);

        // Unlike the coverage graphs, the source's enabled state follows visibility in both
        // directions.
        if (source != null) {
            source.setEnabled(visible);
        }
    }

    @Override
    public boolean isAvailable() {
        return source != null;
    }

    @Override
    public String getUniqueGraphId() {
        return "Binary";
    }

}
