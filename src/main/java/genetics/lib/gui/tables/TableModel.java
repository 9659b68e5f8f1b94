/*
 * Abstract table model whose overridable hooks describe each cell's look, with static helpers that
 * build a JTable honoring them. createTable wraps every renderer in ModelRenderer, which converts
 * view indices to model ones and asks the hooks for component, text, tooltip and colors; it also
 * installs a TableRowSorter that the filtering variant relies on. Subclasses supply
 * getColumnNames, the data methods of AbstractTableModel and, for filters and popups, getEntry.
 */
package genetics.lib.gui.tables;

import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Base of the table models. Besides the data it describes how the cells are shown (colors,
 * tooltips, displayed text); createTable builds a JTable that uses these hooks. In the hooks x is
 * the model column and y the model row.
 * 
 * @param <T> type of the entry shown on a row
 */
public abstract class TableModel<T> extends AbstractTableModel {

	/**
	 * @return the column titles, one per column
	 */
	public abstract String[] getColumnNames();

	@Override
	public int getColumnCount() {
		// Column count and names are read from getColumnNames on every call, so that array alone
		// decides how many columns there are.
		return getColumnNames().length;
	}

	@Override
	public String getColumnName(int column) {
		return getColumnNames()[column];
	}

	/**
	 * @return the entry shown on the model row, null if the model has none
	 */
	public T getEntry(int row) {
		// With this default, filters and popup providers receive null for every row.
		return null;
	}

	/**
	 * @return the header tooltips, one per column, or null for none
	 */
	protected String[] getToolTips() {
		return null;
	}

	/**
	 * @return the preferred widths of the columns, or null to keep the defaults
	 */
	public int[] getPreferedSizes() {
		return null;
	}

	/**
	 * @return true if the user can sort the table by clicking the headers
	 */
	public boolean isSortable() {
		return true;
	}

	/**
	 * @return the tooltip of a cell, null for none
	 */
	public String getCellTooltip(int x, int y) {
		return null;
	}

	/**
	 * @return true if the cell holds a fraction (Number) displayed as a percentage
	 */
	public boolean isCellPercentage(int x, int y) {
		return false;
	}

	/**
	 * @return the background of a row, null for the default
	 */
	public Color getRowColor(int y) {
		return null;
	}

	/**
	 * @return the background of a cell, null for the row color
	 */
	public Color getCellColor(int x, int y) {
		return null;
	}

	/**
	 * @return the text color of a cell, null for the default
	 */
	public Color getCellTextColor(int x, int y, Object value) {
		return null;
	}

	/**
	 * @param original text the table would show
	 * @param value value of the cell
	 * @return the text to show
	 */
	public String getDisplayedText(int x, int y, String original, Object value) {
		return original;
	}

	/**
	 * @return the editor of a model column, null for the default
	 */
	public TableCellEditor getCellEditor(int column) {
		return null;
	}

	/**
	 * @return a component drawn in place of the cell, null for the default rendering
	 */
	public JComponent getCellComponent(int x, int y) {
		return null;
	}

