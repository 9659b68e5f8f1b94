/*
 * Callback for changes to a tree of patient data: either a full reload, or one node changed,
 * deleted or inserted.
 */
package genetics.apps.framework.data.internal.interfaces;

import javax.swing.tree.DefaultMutableTreeNode;

public interface PatientDataChangeListener {

	public static final int CHANGE = 0;
	public static final int DELETE = 1;
	public static final int INSERT = 2;

	public void reloaded();

	public void patientDataChanged(DefaultMutableTreeNode node, DefaultMutableTreeNode parent, int changeType,
			int childIndex);

}
