/*
 * Panel that listens to the controller's region and selection events; both keep the field selected
 * as an offset from the region start. A click is turned into an absolute position and passed to
 * controller.setSelected. paintComponent measures the zoom font size before subclasses paint, and
 * the click mapping relies on charWidth as a subclass last measured it. A controller is required,
 * since the constructor dereferences it.
 */
package genetics.apps.visualization.viewer.gui.widgets;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.RegionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.tools.Config;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * One-line sequence track. It follows the selected base and turns a click into a selection of the
 * base under the mouse.
 */
public class SequenceViewer extends JPanel implements RegionChangeListener, SelectionChangeListener {

    private static final int HEIGHT = 22;
    private static final int LEFT_START = 2;

    protected final ViewerController controller;
    /** Pixels per base, measured by the subclasses when painting. */
    protected double charWidth = 10.0;
    /** Selected base relative to the region start, -1 for none. */
    protected int selected = -1;
    /** Font size of the zoom level, measured at the start of every paint. */
    private int fontSize = 0;

    public SequenceViewer(ViewerController controller) {
        this.controller = controller;
        controller.addRegionChangeListener(this);
        controller.addSelectionChangeListener(this);
        setPreferredSize(new Dimension(getPreferredSize().width, HEIGHT));
        setMaximumSize(new Dimension(Short.MAX_VALUE, HEIGHT));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                select(e.getX());
            }
        });
    }

    /**
     * In detail the click picks the base column. Zoomed out a pixel stands for several bases, so
     * the subclass may snap to something within two pixels: with 1000 bases on 500 pixels the
     * margin is 2 bases.
     */
    private void select(int x) {
        int length = controller.getRegionLength();
        // Empty region or a panel with no width yet: both divisions below need these values to be
        // positive.
        if (length <= 0 || getWidth() <= 0) {
            return;
        }
        int position;
        if (controller.drawDetails()) {
            // For example, x 52 at 10 pixels per base gives column 5; reversed, in a 100 base
            // region, that is base 94.
            position = (int) ((x - LEFT_START) / charWidth);
            if (controller.isReverse()) {
                position = length - position - 1;
            }
        } else {
            if (controller.isReverse()) {
                // Mirrored before scaling, because the zoomed-out views draw the region from the
                // right when reversed.
                x = getWidth() - x;
            }
            position = (int) (x / (double) getWidth() * length);
            // Integer division, raised to at least 1 so that a region shorter than the width still
            // gets a margin of 1.
            position = selectionAdjuster(position, Math.max(1, length / getWidth()));
        }
        // Passes no read and the absolute base; this method does not change selected itself.
        controller.setSelected(null, controller.getRegionStart() + position);
    }

    /**
     * Lets subclasses move a zoomed-out click, given relative to the region start, onto a nearby
     * feature. The default keeps it.
     */
    protected int selectionAdjuster(int selection, int baseMargin) {
        return selection;
    }

    /** Font size for the current zoom level as measured by the running paint. */
    protected int getFontSize() {
        return fontSize;
    }

    /** Subclasses paint after calling this, so getFontSize answers for their paint. */
    @Override
    protected void paintComponent(Graphics g) {
        // Measured on a copy, since measuring sets a font.
        Graphics measure = g.create();
        // Done before super.paintComponent, so the value is set before any subclass code that runs
        // after its super call.
        fontSize = Config.getFontSize(measure, controller.getZoomLevel());
        measure.dispose();
        super.paintComponent(g);
    }

    /**
     * Pixel of an absolute position when zoomed out. For example, region start 1000 and length
     * 1000 on 500 pixels put position 1200 at 100.
     */
    protected int getZoomedPosition(Graphics g, int position) {
        // Reverse direction is not applied here; callers mirror the result themselves.
        return (int) ((position - controller.getRegionStart()) / (double) controller.getRegionLength() * getWidth());
    }

    private void setSelectedPosition(int position) {
        // Any negative position means no selection; for example, base 1200 with region start 1000
        // is stored as 200.
        selected = position < 0 ? -1 : position - controller.getRegionStart();
    }

    @Override
    public void regionUpdated() {
        // The region has moved, so the same absolute selected base gets a new offset.
        setSelectedPosition(controller.getSelectedBase());
        repaint();
    }

    @Override
    public void selectionUpdated(AlignedRead read, int position) {
        setSelectedPosition(position);
        repaint();
    }
}
