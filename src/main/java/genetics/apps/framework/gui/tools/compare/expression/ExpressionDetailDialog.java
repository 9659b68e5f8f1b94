/*
 * Shows one ExpressionResult in a dialog: a vertical panel holds a box plot comparing the
 * per-sample reference values with the other group's values, then a right-aligned button built
 * from the inherited escape action. AbstractDialog gets the panel through content() and the window
 * size through getDialogSize().
 */
package genetics.apps.framework.gui.tools.compare.expression;

import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.graphs.stats.BoxPlot;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ExpressionDetailDialog extends AbstractDialog {
	
	private JPanel content = new JPanel();

	public ExpressionDetailDialog(JFrame dialog, ExpressionResult result) {
		super(dialog, "Gene expression " + result.getRegion().getName(), DialogType.Framework);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		BoxPlot boxPlot = new BoxPlot();
		boxPlot.addData("Reference", result.getReferenceValues());
		boxPlot.addData("Other(s)", result.getOtherValues());
		boxPlot.setDrawValues(true);
		// Fixes the plot's lower bound at zero so both groups share a baseline.
		boxPlot.setMin(0);
		content.add(boxPlot);
		
		content.add(SwingTools.createRightAlignedLine(new JButton(escape)));
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(600, 400);
	}

	@Override
	protected void die() {
	}

	@Override
	protected JComponent content() {
		return content;
	}

}
