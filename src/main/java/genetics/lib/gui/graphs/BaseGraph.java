/*
 * Abstract panel for the graphs: paintComponent hands painting to the subclass's drawGraph, and
 * one mouse adapter turns pointer moves and exits into calls of mouseMovedTo. The margins and
 * background color are shared fields the subclasses read while drawing; changing a margin
 * repaints.
 */
package genetics.lib.gui.graphs;

import genetics.lib.tools.Colors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Base of the graphs: a panel with margins around the drawing area and a background. Subclasses
 * draw in drawGraph and can follow the mouse through mouseMovedTo.
 */
public abstract class BaseGraph extends JPanel {

	/** Space left and right of the drawing area. */
	protected int horizontalMargin = 40;

	/** Space above and below the drawing area. */
	protected int verticalMargin = 30;

	protected Color backgroundColor = Colors.BACKGROUND;

	public BaseGraph() {
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseMovedTo(e.getX());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// -1 is left of every drawing area, so nothing is under the mouse any more
				mouseMovedTo(-1);
			}
		};
		// The same adapter is added twice, because moves arrive through the motion listener and
		// exits through the plain mouse listener.
		addMouseMotionListener(mouse);
		addMouseListener(mouse);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Only the standard panel painting runs before drawGraph; drawBackground is not called
		// here, so a subclass calls it itself when it wants the background.
		super.paintComponent(g);
		drawGraph(g);
	}

	/** Fills the whole panel with the background color. */
	protected void drawBackground(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/** Draws the graph on the panel. */
	protected abstract void drawGraph(Graphics g);

	/**
	 * Called when the mouse moves over the graph.
	 * 
	 * @param x horizontal position of the mouse, -1 when it left the graph
	 */
	protected void mouseMovedTo(int x) {
	}

	public int getHorizontalMargin() {
		return horizontalMargin;
	}

	public void setHorizontalMargin(int horizontalMargin) {
		this.horizontalMargin = horizontalMargin;
		repaint();
	}

	public int getVerticalMargin() {
		return verticalMargin;
	}

	public void setVerticalMargin(int verticalMargin) {
		this.verticalMargin = verticalMargin;
		repaint();
	}
}
