/*
 * Contract each main-area card meets: take a selection, report unsaved changes, and save them.
 */
package genetics.apps.framework.gui.display;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;

import java.util.List;

public interface MainViewInterface<E extends FrameWorkBaseElement> {

	boolean isSaveNeeded();

	void save();

	void setDataEntry(List<E> entry);
}
