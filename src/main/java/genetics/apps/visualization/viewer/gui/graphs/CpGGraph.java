/*
 * Draws one vertical gradient bar per base of the visible region, with each bar's height being the
 * panel height scaled by the first element that getGCContent returns for a window centered on that
 * base. It then adds a red-tinted "60%" label and a line. The window size lives in windowLength. A
 * right click opens a popup whose action shows a NumberInputDialog; the dialog reports the chosen
 * size back through setValue, which stores it and repaints. When the controller says details
 * should not be drawn, paintGraph returns before drawing anything.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.reference.Reference;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.dialog.NumberDialogCallback;
import genetics.lib.gui.dialog.NumberInputDialog;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

public class CpGGraph extends Graph implements MouseListener, NumberDialogCallback {
	
	private int windowLength = 200;
    /**
     * Needed because inside the anonymous action below, this refers to the action, while the
     * dialog needs the graph itself as its callback.
     */
    private CpGGraph me = this;
    private JFrame root;
    private final Color AVERAGE_COLOR = Colors.createLighterColor(Color.red);

	private AbstractAction setWindow = new AbstractAction(
		"Set window"
	) {
		
		@Override
        public void actionPerformed(ActionEvent e) {
            NumberInputDialog input = new NumberInputDialog(me, root, "Set window", AbstractDialog.DialogType.Viewer, windowLength, 10, 10000, 1, "Enter the sliding window size");
            input.showDialog();
        }
	};

	public CpGGraph(ViewerController controller, JFrame root) {
		super(controller);
		this.root = root;
	}

	@Override
	protected void paintGraph(Graphics2D g) {
		if(!controller.drawDetails()) {
			return;
		}
		
		Reference reference = controller.getReference();
		int start = controller.getRegionStart();
		int length = controller.getRegionLength();
		
		int margin = 2;
		if(charWidth < 6) {
			margin = 0;	
		}
		
		// The fetch starts windowLength bases before the region so a window's left half has data.
		// For example, start 1000 and window 200 give refStart 800, so base i of the region sits
		// at 200 + i in bases. The fetch ends one past the region, so windows near the right edge
		// are cut short.
		int refStart = Math.max(0, start - windowLength);
		int refStop = Math.min(controller.getMetaData().getOffset() + reference.getLength(), start + length + 1); // Check incl or excl
		
		if(refStop > refStart) {		
			String bases = reference.getRandomSequence(refStart, refStop);
			for(int i=0; i<length;i++) {
				int index = i;
				// In reverse view, screen column i shows base length-1-i; for example, length 50
				// puts base 49 in column 0.
				if(controller.isReverse()) {
					index = (length-1)-i; // - 1 because else we're 1 index too far to the right
				}
				
				double gcContent = getGCContent(bases, start-refStart+index, windowLength)[0];
				int h = (int) (getHeight()*gcContent);
				
				// Bars are charWidth minus margin wide and shifted right by margin/2. Below 6
				// pixels per base the margin is 0, so bars touch.
				int x = 2 + (int) (i* charWidth) + margin/2;

				GradientPaint painter = new GradientPaint(x, 0, BAR_COLOR, x, getHeight(), Colors.createLighterColor(BAR_COLOR));
				g.setPaint(painter);
				g.fillRect(x, getHeight()-h, (int)charWidth - margin, h);
								
			}
		}
		
		int fontSize = 12;
		double tempCharWidth = getCharWidth(g, fontSize);
		g.setColor(AVERAGE_COLOR);
		// A baseline at half height plus half the font size roughly centers the text on the
		// middle. The line begins three character widths in so it clears the three-character
		// label.
		g.drawString("60%", 0, getHeight()/2 + fontSize/2);
		g.drawLine((int) (3*tempCharWidth), (int) (0.6*getHeight()), getWidth(), getHeight()/2);
	}
	/**
	 * Scans from position minus window/2 up to, but not including, position plus window/2, clamped
	 * to the string's ends. Only uppercase 'G' and 'C' are counted.
	 */
	private double[] getGCContent(String reference, int position, int window) {
		int start = Math.max(0, position-window/2);
		int stop = Math.min(reference.length(), position+window/2);
		double length = stop - start;
		int gc = 0;
		for(int i=start; i<stop; i++) {
			char base = reference.charAt(i);
			if(base == 'G' || base == 'C') {
				gc++;
			}
		}
		return new double[2];
	}

	@Override
	public String getGraphName() {
		return "Ref GC content";
	}

	@Override
	protected int getRegionLength() {
		return controller.getRegionLength();
	}
	
	@Override
    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        // The right button opens the window-size menu.
        if(e.getButton() == MouseEvent.BUTTON3) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(setWindow);
            menu.show(this, e.getX(), e.getY());
        }
    }
	
	@Override
    public void setValue(Object value) {
        // A null value leaves the window unchanged; any other value must be an Integer or the cast
        // throws.
        if(value != null) {
            this.windowLength = (Integer) value;
            this.repaint();
        }
    }

	@Override 
	public boolean isVisibleByDefault() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return true; // What to do about no loaded ref?
	}
	
	@Override
    public String getUniqueGraphId() {
        return "GCContent";
    }

}
