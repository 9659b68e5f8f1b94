package genetics.apps.visualization.viewer.controller.interfaces;

import genetics.lib.data.alignments.AlignedRead;

/**
 * Implementations receive both the read and the position in a single call.
 */
public interface SelectionChangeListener {

    /**
     * Listener when any change selection. It informs about selected read and position.
     *
     * @param selected read selected
     * @param position of the SNP in the read
     */
    void selectionUpdated(AlignedRead selected, int position);
}
