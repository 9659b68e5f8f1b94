package genetics.apps.visualization.viewer;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.tools.Config;

import java.awt.Graphics;

/**
 * Maps a zoom level to a visible length in characters and passes it to the controller. Levels up
 * to MIDDLE_ZOOM_LEVEL size by font; higher levels grow linearly with gene length.
 */
public class ViewerUtils {

    // levels
    public static final int MIDDLE_ZOOM_LEVEL = 45;
    public static final int MIDDLE_LENGTH = 150;
    public static final int MIN_LENGTH = 16;

    /**
     * Zoom either in chromosome or in gene depending of zoomLevel.
     *
     * @param controller view
     * @param zoomLevel  current zoomLevel
     * @param width      panel width where to zoom
     * @param g          Graphics
     */
    public static void zoom(ViewerController controller, int zoomLevel, int width, Graphics g) {
        // Needs a selected gene. A gene with stop equal to start gives a maxLength of 0, so all
        // levels above the middle collapse to middleLength.
        int maxLength = controller.getSelectedGene().getStop() - controller.getSelectedGene().getStart();
        int maxZoom = 100;
        controller.setZoomLevel(zoomLevel);
        // Level 45 still takes the font branch, so the linear branch starts just above it.
        if (zoomLevel <= MIDDLE_ZOOM_LEVEL) {
            int fontSize = Config.getFontSize(g, zoomLevel);
            // zoomLevel in (0,45]
            int actualLength = (int) (width / Config.getCharWidth(g, fontSize));
            controller.zoom(actualLength);

        } else {
            // The cast to double keeps the fraction. For example, maxLength 5500 over 55 levels
            // gives x = 100 characters per level.
            double x = (double) maxLength / (maxZoom - ViewerUtils.MIDDLE_ZOOM_LEVEL);
            // This is the length shown at exactly MIDDLE_ZOOM_LEVEL, so the two branches meet
            // there.
            int middleLength = (int) (width / Config.getCharWidth(g, Config.calculateFontSize(g, MIDDLE_LENGTH, MIN_LENGTH, MIDDLE_ZOOM_LEVEL, MIDDLE_ZOOM_LEVEL)));
            // With x = 100 and middleLength 120: level 50 gives 620, and level 100 gives 5620,
            // which is the whole gene plus middleLength.
            int l = (int) ((zoomLevel - MIDDLE_ZOOM_LEVEL) * x + middleLength);
            controller.zoom(l);
        }
    }

}
