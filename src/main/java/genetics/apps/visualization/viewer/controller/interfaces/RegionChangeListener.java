package genetics.apps.visualization.viewer.controller.interfaces;

/**
 * Carries no arguments, so implementations must fetch the new region themselves.
 */
public interface RegionChangeListener {

    /**
     * Listener. It's call when region is changed.
     */
    void regionUpdated();

}
