package genetics.apps.framework.gui.widgets.compare;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;

/**
 * Interface to listen for data selection in a DataSelector.
 *
 */
public interface DataSelectionListener
{

	/**
	 * Reports that the selection of the specified issuer changed.
	 *
	 * The selected array is empty if nothing is marked, otherwise it will
	 * contain all nodes that are selected.
	 *
	 * The issuer will be the Object that changed the selection.
	 *
	 * @param selected an array of selected nodes
	 * @param issuer the DataSelector that changed the selection
	 */
	public void selectionChanged(FrameWorkBaseElement[] selected, Object issuer);
}
