/*
 * Abstract panel that the viewer's tracks extend. The constructor wires it to the controller's
 * region and selection events and to its own mouse events. Every paint runs in the same order:
 * measure the font size and character width, draw the markers, let the subclass draw through
 * paintGraph, then draw the name on top. Subclasses read charWidth and getFontSize inside
 * paintGraph, so those values are current only during a paint. The position helpers scale by the
 * subclass's getRegionLength, while the markers use the region given by setRegion.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.RegionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Config;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.JPanel;

/**
 * Base of the viewer tracks. It repaints on region and selection changes, measures the character
 * width of the zoomed font before each paint, highlights the markers and draws the graph name in
 * the top right corner. Without a controller (framework use) the region, the direction and the
 * markers are set from outside.
 */
public abstract class Graph extends JPanel implements MouseListener, RegionChangeListener, SelectionChangeListener {

	protected static final Color BAR_COLOR = new Color(0x4F81BD);
	private static final Color MARKER_COLOR = Colors.createTransparentColor(Colors.ORANGE, 100);
	private static final int DEFAULT_HEIGHT = 50;
	private static final int LEFT_START = 2;

	/** May be null; the graph then shows what setRegion, setReverse and setMarker give it. */
	protected ViewerController controller;
	/** Pixels per base, measured from the zoomed font on every paint while a controller exists. */
	protected double charWidth = 1;

	/** Region given by setRegion, as start and length; -1 when none was set. */
	protected int regionStart = -1;
	protected int regionLength = -1;
	/** Font size of the zoom level, measured on every paint while a controller exists. */
	private int fontSize = 0;
	/**
	 * Pixels the name is moved left in paintName, on top of its 5 pixel margin; 0 keeps it against
	 * the right edge.
	 */
	private int nameOffset = 0;
	/**
	 * Read by isReverse only when there is no controller; otherwise the controller's direction
	 * wins.
	 */
	private boolean reverse = false;
	/**
	 * Parallel arrays: paintMarkers walks markerStarts and reads markerStops at the same index, so
	 * stops must be at least as long as starts.
	 */
	private int[] markerStarts = new int[0];
	private int[] markerStops = new int[0];

	public Graph() {
		this(null);
	}

	public Graph(ViewerController controller) {
		this.controller = controller;
		if (controller != null) {
			controller.addRegionChangeListener(this);
			// A graph that names SelectionChangeListener itself registers itself (ProteinGraph).
			if (!Arrays.asList(getClass().getInterfaces()).contains(SelectionChangeListener.class)) {
				controller.addSelectionChangeListener(this);
			}
		}
		addMouseListener(this);
		setBackground(Colors.BACKGROUND);
		// A subclass may call setGraphHeight after super to replace this default of 50.
		setGraphHeight(DEFAULT_HEIGHT);
	}

	/**
	 * Each graph already listens to its own mouse events (see the constructor), so a subclass
	 * adding itself again is ignored.
	 */
	@Override
	public synchronized void addMouseListener(MouseListener listener) {
		// Any listener other than this graph is always added; this graph itself is added only if
		// it is not already registered.
		if (listener != this || !Arrays.asList(getMouseListeners()).contains(this)) {
			super.addMouseListener(listener);
		}
	}

	protected abstract void paintGraph(Graphics2D g);

	public abstract String getGraphName();

	/** Key under which the visibility is saved in the viewer configuration. */
	public abstract String getUniqueGraphId();

	public abstract boolean isAvailable();

	public abstract boolean isVisibleByDefault();

