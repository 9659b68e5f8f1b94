/*
 * Draws the elements of one annotation collection, or the controller's genes, as horizontal lines
 * with end ticks and filled blocks. Overlapping elements are stacked on separate rows of
 * LINE_HEIGHT pixels. Each paint rebuilds the row extents in lineLimits and records every drawn
 * element's row and pixel span in elements, which mouseClicked later queries. A vertical scrollbar
 * appears when rows overflow the height; its value becomes firstLine, the first row shown. A left
 * click centres the view on an element, and a right click shows a popup with its name and length.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.algos.ElementMap;
import genetics.lib.data.annotations.AnnotationElement;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.roi.Region;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Graph showing the elements of an annotation collection or the genes as
 * lines and blocks, stacked on free lines
 * 
 */
public class BedGraph extends Graph implements AdjustmentListener {
    
	// the currently shown bed
	private final int bedId;
	/**
	 * Popup from the last right click; it is hidden and cleared on the next click.
	 */
	private Popup popup = null;
	
	private static final int LINE_HEIGHT = 17;

	// result structure to find back genes on click
	private ArrayList<Pair<Integer, Integer>> lineLimits;
	/**
	 * Screen row and pixel span of each element drawn in the last paint; cleared at the start of
	 * each paint.
	 */
	private final ElementMap<AnnotationElement> elements = new ElementMap<AnnotationElement>();
	/**
	 * Index of the first stacking row shown; rows above it are skipped while painting.
	 */
	private int firstLine = 0;
	private final JScrollBar scroll;
	
	/**
	 * True for the gene constructor; selects genes instead of collection bedId for data, name and
	 * id.
	 */
	private boolean geneVisualizer = false;
	
	private static final int LEFT_START = 2;

	/**
	 * The constructor getting the Controller for the graph
	 * 
	 * @param controller
	 */
	public BedGraph(ViewerController controller) {
		// The flag is set after the delegated constructor has run. The bedId of -1 is never read
		// in gene mode, because every use of bedId checks geneVisualizer first.
		this(controller, -1);
		geneVisualizer = true;
	}

	/**
	 * The constructor getting the Controller for the graph
	 * 
	 * @param controller
	 * @param bedId
	 */
	public BedGraph(final ViewerController controller, int bedId) {
		super(controller);
		// keep the controller
		this.controller = controller;
		this.bedId = bedId;
		
		// setup layout to be able to have a scrollbar
		setLayout(new BorderLayout());

		scroll = new JScrollBar(JScrollBar.VERTICAL);
		scroll.addAdjustmentListener(this);
		// The scrollbar starts empty; paintGraph sets its range once rows overflow.
		scroll.setMaximum(0);

		add(scroll, BorderLayout.EAST);
	}

	/**
	 * Each row stores the extent [a, b] it already covers, in genome coordinates. An element takes
	 * the first row where it ends before a (a becomes start) or starts after b (b becomes stop);
	 * otherwise it gets a new row. For example, with row 0 at [100, 200], element 250–300 joins
	 * row 0 and b becomes 300, while element 150–260 opens row 1. The comparisons are strict, so
	 * an element starting exactly at b needs a new row.
	 */
	private int getFreeLine(int start, int stop) {
		for (int i = 0; i < lineLimits.size(); i++) {
			Pair<Integer, Integer> limits = lineLimits.get(i);
			if (stop < limits.a) {
				limits.a = start;
				return i;
			}
			if (start > limits.b) {
				limits.b = stop;
				return i;
			}
		}
		final Pair<Integer, Integer> limits = new Pair<Integer, Integer>(start, stop);
		lineLimits.add(limits);
		return lineLimits.size() - 1;
	}

