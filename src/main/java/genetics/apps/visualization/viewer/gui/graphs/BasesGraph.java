/*
 * Draws one of two coverage views. When details are drawn it stacks coloured bars per position
 * from the region quality; otherwise it plots the controller's precalculated coverage, or a
 * warning if that coverage is missing or not ready. paintGraph clears max and quality on every
 * paint. drawBases then fills both, and drawSubBar reads them, so sub-bars must only be drawn from
 * within drawBases. The last max is what getMaxAutoValue reports and what drawScale prints in the
 * top-left corner.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.Quality;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JFrame;

/**
 * A Graph showing the Bases Count ratios (like the Multiples Quality Graph)
 * 
 */
public class BasesGraph extends AmountGraph {

    /**
     * Region quality list loaded by drawBases for the current paint; null outside a detail paint.
     */
    private List<Quality> quality;
    /**
     * Largest value of the last paint, or the fixed scale; it is the divisor for bar heights and
     * the printed label.
     */
    private int max = 0;

    /**
     * The constructor getting the Controller for the graph
     * 
     * @param controller
     */
    public BasesGraph(ViewerController controller, JFrame root) {
        super(controller, root);
    }

    /**
     * Maps a sub-bar id to the index read from the quality entry. In reverse mode it swaps 0 with
     * 2 and 1 with 3, so id 1 reads index 3. Any other id, such as 4 or 5, passes through
     * unchanged. The colour still comes from the unmapped id.
     */
    private int baseId(int id) {
        if (controller.isReverse()) {
            switch (id) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 1;
            default:
                break;
            }
        }
        return id;
    }

    @Override
    protected void paintGraph(Graphics2D g) {

        max = 0;
        quality = null;

        // choose drawing
        if (controller.drawDetails()) {
            drawBases(g);
        } else {
            drawCoverage(g);
        }
    }

    /**
     * Estimates the text width as the width of "A" times the character count. The box is 1.2 times
     * that width and centred on the panel. The text starts 0.4 widths left of centre and is drawn
     * twice: grey one pixel down and right as a shadow, then red on top.
     */
    private void drawCoverageWarning(Graphics2D g) {
        double tempCharWidth = g.getFont()
                .getStringBounds("A", g.getFontRenderContext()).getWidth();

        String warningString = "No precalculated Coverage was found";
        int stringLength = (int) (warningString.length() * tempCharWidth);

        g.setColor(new Color(200, 200, 200));
        g.fillRoundRect((int) (getWidth() / 2 - stringLength * 0.6),
                getHeight() / 3, (int) (stringLength * 1.2), getHeight() / 2,
                7, 7);

        g.setColor(new Color(120, 120, 120));
        g.drawString(warningString,
                (int) (getWidth() / 2 - stringLength * 0.4) + 1,
                getHeight() / 2 + 8 + 1);

        g.setColor(Color.red);
        g.drawString(warningString,
                (int) (getWidth() / 2 - stringLength * 0.4), getHeight() / 2 +
                        8);

    }

    private void drawCoverage(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

        // Draws only when the shared coverage exists and is ready. The resolution is set to the
        // panel width before the region is read. The scale label appears only in this branch.
        if ((controller.getCoverage() != null)
                && (controller.getCoverage().isReady())) {
            controller.getCoverage().setResolution(getWidth());
            int[] coverage = controller.getCoverage().getRegion();
            max = drawGraph(g, coverage);
            drawScale(g);
        } else {
            drawCoverageWarning(g);
        }
    }

    /**
     * Returns 0 without painting when every value is zero, so max stays 0 and the scale shows "0".
     */
    private int drawGraph(Graphics2D g, int[] coverage) {

        // draw new graph
        int maxCoverage = getMaximumValue(coverage);

        if (maxCoverage == 0) {
            return 0;
        }

        paintValueGraph(g, coverage, maxCoverage);

        return maxCoverage;
    }

    private void drawBases(Graphics2D g) {
        int hMax;

        quality = controller.getSequence().getRegionQuality();

        // With auto scaling, max is the highest total coverage (index 0) in the region; otherwise
        // it is the user's fixed scale.
        if (isAutoScaling()) {
            for (int i = 0; i < quality.size(); i++) {
                int temp = quality.get(i).getCoverage(0);
                max = Math.max(max, temp);
            }
        } else {
            max = getMaxScale();
        }

        // Bars keep a 2-pixel gap between positions, dropped when positions are narrower than 6
        // pixels.
        int margin = 2;
        if (charWidth < 6)
         {
            margin = 0;
        }

        int x, y;
        // Returning here avoids dividing by zero in drawSubBar; no scale is drawn in that case.
        if (max == 0) {
            return;
        }
        for (int index = 0; index < quality.size(); index++) {
            int i = index;
            // In reverse mode the last quality entry is drawn in the leftmost column.
            if (controller.isReverse()) {
                i = quality.size() - 1 - index;
            }
            if (quality.get(i).getCoverage(0) == 0) {
                continue;
            }
            hMax = getHeight();

            // With charWidth 8, margin 2 and index 3: x = 2 + 24 + 1 = 27, and each bar is 6
            // pixels wide.
            x = 2 + (int) (index * charWidth) + margin / 2;
            y = hMax;

            // Bars stack upward from the bottom edge, each starting where the previous one ended,
            // in the order 0, 1, 2, 3, 5 and then 4.
            y -= drawSubBar(g, 0, i, x, y, margin);
            y -= drawSubBar(g, 1, i, x, y, margin);
            y -= drawSubBar(g, 2, i, x, y, margin);
            y -= drawSubBar(g, 3, i, x, y, margin);
            y -= drawSubBar(g, 5, i, x, y, margin);
            // now draw deletions
            y -= drawSubBar(g, 4, i, x, y, margin);
        }

        drawScale(g);
    }

    private int drawSubBar(Graphics2D g, int id, int position, int x, int y,
            int margin) {
        int mappedId = baseId(id);
        // Integer scaling against max truncates. For example, height 100, count 3 and max 12 give
        // 25 pixels.
        int height = getHeight() * quality.get(position).getBase(mappedId, 0) / max;
        g.setColor(controller.getConfig().getColorBase(id));
        g.fillRect(x, y - height, (int) charWidth - margin, height);
        return height;
    }

    /**
     * Prints max in a translucent black rounded box with a black border. The box width is the
     * estimated character width times the label length plus 5, and the white text sits at baseline
     * fontSize + 2.
     */
    private void drawScale(Graphics2D g) {
        // draw scale in the top left corner
        int fontSize = 12;

        g.setFont(new Font("Monospaced", Font.PLAIN, fontSize));

        double tempCharWidth = g
                .getFont()
                .getStringBounds("A", g.getFontRenderContext()).getWidth();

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

    @Override
    public String getGraphName() {
        return "Coverage";
    }

    /**
     * Reads from the region quality when details are drawn or no ready coverage exists. Otherwise
     * it reads from the precalculated region. An index past the end, or a null source, yields 0.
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

    /**
     * Returns the value found by the last paint, not a fresh computation.
     */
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
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getUniqueGraphId() {
        return "Bases";
    }

    @Override
    public void setVisible(boolean visible) {

        super.setVisible(visible);

        // Showing enables the coverage; hiding leaves it to the coverage graph, which shares it.
        if (controller.getCoverage() != null && visible) {
            controller.getCoverage().setEnabled(true);
        }
    }

}
