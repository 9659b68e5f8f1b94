/*
 * Debug dialog that stacks a box plot and a scatter plot vertically to check how the plot
 * components draw. The box plot gets two fixed series and one random series, and the scatter plot
 * gets three coloured points. The constructor fills the content panel, and the dialog framework
 * picks it up through content() and getDialogSize().
 */
package genetics.apps.utilities.debug;

import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.graphs.stats.BoxPlot;
import genetics.lib.gui.graphs.stats.Plot2D;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GraphTest extends AbstractDialog {

	private JPanel content = new JPanel();
	
	public GraphTest() {
		super(new JFrame(), "Debug", DialogType.Framework);
		this.content.setLayout(new BoxLayout(this.content, BoxLayout.Y_AXIS));
		
		BoxPlot boxPlot = new BoxPlot();
		boxPlot.addData("test", Arrays.asList(1.0, 5.0, 2.0, 3.0, 2.0, 4.0));
		boxPlot.addData("test2", Arrays.asList(10.0, 53.0, 21.0, 33.0, 22.0, 44.0));
		List<Double> test = new ArrayList<Double>();
		for (int i = 0; i < 100; i++){
			// Each random value lies in the range 0 (inclusive) to 100 (exclusive).
			test.add(Math.random() * 100);
		}
		boxPlot.addData("random", test);
		boxPlot.setDrawValues(true);
		boxPlot.setMin(0.0);
		this.content.add(boxPlot);
		
		Plot2D plot = new Plot2D();
		plot.setMinX(5);
		plot.setMinY(5);
		plot.addDataPoint(10, 12, Color.GREEN);
		plot.addDataPoint(11, 15, Color.RED);
		plot.addDataPoint(12, 20, Color.BLUE);
		this.content.add(plot);
	}
	
	@Override
	protected Dimension getDialogSize() {
		return new Dimension(200, 200);
	}

	@Override
	protected void die() {
		// Closing the dialog ends the whole JVM, which finishes the run started by main.
		System.exit(0);
	}

	@Override
	protected JComponent content() {
		return this.content;
	}
	
	public static void main(String[] args) {
		GraphTest test = new GraphTest();
		test.showDialog();
	}
}
