package genetics.lib.gui.tables;

import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Supplies the mouse actions of a table
 * 
 * @see TableModel#addPopup(javax.swing.JTable, TableModel, PopupProvider)
 */
public interface PopupProvider<T> {

	/**
	 * @param selectedEntries entries of the selected rows
	 * @return the menu shown on a right click, null for none
	 */
	JPopupMenu createPopup(List<T> selectedEntries);

	/**
	 * Called when a row is double clicked
	 * 
	 * @param entry entry of the row
	 */
	void doubleClickAction(T entry);
}
