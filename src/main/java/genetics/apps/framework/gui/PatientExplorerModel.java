/*
 * Presents the patient tree held by Patients to a JTree and keeps it current by listening to
 * patient changes. Filtering lives in the model: getChild, getChildCount and getIndexOfChild count
 * only the children for which isShown holds, so the tree sees a pruned view while the nodes
 * themselves stay unchanged. Change events from Patients become the matching tree events, or a
 * full reload when a checker is set.
 */
package genetics.apps.framework.gui;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.PatientDataChangeListener;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.Patients;
import genetics.apps.framework.gui.widgets.compare.DataEntryChecker;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model over the patients of the project: patients, their raw data, alignments and variant
 * files. It follows the changes of the patients and informs the tree.
 * <p>
 * With a {@link DataEntryChecker} set, only the entries the checker accepts are shown, together with
 * the elements leading to them.
 * </p>
 */
public class PatientExplorerModel extends DefaultTreeModel implements PatientDataChangeListener {

	private final Patients patients;
	/**
	 * null means no filter; then every shown index equals the source index.
	 */
	private DataEntryChecker checker = null;

	public PatientExplorerModel(FrameWorkController controller) {
		super(controller.getPatients().getRoot());
		patients = controller.getPatients();
		patients.addChangeListener(this);
	}

	/**
	 * Shows only the entries valid for the checker and their parents, null shows all
	 */
	public void setDataEntryChecker(DataEntryChecker checker) {
		this.checker = checker;
		reload();
	}

	private boolean isShown(TreeNode node) {
		// A node is shown when it is accepted itself or when any descendant is; for a rejected
		// node this walks its whole subtree on every count or index call.
		if (checker == null || (node instanceof FrameWorkBaseElement && checker.isValid((FrameWorkBaseElement) node))) {
			return true;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			if (isShown(node.getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getChild(Object parent, int index) {
		TreeNode node = (TreeNode) parent;
		for (int i = 0; i < node.getChildCount(); i++) {
			// index counts down only over shown children and reaches 0 at the requested one; e.g.
			// with raw children A (hidden), B, C and index 1, A is skipped without decrementing, B
			// brings index to 0, and C is returned.
			if (isShown(node.getChildAt(i)) && index-- == 0) {
				return node.getChildAt(i);
			}
		}
		// null when the index lies beyond the shown children.
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		TreeNode node = (TreeNode) parent;
		int count = 0;
		for (int i = 0; i < node.getChildCount(); i++) {
			if (isShown(node.getChildAt(i))) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		TreeNode node = (TreeNode) parent;
		int index = 0;
		for (int i = 0; i < node.getChildCount(); i++) {
			if (isShown(node.getChildAt(i))) {
				if (node.getChildAt(i) == child) {
					return index;
				}
				index++;
			}
		}
		// -1 when the child is hidden or is not a child of parent.
		return -1;
	}

	/**
	 * The root counts as a folder even when empty, so the tree shows the first patient added to it
	 */
	@Override
	public boolean isLeaf(Object node) {
		return node != getRoot() && getChildCount(node) == 0;
	}

	@Override
	public void reloaded() {
		// The root is taken again from Patients, since it may have changed with the reload.
		setRoot(patients.getRoot());
	}

	/**
	 * Children are always appended, so an inserted child is the last one of the source. With a
	 * checker, an insertion or deletion can show or hide the elements above it, so the whole tree
	 * is reloaded.
	 */
	@Override
	public void patientDataChanged(DefaultMutableTreeNode source, DefaultMutableTreeNode child, int index, int type) {
		if (source == null) {
			return;
		}
		// CHANGE events take the normal path even when a checker is set.
		if (checker != null && type != CHANGE) {
			reload();
		} else if (type == INSERT && source.getChildCount() > 0) {
			// Reports the last child as new, relying on children always being appended; the count
			// check skips a source that has no children.
			nodesWereInserted(source, new int[] { source.getChildCount() - 1 });
		} else if (type == DELETE) {
			// Without a checker, source indices equal shown indices, so the index from the event
			// can be passed on unchanged.
			nodesWereRemoved(source, new int[] { index }, new Object[] { child });
		} else if (source.getParent() == null) {
			// The root has no parent that could name it by index, so nodeChanged is used instead.
			nodeChanged(source);
		} else {
			// With a checker the source may sit at a different shown index than its raw one, so
			// the shown index is looked up; a hidden source gives -1 and fires nothing.
			int shownIndex = getIndexOfChild(source.getParent(), source);
			if (shownIndex >= 0) {
				fireTreeNodesChanged(this, getPathToRoot(source.getParent()), new int[] { shownIndex }, new Object[] { source });
			}
		}
	}
}