	@Override
	protected void paintGraph(Graphics2D g) {
		// Rebuilt on every paint and set to null afterwards, so getFreeLine is only valid during
		// paintGraph.
		lineLimits = new ArrayList<Pair<Integer, Integer>>();

		int size = 0;
		if (geneVisualizer) {
			size = controller.getGenes().getSize();
		} else {
			size = controller.getAnnotation().getElements(bedId);
		}
		final int elementHeight = 13;

		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
		final double textCharWidth = g.getFont()
				.getStringBounds("A", g.getFontRenderContext()).getWidth();

		elements.clear();
		for (int i = 0; i < size; i++) {
			AnnotationElement elem;
			if (geneVisualizer) {
				Gene e = controller.getGenes().getGene(i);
				elem = new AnnotationElement(e.getStart(), e.getStop());
				elem.setName(e.getName());				
			} else {
				elem = controller.getAnnotation().getElement(bedId, i);
			}

			// Elements outside the visible region take no row and are not recorded for clicks.
			if (!Utils.isOverlapping(controller.getRegionStart(),
					controller.getRegionStart() + controller.getRegionLength(),
					elem.getStart(), elem.getStop())) {
				continue;
			}

			// Positions relative to the region start. The start is clamped at 0; the right end is
			// clamped later in pixels.
			int start = elem.getStart() - controller.getRegionStart();
			int stop = elem.getStop() - controller.getRegionStart();
			start = Math.max(0, start);

			// Rows are assigned even to elements above firstLine. This keeps row numbers the same
			// whatever the scroll position; subtracting firstLine then gives the screen row.
			int line = getFreeLine(elem.getStart(), elem.getStop());
			if (line < firstLine) {
				continue;
			}
			line -= firstLine;

			g.setColor(elem.getColor());

            int xStart = 0, xStop = 0;
			if (controller.drawDetails()) {
				xStart = (int) (start * charWidth);
				xStop = (int) (stop * charWidth);
			} else {
				xStart = getZoomedPosition(start);
				xStop = getZoomedPosition(stop);
			}

			// The span is shifted by LEFT_START, cut at the panel width, and kept at least 1 pixel
			// wide.
			xStart = Math.max(0, xStart) + LEFT_START;
			xStop = Math.min(getWidth(), xStop + LEFT_START);
			xStop = Math.max(xStop, xStart + 1);

			// convert to reverse mode if necessary
			if (controller.isReverse()) {
                final int temp = getWidth() - xStart;
                xStart = getWidth() - xStop;
				xStop = temp;
			}

			// The line is drawn at row top + 8. The end ticks run from row top + 4 to row top +
			// 13.
			g.drawLine(xStart, LINE_HEIGHT * line + 8, xStop, LINE_HEIGHT * line + 8);
			g.drawLine(xStart, LINE_HEIGHT * line + 4, xStart, LINE_HEIGHT
					* (line + 1) - 4);
			g.drawLine(xStop, LINE_HEIGHT * line + 4, xStop, LINE_HEIGHT
					* (line + 1) - 4);
			// The stored span is the mirrored one and the row is the screen row, matching what
			// mouseClicked computes from the click position.
			elements.addElement(elem, line, xStart, xStop);

			for (int block = 0; block < elem.getBlocks(); block++) {
				// Block offsets are relative to the element start, so the element start is added
				// before converting to region coordinates.
				start = elem.getStart() + elem.getBlockStart(block)
						- controller.getRegionStart();
				start = Math.max(0, start);
				stop = elem.getStart() + elem.getBlockStop(block)
						- controller.getRegionStart();

                int xStartBlock, xStopBlock;
				if (controller.drawDetails()) {
					xStartBlock = (int) (start * charWidth);
					xStopBlock = (int) (stop * charWidth);
				} else {
					xStartBlock = getZoomedPosition(start);
					xStopBlock = getZoomedPosition(stop);
				}

				// convert to reverse mode if necessary
				if (controller.isReverse()) {
					final int temp = getWidth() - xStartBlock;
					xStartBlock = getWidth() - xStopBlock;
					xStopBlock = temp;
				}

				// draw only if large enough
				if (Math.abs(xStopBlock - xStartBlock) > 1) {
					g.fillRect(xStartBlock + LEFT_START, LINE_HEIGHT * line + 2,
							xStopBlock - xStartBlock, elementHeight);
				}
			}

			// The name is drawn only if its estimated width fits inside the span. It is centred on
			// the span, over a mostly opaque box in the background colour.
			if (!elem.getName().isEmpty()
					&& elem.getName().length() * textCharWidth < (xStop - xStart)) {
				int x = xStart;
				x += (xStop - xStart) / 2;
				x -= elem.getName().length() * textCharWidth / 2;

				// draw gene name at middle position
				int y = (int) (LINE_HEIGHT * (line + 0.7));

				// draw the background as a transparent square
				g.setColor(Colors.createTransparentColor(getBackground(), 220));
				g.fillRect(x, LINE_HEIGHT * line,
						(int) (elem.getName().length() * textCharWidth), LINE_HEIGHT);
				g.setColor(Color.black);

				g.drawString(elem.getName(), x, y);
			}
		}

		// The number of visible rows is the height divided by LINE_HEIGHT. With overflow, the
		// scrollbar covers all rows and the name offset becomes 20.
		if (lineLimits.size() > (getHeight() / LINE_HEIGHT)) {
			scroll.setVisible(true);
			scroll.setMinimum(0);
			scroll.setMaximum(lineLimits.size());
			scroll.setVisibleAmount((getHeight() / LINE_HEIGHT));
			setNameOffset(20);
		} else {
			scroll.setVisible(false);
			setNameOffset(0);
			// Once all rows fit, any leftover scroll position is reset and a repaint is queued so
			// that rows hidden by it reappear.
			if (firstLine != 0) {
				firstLine = 0;
				scroll.setValue(0);
				repaint();
			}
		}

		lineLimits = null;
	}

	@Override
	public String getGraphName() {
		if (geneVisualizer) {
			return "Genes";
		}
		return controller.getAnnotation().getCollectionName(bedId);
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// The scrollbar value is used directly as the first row shown.
		firstLine = e.getValue();
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);

		// get the gene clicked
		final Region region = new Region(e.getX() - 2, e.getX() + 2);
		final AnnotationElement element = elements.getElement(e.getY() / LINE_HEIGHT,
				region);

		if (element == null) {
			if (popup != null) {
				popup.hide();
				popup = null;
			}
			return;
		}

		// change view on left click
		if (SwingUtilities.isLeftMouseButton(e)) {

			// Only in overview mode does a left click select the element's midpoint, for example
			// (100 + 300) / 2 = 200.
			if (!controller.drawDetails()) {
				// get the center and tell the controller to select it as single
				// location
				controller.setSelected(
						null,
						(element.getStop() + element.getStart()) / 2);
			}

			if (popup != null) {
				popup.hide();
				popup = null;
			}
		}
		// show popup on right click
		else if (SwingUtilities.isRightMouseButton(e)) {
			final JPanel content = new JPanel();
			content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
			content.add(new JLabel(element.getName()));
			content.add(new JLabel("Length: " + element.getLength()));

			// Any previous popup is hidden first, so at most one is open. The new one is placed at
			// the click's screen position.
			if (popup != null) {
				popup.hide();
			}
			popup = PopupFactory.getSharedInstance().getPopup(this, content,
					(int) getLocationOnScreen().getX() + e.getX(),
					(int) getLocationOnScreen().getY() + e.getY());
			popup.show();
		}
	}

	@Override
	protected int getRegionLength() {
		return controller.getRegionLength();
	}

	@Override
	public boolean isVisibleByDefault() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

    @Override
    public String getUniqueGraphId() {
        if (geneVisualizer)
        {
            return "Genes";
        } else
        {
            return "BED";
        }
    }

}
