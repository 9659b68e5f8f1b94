/*
 * Keeps three controls in step with the controller: regionUpdated rewrites the region label,
 * selectionUpdated rewrites the selection label and zoomLevelChanged moves the slider. Moving the
 * slider by hand works the other way, through ViewerUtils.zoom with this bar's width and graphics.
 * The updating flag breaks the loop between the two directions.
 */
package genetics.apps.visualization.viewer.gui.widgets;

import genetics.apps.visualization.viewer.ViewerUtils;
import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.RegionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.ZoomChangeListener;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.tools.Config;

import java.awt.Dimension;
import java.awt.Graphics;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Bottom line of the viewer: the visible region, the selected base and the zoom slider (0 is the
 * closest view, 100 the whole gene). Its width tells how many bases fit at the current zoom.
 */
public class StatusBar extends JPanel implements RegionChangeListener, SelectionChangeListener, ZoomChangeListener, ChangeListener {

    private final ViewerController controller;
    private final JLabel region = new JLabel(" ");
    private final JLabel selection = new JLabel(" ");
    private final JSlider zoom;
    /** Set while the slider follows a zoom made elsewhere, so it does not zoom again. */
    private boolean updating = false;

    public StatusBar(ViewerController controller) {
        this.controller = controller;
        // Starts at the controller's zoom level, so the slider matches before any zoom event
        // arrives.
        zoom = new JSlider(0, 100, controller.getZoomLevel());
        zoom.setMaximumSize(new Dimension(200, 30));
        zoom.setToolTipText("Zoom level");
        zoom.addChangeListener(this);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(region);
        add(Box.createHorizontalGlue());
        add(selection);
        add(Box.createHorizontalGlue());
        add(new JLabel("Zoom "));
        add(zoom);
        setMaximumSize(new Dimension(Short.MAX_VALUE, 30));

        controller.addRegionChangeListener(this);
        controller.addSelectionChangeListener(this);
        controller.addZoomLevelListener(this);
    }

    /**
     * Bases that fit in this width at the current zoom: in detail the width over the character
     * width, e.g. 600 pixels at 10 pixels per base give 60. Zoomed out, or before the bar is
     * shown, the current region length.
     */
    public int getLength() {
        // Null until the bar is displayable, hence the fallback below.
        Graphics g = getGraphics();
        if (!controller.drawDetails() || g == null || getWidth() <= 0) {
            return controller.getRegionLength();
        }
        // Truncated, so a base that only partly fits is not counted: 605 pixels at 10 per base
        // still give 60.
        return (int) (getWidth() / Config.getCharWidth(g, Config.getFontSize(g, controller.getZoomLevel())));
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Acts only once a drag has ended, and only while the bar is shown, because zooming needs
        // its graphics.
        if (!updating && !zoom.getValueIsAdjusting() && getGraphics() != null) {
            ViewerUtils.zoom(controller, zoom.getValue(), getWidth(), getGraphics());
        }
    }

    @Override
    public void zoomLevelChanged(int zoomLevel) {
        updating = true;
        // setValue fires stateChanged at once; the flag makes that call skip zooming.
        zoom.setValue(zoomLevel);
        updating = false;
    }

    @Override
    public void regionUpdated() {
        NumberFormat format = NumberFormat.getInstance();
        int start = controller.getRegionStart();
        int length = controller.getRegionLength();
        // Shown 1-based, as the info panels and the variant list do.
        region.setText("Region: " + format.format(start + 1) + " - " + format.format(start + length) + " (" + format.format(length) + " bp)");
    }

    @Override
    public void selectionUpdated(AlignedRead read, int position) {
        // A blank instead of empty text keeps the label's height.
        selection.setText(position < 0 ? " " : "Selected: " + NumberFormat.getInstance().format(position + 1));
    }
}
