/*
 * Renders each gene with the base list cell renderer, then changes only the font weight; the
 * returned component is this renderer itself, reused for every cell.
 */
package genetics.apps.visualization.viewer.gui.tools.genes;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.widgets.GeneSelectionList;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;

/**
 * Gene list cell with name and details tooltip; the gene shown in the viewer is written in bold, the
 * others plain.
 */
public class GeneRenderer extends GeneSelectionList.CellRenderer {

	/**
	 * Asked for the viewer's gene on every cell paint, so the bold cell follows changes whenever
	 * the list repaints.
	 */
	private final ViewerController controller;

	public GeneRenderer(ViewerController controller) {
		this.controller = controller;
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Gene> list, Gene gene, int index, boolean isSelected, boolean hasFocus) {
		super.getListCellRendererComponent(list, gene, index, isSelected, hasFocus);
		// Same identity test as ListDoubleClick, which unselects this gene on a double click. The
		// others are set plain, since list fonts may already be bold (Metal).
		setFont(getFont().deriveFont(gene == controller.getSelectedGene() ? Font.BOLD : Font.PLAIN));
		return this;
	}
}
