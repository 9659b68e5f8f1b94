package genetics.apps.visualization.viewer.controller.interfaces;

/**
 * Receives only the new level, not the length derived from it.
 */
public interface ZoomChangeListener {

    /**
     * Listener when zoom change.
     *
     * @param zoomLevel new zoom level.
     */
    void zoomLevelChanged(int zoomLevel);
}
