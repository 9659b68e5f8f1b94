package genetics.apps.framework.gui.widgets.reference;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.interfaces.DataUpdatedListener;

import javax.swing.AbstractListModel;

/**
 * ReferenceModel gives the {@link ReferenceList} the necessary data. Also
 * listens to the {@link ReferenceManager}, when new or deleted references are
 * found the model adapts to the new collection.
 * 
 */
public class ReferenceModel extends AbstractListModel implements DataUpdatedListener {

	private FrameWorkController controller;

	public ReferenceModel(FrameWorkController controller) {
		this.controller = controller;
		// Registering here makes manager additions and removals refresh the list.
		controller.getReferences().addListener(this);
	}

	/**
	 * {@inheritDoc}
	 * The element after the last reference is null.
	 */
	@Override
	public FrameWorkReference getElementAt(int index) {
		// An index equal to the reference count is the extra trailing row.
		if (index == controller.getReferences().getReferences()) {
			return null;
		}
		return controller.getReferences().getReference(index);
	}

	/**
	 * {@inheritDoc}
	 * Includes one extra empty element after the references.
	 */
	@Override
	public int getSize() {
		// For example, 3 references give 4 rows, with the last one null.
		return controller.getReferences().getReferences() + 1;
	}

	/**
	 * Informs the ReferenceList model that the {@link ReferenceManager}
	 * contents are changed because of removal or addition of a new reference.
	 */
	@Override
	public void dataUpdated(Object UpdatedObject) {
		// Additions and removals are not told apart, so the whole range is reported as changed.
		fireContentsChanged(this, 0, getSize() - 1);
	}

}
