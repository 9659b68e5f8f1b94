/*
 * Header mouse-motion listener that looks up the column under the pointer in a map of per-column
 * texts and sets that as the header's tooltip.
 */
package genetics.lib.gui.tables;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Shows a tooltip per column on a table header. Add it with
 * table.getTableHeader().addMouseMotionListener(tooltip).
 * 
 */
public class TableTooltip extends MouseMotionAdapter {

	private final Map<TableColumn, String> tooltips = new HashMap<TableColumn, String>();

	/**
	 * @param column column of the table
	 * @param tooltip text shown over its header, null for none
	 */
	public void setToolTip(TableColumn column, String tooltip) {
		// Storing null still marks the column as known, so moving over it clears the header
		// tooltip.
		tooltips.put(column, tooltip);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		JTableHeader header = (JTableHeader) e.getSource();
		int index = header.columnAtPoint(e.getPoint());
		// Outside every column the index is -1 and the key null, which is not in the map unless a
		// null column was stored.
		TableColumn column = index >= 0 ? header.getColumnModel().getColumn(index) : null;
		// Columns it knows nothing about are left to other listeners
		if (tooltips.containsKey(column)) {
			header.setToolTipText(tooltips.get(column));
		}
	}
}
