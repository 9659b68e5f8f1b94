/*
 * Draws a check box before each tree node and keeps the checked nodes in a
 * CheckTreeSelectionModel, apart from the tree's own selection. A click inside the box width of a
 * row flips the check through addSelectionPath or removeSelectionPath. DefaultTreeSelectionModel
 * routes these into the overridden plural methods, so the model keeps only the topmost checked
 * paths. Every change in that model fires valueChanged, which repaints the tree. The renderer then
 * asks the same model, row by row, whether a node is checked (itself or through an ancestor) or
 * partially checked (through a descendant).
 */
package genetics.lib.gui.trees;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Adds a check box in front of every node of a tree. The checked nodes are kept in their own
 * selection model, separate from the tree's selection. A checked node stands for its whole
 * subtree; checking all the children a node shows checks them, not the node.
 * 
 */
public class CheckTreeManager extends MouseAdapter implements TreeSelectionListener {

	private final JTree tree;
	private final CheckTreeSelectionModel selectionModel;
	private final CheckTreeCellRenderer renderer;

	/**
	 * Wraps the tree's current cell renderer, so set it before.
	 */
	public CheckTreeManager(JTree tree) {
		this.tree = tree;
		selectionModel = new CheckTreeSelectionModel(tree.getModel());
		renderer = new CheckTreeCellRenderer(tree.getCellRenderer(), selectionModel);
		// The new renderer wraps whatever renderer the tree had, so a renderer set on the tree
		// later replaces the check boxes.
		tree.setCellRenderer(renderer);
		tree.addMouseListener(this);
		// The manager listens to the check model, not the tree's selection, so only check changes
		// cause repaints.
		selectionModel.addTreeSelectionListener(this);
	}