	/**
	 * Creates a sortable table showing the model with its colors, texts, tooltips, editors and
	 * column sizes.
	 */
	public static JTable createTable(final TableModel<?> model) {
		JTable table = new JTable(model) {
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				// A value that is not of its column's class is drawn by the default renderer of its own class
				Object value = getValueAt(row, column);
				// Here row and column are view indices; a fresh ModelRenderer wraps the chosen
				// renderer on each call, so the hooks apply to every painted cell.
				return new ModelRenderer(value == null || getColumnClass(column).isInstance(value) ? super.getCellRenderer(row, column) : getDefaultRenderer(value.getClass()), model);
			}

			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				// Editors are chosen per model column, so the view column is converted first and a
				// moved column keeps its editor.
				TableCellEditor editor = model.getCellEditor(convertColumnIndexToModel(column));
				return editor != null ? editor : super.getCellEditor(row, column);
			}
		};
		// A sorter is always installed, even for unsortable models, where only each column's
		// sorting is switched off; createTable with a filter depends on it.
		TableRowSorter<TableModel<?>> sorter = new TableRowSorter<TableModel<?>>(model);
		if (!model.isSortable()) {
			for (int i = 0; i < model.getColumnCount(); i++) {
				sorter.setSortable(i, false);
			}
		}
		table.setRowSorter(sorter);

		TableColumnModel columns = table.getColumnModel();
		int[] sizes = model.getPreferedSizes();
		String[] tooltips = model.getToolTips();
		// The header tooltips are keyed by the TableColumn objects, so they follow a column the
		// user drags elsewhere.
		TableTooltip headerTooltips = new TableTooltip();
		// At creation the view columns are in model order, so sizes[i] and tooltips[i] match model
		// column i; columns past a shorter array keep their defaults.
		for (int i = 0; i < columns.getColumnCount(); i++) {
			if (sizes != null && i < sizes.length) {
				columns.getColumn(i).setPreferredWidth(sizes[i]);
			}
			if (tooltips != null && i < tooltips.length) {
				headerTooltips.setToolTip(columns.getColumn(i), tooltips[i]);
			}
		}
		table.getTableHeader().addMouseMotionListener(headerTooltips);
		return table;
	}

	/**
	 * Creates the table like createTable(model); only the rows whose entry passes the filter are
	 * shown. Call table.getRowSorter().allRowsChanged() to filter again.
	 */
	public static <T> JTable createTable(final TableModel<T> model, final TableFilter<T> filter) {
		JTable table = createTable(model);
		// The cast holds because createTable(model) always installs this sorter type.
		@SuppressWarnings("unchecked")
		TableRowSorter<TableModel<?>> sorter = (TableRowSorter<TableModel<?>>) table.getRowSorter();
		sorter.setRowFilter(new RowFilter<TableModel<?>, Integer>() {
			@Override
			public boolean include(Entry<? extends TableModel<?>, ? extends Integer> entry) {
				// The sorter's identifier is the model row index, so getEntry gets model rows
				// whatever the sort order.
				return filter.isValidEntry(model.getEntry(entry.getIdentifier()));
			}
		});
		return table;
	}

	/**
	 * Shows the provider's popup on a right click (selecting the clicked row first if it was not
	 * selected) and calls its double click action on a double click.
	 */
	public static <T> void addPopup(final JTable table, final TableModel<T> model, final PopupProvider<T> provider) {
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				// Only a left double click on a row counts; a click below the last row gives -1
				// and is ignored.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && row >= 0) {
					provider.doubleClickAction(model.getEntry(table.convertRowIndexToModel(row)));
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				int row = table.rowAtPoint(e.getPoint());
				// A right click on an unselected row replaces the selection with that row, but one
				// on a selected row keeps a multiple selection, so the popup acts on all of it.
				if (row >= 0 && !table.isRowSelected(row)) {
					table.setRowSelectionInterval(row, row);
				}
				JPopupMenu menu = provider.createPopup(getSelected(table, model));
				// A provider returning null shows nothing.
				if (menu != null) {
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * @return the entries of the selected rows, in view order
	 */
	public static <T> List<T> getSelected(JTable table, TableModel<T> model) {
		List<T> selected = new ArrayList<T>();
		// getSelectedRows gives view indices; each is converted so the entry matches the sorted
		// and filtered row.
		for (int row : table.getSelectedRows()) {
			selected.add(model.getEntry(table.convertRowIndexToModel(row)));
		}
		return selected;
	}

	/**
	 * Decorates the table's own renderer of a cell with the model's hooks.
	 */
	private static class ModelRenderer implements TableCellRenderer {
		private final TableCellRenderer renderer;
		private final TableModel<?> model;

		ModelRenderer(TableCellRenderer renderer, TableModel<?> model) {
			this.renderer = renderer;
			this.model = model;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			int x = table.convertColumnIndexToModel(column);
			int y = table.convertRowIndexToModel(row);
			// A component from the hook replaces the renderer's, yet still gets the text, tooltip
			// and colors below.
			Component component = model.getCellComponent(x, y);
			if (component == null) {
				component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			if (component instanceof JLabel) {
				JLabel label = (JLabel) component;
				String text = label.getText();
				// The percentage text replaces the renderer's only for Number values;
				// getDisplayedText then sees it as the original text.
				if (value instanceof Number && model.isCellPercentage(x, y)) {
					text = Utils.probabilityString(((Number) value).doubleValue());
				}
				label.setText(model.getDisplayedText(x, y, text, value));
			}
			// Setting the tooltip on every call, even to null, clears one left from another cell
			// when a renderer component is reused.
			if (component instanceof JComponent) {
				((JComponent) component).setToolTipText(model.getCellTooltip(x, y));
			}

			Color textColor = model.getCellTextColor(x, y, value);
			if (textColor == null) {
				textColor = isSelected ? table.getSelectionForeground() : table.getForeground();
			}
			component.setForeground(textColor);

			// Colors go cell, then row, then the table default; a selected cell always shows the
			// table's selection background over either model color.
			Color background = model.getCellColor(x, y);
			if (background == null) {
				background = model.getRowColor(y);
			}
			if (isSelected || background == null) {
				background = isSelected ? table.getSelectionBackground() : table.getBackground();
			}
			component.setBackground(background);
			return component;
		}
	}
}
