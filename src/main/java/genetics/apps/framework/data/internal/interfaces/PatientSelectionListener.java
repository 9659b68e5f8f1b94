/*
 * Callback that is handed the list of selected elements when the selection is updated.
 */
package genetics.apps.framework.data.internal.interfaces;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;

import java.util.List;

public interface PatientSelectionListener {
	public void selectionUpdated(List<FrameWorkBaseElement> selectedElements);
}