	/**
	 * @return the model of the checked paths. getSelectionPaths never returns null.
	 */
	public TreeSelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * A click on the check box of a node flips it.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return;
		}
		Rectangle bounds = tree.getPathBounds(path);
		// Only clicks left of the box's right edge count; a click on the label leaves the check
		// alone.
		if (e.getX() > bounds.x + renderer.checkBox.getPreferredSize().width) {
			return;
		}
		// A node under a checked ancestor counts as checked, so clicking it splits that ancestor.
		// A partially checked node counts as unchecked, so a click checks its whole subtree.
		if (selectionModel.isChecked(path)) {
			selectionModel.removeSelectionPath(path);
		} else {
			selectionModel.addSelectionPath(path);
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// The whole tree is repainted, because a change at one path also changes how its ancestors
		// and descendants are drawn.
		tree.repaint();
	}

	/**
	 * Holds only the topmost checked paths: a path and one of its ancestors are never selected
	 * together.
	 */
	private static class CheckTreeSelectionModel extends DefaultTreeSelectionModel {
		private final TreeModel model;

		CheckTreeSelectionModel(TreeModel model) {
			this.model = model;
			// Discontiguous mode lets unrelated subtrees be checked at the same time.
			setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
		}

		@Override
		public TreePath[] getSelectionPaths() {
			TreePath[] paths = super.getSelectionPaths();
			// The result is never null, so the loops below and callers can iterate without a
			// check.
			return paths == null ? new TreePath[0] : paths;
		}

		/**
		 * @return true if the path or one of its ancestors is checked
		 */
		boolean isChecked(TreePath path) {
			// Walks from the path up to the root. With the topmost-only rule, at most one path on
			// this walk is selected.
			for (TreePath current = path; current != null; current = current.getParentPath()) {
				if (isPathSelected(current)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * @return true if the path is not checked but some of its descendants are
		 */
		boolean isPartiallyChecked(TreePath path) {
			// isChecked is tested first, so a node under a checked ancestor counts as fully
			// checked, not partially.
			return !isChecked(path) && !getSelectedDescendants(path).isEmpty();
		}

		private List<TreePath> getSelectedDescendants(TreePath path) {
			List<TreePath> descendants = new ArrayList<TreePath>();
			for (TreePath selected : getSelectionPaths()) {
				// Takes every selected path below path, at any depth, and leaves out path itself.
				if (!selected.equals(path) && path.isDescendant(selected)) {
					descendants.add(selected);
				}
			}
			return descendants;
		}

		private List<TreePath> getChildren(TreePath path) {
			List<TreePath> children = new ArrayList<TreePath>();
			Object node = path.getLastPathComponent();
			// Child paths come from the tree model, so the split below also sees children that are
			// collapsed or never shown.
			for (int i = 0; i < model.getChildCount(node); i++) {
				children.add(path.pathByAddingChild(model.getChild(node, i)));
			}
			return children;
		}

		@Override
		public void addSelectionPaths(TreePath[] paths) {
			for (TreePath path : paths) {
				// The path is already covered by itself or an ancestor, and adding it would break
				// the topmost-only rule.
				if (isChecked(path)) {
					continue;
				}
				// Descendants are dropped first, because the new path now stands for them. The
				// calls go to super so they do not re-enter these overrides.
				super.removeSelectionPaths(getSelectedDescendants(path).toArray(new TreePath[0]));
				super.addSelectionPaths(new TreePath[] { path });
			}
		}

		@Override
		public void removeSelectionPaths(TreePath[] paths) {
			for (TreePath path : paths) {
				TreePath ancestor = path;
				// Finds the selected path at or above this one, if there is one.
				while (ancestor != null && !isPathSelected(ancestor)) {
					ancestor = ancestor.getParentPath();
				}
				if (ancestor == null) {
					// Nothing above is checked, so the path is partial or unchecked. Clearing its
					// checked descendants unchecks the whole subtree.
					super.removeSelectionPaths(getSelectedDescendants(path).toArray(new TreePath[0]));
					continue;
				}
				// The checked ancestor is split: everything below it stays checked except the path
				List<TreePath> remaining = new ArrayList<TreePath>();
				// Worked example: A is checked, A has children B and E, and B has C and D.
				// Removing A/B/C collects A/B/D at the first step and A/E at the next, and those
				// two then replace A.
				for (TreePath current = path; !current.equals(ancestor); current = current.getParentPath()) {
					List<TreePath> siblings = getChildren(current.getParentPath());
					siblings.remove(current);
					remaining.addAll(siblings);
				}
				// The ancestor is removed before its pieces are added, so the model never holds a
				// path together with its ancestor.
				super.removeSelectionPaths(new TreePath[] { ancestor });
				// The list is empty when the removed path is the checked ancestor itself.
				if (!remaining.isEmpty()) {
					super.addSelectionPaths(remaining.toArray(new TreePath[0]));
				}
			}
		}
	}

	/**
	 * Shows a check box before the component of the tree's own renderer. A partially checked node
	 * has a grayed check.
	 */
	private static class CheckTreeCellRenderer extends JPanel implements TreeCellRenderer {
		private final TreeCellRenderer delegate;
		private final CheckTreeSelectionModel selectionModel;
		private final JCheckBox checkBox = new JCheckBox();

		CheckTreeCellRenderer(TreeCellRenderer delegate, CheckTreeSelectionModel selectionModel) {
			super(new BorderLayout());
			this.delegate = delegate;
			this.selectionModel = selectionModel;
			// The panel is not opaque, so the tree background and the wrapped renderer's selection
			// color show through.
			setOpaque(false);
			checkBox.setOpaque(false);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			Component component = delegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			// The panel is rebuilt on every call, because the wrapped renderer may return a
			// different component each time.
			removeAll();
			add(checkBox, BorderLayout.WEST);
			add(component, BorderLayout.CENTER);
			// The path is looked up by row and is null for a row the tree does not show; such a
			// row gets an unchecked box.
			TreePath path = tree.getPathForRow(row);
			boolean partial = path != null && selectionModel.isPartiallyChecked(path);
			// A partial node is drawn selected but disabled, which gives the grayed check; a fully
			// checked node stays enabled.
			checkBox.setSelected(path != null && (partial || selectionModel.isChecked(path)));
			checkBox.setEnabled(!partial);
			// The wrapped component's tooltip is copied, because the tree asks this panel, not
			// that component, for it.
			setToolTipText(component instanceof JComponent ? ((JComponent) component).getToolTipText() : null);
			return this;
		}
	}
}
