/*
 * Binds Ctrl+C on a table to a listener that reads the selected rows through the table's own view
 * and puts them on the system clipboard as tab-separated text.
 */
package genetics.lib.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Copies the selected rows of a table to the clipboard in a form Excel pastes as cells: tabs
 * between the columns and a line per row. It is bound to Ctrl+C on the table.
 * 
 */
public class JTableExcelCopyTool implements ActionListener {

	private final JTable table;

	public JTableExcelCopyTool(JTable table) {
		this.table = table;
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false);
		// WHEN_FOCUSED: the copy only runs while the table itself has the keyboard focus.
		table.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
	}

	/**
	 * Copies the selected rows, all visible columns in view order.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		StringBuilder text = new StringBuilder();
		for (int row : table.getSelectedRows()) {
			for (int column = 0; column < table.getColumnCount(); column++) {
				Object value = table.getValueAt(row, column);
				// A null cell becomes an empty field, so the columns stay aligned: values A, null
				// and 3 give A, two tabs, then 3.
				text.append(column > 0 ? "\t" : "").append(value == null ? "" : value.toString());
			}
			text.append("\n");
		}
		StringSelection selection = new StringSelection(text.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}
}
