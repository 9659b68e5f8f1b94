/*
 * Lets the default renderer fill in the cell text, then looks up the variant behind the row and
 * recolours the cell with the variant list's background rule, always with black text.
 */
package genetics.apps.visualization.viewer.gui.tools.reporting;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.gui.tools.variants.CellRenderer;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell of the marked variants table, with the row background of the variant list: selected, then
 * marked type, then locally known.
 */
public class VariantSelectorCellRenderer extends DefaultTableCellRenderer {

	private final ViewerController controller;

	public VariantSelectorCellRenderer(ViewerController controller) {
		this.controller = controller;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		// Rows of VariantsReportModel are the variant cache in model order.
		VariantGensearch variant = controller.getVariantCache().getAll().get(table.convertRowIndexToModel(row));
		// Black text is forced, because the default renderer would use the table's selection
		// foreground on selected rows.
		c.setForeground(Color.black);
		c.setBackground(CellRenderer.getBackgroundColor(variant, isSelected));
		return c;
	}
}
