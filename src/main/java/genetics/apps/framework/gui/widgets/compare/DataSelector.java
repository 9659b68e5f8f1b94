package genetics.apps.framework.gui.widgets.compare;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.gui.PatientExplorerModel;
import genetics.apps.framework.gui.PatientTreeRenderer;
import genetics.lib.gui.trees.CheckTreeManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class can be used to select to use the item in the dialog set.
 *
 */
public class DataSelector<E> extends JPanel implements TreeSelectionListener
{

	private final JTree dataTree;
	private final PatientExplorerModel model;
	private final List<DataSelectionListener> listeners = new ArrayList<DataSelectionListener>();
	private DataEntryChecker checker;
	private final PatientTreeRenderer renderer;
	private boolean multiple = false;
	/**
	 * Only elements of this type are collected by getSelected(). The renderer is built with this
	 * type as well.
	 */
	private final int entryType;
	private final CheckTreeManager checkTreeManager;

	/**
	 * Creates a new instance of this dialog.
	 *
	 * @param controller the controller
	 * @param multiple the multiple selection flag
	 * @param type the entry type to select.  all elements of this type will get
	 * a check box, but not every element will have a box, see "checker" for
	 * more details
	 */
	public DataSelector(FrameWorkController controller, boolean multiple, int type)
	{
		this.multiple = multiple;
		entryType = type;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		model = new PatientExplorerModel(controller);
		dataTree = new JTree(model);
		dataTree.setRootVisible(false);
		renderer = new PatientTreeRenderer(entryType);
		dataTree.setCellRenderer(renderer);
		checkTreeManager = new CheckTreeManager(dataTree);
		// The selector listens to the check-box selection model, not the tree's own selection.
		// Clicking a row without checking it fires nothing.
		checkTreeManager.getSelectionModel().addTreeSelectionListener(this);

		JScrollPane scroll = new JScrollPane(dataTree);
		add(scroll);
	}

	/**
	 * Sets a new data checker for this selector.
	 *
	 * @param checker the new check
	 */
	public void setDataChecker(DataEntryChecker checker)
	{
		// The same checker goes to the renderer and to the model. The repaint makes existing rows
		// reflect it at once.
		this.checker = checker;
		renderer.setDataChecker(checker);
		model.setDataEntryChecker(checker);
		dataTree.repaint();
	}

	/**
	 * Adds a new DataSelectionListener to the dialog.
	 *
	 * @param listener listener to add
	 */
	public void addListSelectionListener(DataSelectionListener listener)
	{
		// Registering the same listener again is ignored, so it is notified once per change.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	/**
	 * Removes a DataSelectionListener from the DataSelector.
	 *
	 * @param listener listener to remove
	 */
	public void removeListSelectionListener(DataSelectionListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Recovers all children for the responding element type.
	 */
	private void recoverChildren(List<FrameWorkBaseElement> selected, FrameWorkBaseElement element)
	{
		// A checked node stands for its whole subtree. Both the node and every descendant of the
		// entry type are collected. A child that is not a FrameWorkBaseElement is skipped along
		// with everything below it.
		if (element.getType() == entryType)
		{
			selected.add(element);
		}
		for (int i = 0; i < element.getChildCount(); i++)
		{
			if (element.getChildAt(i) instanceof FrameWorkBaseElement)
			{
				recoverChildren(selected, (FrameWorkBaseElement)element.getChildAt(i));
			}
		}
	}

	/**
	 * Retrieves the selected children
	 */
	public FrameWorkBaseElement[] getSelected()
	{
		TreePath[] checkedPaths = checkTreeManager.getSelectionModel().getSelectionPaths();

		List<FrameWorkBaseElement> selected = new ArrayList<FrameWorkBaseElement>();
		for (TreePath path : checkedPaths)
		{

			if (path.getLastPathComponent() instanceof FrameWorkBaseElement)
			{
				FrameWorkBaseElement element = (FrameWorkBaseElement)path.getLastPathComponent();
				recoverChildren(selected, element);
			}
		}
		// When only the root is checked instead of individual elements,
		// collect every element below it
		if (checkedPaths.length == 1 && selected.size() == 0
			&& checkedPaths[0].getParentPath() == null
			&& checkedPaths[0].getLastPathComponent() instanceof DefaultMutableTreeNode)
		{

			DefaultMutableTreeNode root = (DefaultMutableTreeNode)checkedPaths[0].getLastPathComponent();
			for (int i = 0; i < root.getChildCount(); i++)
			{
				if (root.getChildAt(i) instanceof FrameWorkBaseElement)
				{
					FrameWorkBaseElement element = (FrameWorkBaseElement)root.getChildAt(i);
					recoverChildren(selected, element);
				}
			}
		}
		return selected.toArray(new FrameWorkBaseElement[0]);
	}

	/**
	 * Adds the specified reads to the current selection.
	 *
	 * @param selectedReads selected reads to add
	 */
	public void setSelected(List<FrameWorkBaseElement> selectedReads)
	{
		// Each node becomes its full path from the root. The paths are added to the existing
		// checks instead of replacing them.
		List<TreePath> paths = new ArrayList<TreePath>();
		for (FrameWorkBaseElement node : selectedReads)
		{
			TreePath path = new TreePath(node.getPath());
			paths.add(path);
		}

		checkTreeManager.getSelectionModel().addSelectionPaths(paths.toArray(new TreePath[0]));
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		for (DataSelectionListener listener : listeners)
		{
			// getSelected() is rebuilt for each listener, so each one receives its own array.
			listener.selectionChanged(getSelected(), this);
		}
	}

}