	/** Number of bases the width of the graph stands for when zoomed out. */
	protected abstract int getRegionLength();

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		// Without a controller, charWidth keeps its last value (1 at first) and fontSize stays 0.
		if (controller != null) {
			// Measured on a copy, so the font of the paint graphics is left alone.
			Graphics2D measure = (Graphics2D) g.create();
			fontSize = Config.getFontSize(measure, controller.getZoomLevel());
			charWidth = getCharWidth(measure, fontSize);
			measure.dispose();
		}
		// Markers come first so the subclass drawing lies over them, and the name comes last so
		// nothing covers it.
		paintMarkers(g2);
		paintGraph(g2);
		paintName(g2);
	}

	/**
	 * Markers are given in the coordinates of setRegion, e.g. region 100 with length 1000 on a
	 * 500 pixel graph puts a marker 300..400 at x 100..150.
	 */
	private void paintMarkers(Graphics2D g) {
		// With no region set (-1) or an empty one there is nothing to map the markers onto, and
		// the division below by zero is avoided.
		if (regionLength <= 0) {
			return;
		}
		g.setColor(MARKER_COLOR);
		for (int i = 0; i < markerStarts.length; i++) {
			int xStart = (int) ((markerStarts[i] - regionStart) / (double) regionLength * getWidth());
			int xStop = (int) ((markerStops[i] - regionStart) / (double) regionLength * getWidth());
			// Mirror both ends and swap them so that xStart stays the left edge: on 500 pixels,
			// 100..150 becomes 350..400.
			if (isReverse()) {
				int temp = getWidth() - xStart;
				xStart = getWidth() - xStop;
				xStop = temp;
			}
			g.fillRect(xStart, 0, Math.max(1, xStop - xStart), getHeight());
		}
	}

	private void paintName(Graphics2D g) {
		String name = getGraphName();
		if (name == null || name.isEmpty()) {
			return;
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
		int width = (int) g.getFont().getStringBounds(name, g.getFontRenderContext()).getWidth();
		// Right-aligned with a 5 pixel margin: on a 500 pixel graph, a name 60 pixels wide with
		// offset 0 starts at x 435.
		int x = getWidth() - width - 5 - nameOffset;
		g.setColor(Colors.createTransparentColor(getBackground(), 180));
		// A translucent box in the background colour, 2 pixels wider on each side, keeps the name
		// readable over the graph.
		g.fillRect(x - 2, 1, width + 4, 14);
		g.setColor(Color.gray);
		g.drawString(name, x, 12);
	}

	protected boolean isReverse() {
		if (controller != null) {
			return controller.isReverse();
		}
		return reverse;
	}

	/**
	 * Maps an offset from the region start to x when zoomed out. For example, offset 250 of a
	 * 1000 base region on a 400 pixel graph gives 100.
	 */
	protected int getZoomedPosition(int index) {
		// Expects getRegionLength above 0, as OverviewGraph checks before it paints.
		return (int) (index / (double) getRegionLength() * getWidth());
	}

	/** Width of the region drawn in detail, with the left margin. */
	protected int realWidth() {
		// For example, 60 bases at 10 pixels per base give 602 pixels.
		return (int) (getRegionLength() * charWidth + LEFT_START);
	}

	/** Sets the monospaced font of this size on g and returns the width of one character. */
	protected double getCharWidth(Graphics2D g, int fontSize) {
		return Config.getCharWidth(g, fontSize);
	}

	/**
	 * Font size for the current zoom level as measured by the running paint, 0 when zoomed out
	 * beyond the detail levels.
	 */
	protected int getFontSize() {
		return fontSize;
	}

	protected void setGraphHeight(int height) {
		// Keeps the current preferred width and changes only the height; the maximum lets layouts
		// stretch the width but not the height.
		setPreferredSize(new Dimension(getPreferredSize().width, height));
		setMaximumSize(new Dimension(Short.MAX_VALUE, height));
		revalidate();
	}

	/** Moves the name left, e.g. to keep it clear of a scroll bar. */
	protected void setNameOffset(int offset) {
		nameOffset = offset;
	}

	/**
	 * Region shown when there is no controller, as start and length. Markers use the same
	 * coordinates.
	 */
	public void setRegion(int start, int length) {
		regionStart = start;
		regionLength = length;
		repaint();
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
		repaint();
	}

	/** Highlights the ranges starts[i]..stops[i]; empty arrays remove all markers. */
	public void setMarker(int[] starts, int[] stops) {
		// The arrays are stored, not copied, so later changes to them show up in the next repaint.
		markerStarts = starts;
		markerStops = stops;
		repaint();
	}

	@Override
	public void regionUpdated() {
		repaint();
	}

	@Override
	public void selectionUpdated(AlignedRead read, int position) {
		repaint();
	}

	/**
	 * Empty handlers, so subclasses override only the events they need; OverviewGraph calls super
	 * from mouseClicked.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
}
