/*
 * Callback that receives a changed element with its tree node, a change type and a child index.
 */
package genetics.apps.framework.data.internal.interfaces;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;

import javax.swing.tree.DefaultMutableTreeNode;

public interface PatientDataChangedListener {
	public void dataChanged(FrameWorkBaseElement element, DefaultMutableTreeNode node, int changeType, int childIndex);
}
