/*
 * Gives each row its own tooltip by having the installed cell renderer build that row's panel and
 * returning the panel's tooltip text.
 */
package genetics.apps.framework.gui.widgets.reference;

import genetics.apps.framework.data.internal.references.FrameWorkReference;

import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;

/**
 * CustomReferenceList with special tooltip to support the {@link ReferenceList}. 
 */
public class CustomReferenceList extends JList {

	public CustomReferenceList(ListModel dataModel) {
		super(dataModel);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param e
	 *            {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		int index = locationToIndex(e.getPoint());
		// ReferenceModel's extra last row holds null, so ReferenceRenderer returns an empty panel
		// and no tooltip shows.
		FrameWorkReference reference = (FrameWorkReference) getModel().getElementAt(index);
		JPanel panel = (JPanel) getCellRenderer().getListCellRendererComponent(null, reference, 0,
				false, false);
		return panel.getToolTipText();

	}
}
