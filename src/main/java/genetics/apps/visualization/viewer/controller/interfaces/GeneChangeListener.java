package genetics.apps.visualization.viewer.controller.interfaces;

/**
 * Carries no arguments, so implementations must fetch the new gene themselves.
 */
public interface GeneChangeListener {

    /**
     * Listener. It's call when gene is changed.
     */
    void geneUpdated();

}
