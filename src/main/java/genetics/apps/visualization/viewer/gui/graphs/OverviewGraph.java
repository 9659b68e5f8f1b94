/*
 * Maps genomic positions to x across the whole gene, from its start to its stop, mirrored when the
 * view is reversed. paintGraph draws a centre line, the exon boxes of the selected transcript and
 * the visible region box. mouseClicked turns x back into a position, moves the controller there
 * and notifies the listeners added with addListener. The gene comes from the controller and is
 * refreshed on gene changes, or from setGene when there is no controller.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.GeneChangeListener;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.interfaces.ChangeListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The whole gene over the full width, with the exons of its selected transcript and the visible
 * region marked. A left click selects the position under the mouse (the viewer jumps to it), any
 * other click clears the selection; listeners are told either way.
 */
public class OverviewGraph extends Graph implements GeneChangeListener {

	private static final Color REGION_COLOR = new Color(255, 0, 0, 60);
	private static final int HEIGHT = 25;
	private static final int EXON_HEIGHT = 10;

	private final List<ChangeListener<OverviewGraph>> listeners = new ArrayList<ChangeListener<OverviewGraph>>();
	private Gene gene;
	/** Genomic position of the last left click, -1 for none. */
	private int selectedPosition = -1;

	public OverviewGraph(ViewerController controller) {
		super(controller);
		if (controller != null) {
			controller.addGeneChangeListener(this);
			// Starts from the controller's current gene rather than waiting for the first
			// geneUpdated.
			gene = controller.getSelectedGene();
		}
		setGraphHeight(HEIGHT);
	}

	public void addListener(ChangeListener<OverviewGraph> listener) {
		listeners.add(listener);
	}

	public void setGene(Gene gene) {
		this.gene = gene;
		// The old selection belongs to the previous gene, so it is cleared.
		selectedPosition = -1;
		repaint();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public void geneUpdated() {
		gene = controller.getSelectedGene();
		repaint();
	}

	/**
	 * For example, a gene from 1000 to 2000 on a 500 pixel graph puts position 1200 at x 100, or
	 * at 400 when reversed.
	 */
	private int toX(int position) {
		int x = (int) ((position - gene.getStart()) / (double) getRegionLength() * getWidth());
		// Mirrors around the width, so the gene start sits at the right edge in reverse view.
		return isReverse() ? getWidth() - x : x;
	}

	private int toPosition(int x) {
		if (isReverse()) {
			x = getWidth() - x;
		}
		// Inverse of toX: on a 500 pixel graph of gene 1000..2000, x 100 gives 1200, or 1800 when
		// reversed.
		return gene.getStart() + (int) (x / (double) getWidth() * getRegionLength());
	}

	/** Fills the range between two x values, whichever order they come in, at least 1 pixel wide. */
	private void fillRange(Graphics2D g, int x1, int x2, int y, int height) {
		g.fillRect(Math.min(x1, x2), y, Math.max(1, Math.abs(x2 - x1)), height);
	}

	@Override
	protected void paintGraph(Graphics2D g) {
		// With no gene, or a gene of zero length, toX would divide by zero, so nothing is drawn.
		if (gene == null || getRegionLength() <= 0) {
			return;
		}
		int middle = getHeight() / 2;
		g.setColor(Color.black);
		g.drawLine(0, middle, getWidth(), middle);

		int selected = gene.getSelectedTranscript();
		// A negative or out-of-range transcript index draws no exons, but the region is still
		// drawn.
		if (selected >= 0 && selected < gene.getTranscripts()) {
			Transcript transcript = gene.getTranscript(selected);
			g.setColor(transcript.getType().getColor());
			for (int i = 0; i < transcript.getExons(); i++) {
				Exon exon = transcript.getExon(i);
				// Stop plus one, so the box covers the last exon base.
				fillRange(g, toX(exon.getStart()), toX(exon.getStop() + 1), middle - EXON_HEIGHT / 2, EXON_HEIGHT);
			}
		}

		// Uses the region from setRegion by default; with a controller, uses the controller's
		// visible region instead.
		int start = regionStart;
		int length = regionLength;
		if (controller != null) {
			start = controller.getRegionStart();
			length = controller.getRegionLength();
		}
		if (length > 0) {
			int x1 = toX(start);
			int x2 = toX(start + length);
			g.setColor(REGION_COLOR);
			fillRange(g, x1, x2, 0, getHeight());
			g.setColor(Color.red);
			g.drawRect(Math.min(x1, x2), 0, Math.max(1, Math.abs(x2 - x1)), getHeight() - 1);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		if (gene == null || getRegionLength() <= 0) {
			return;
		}
		selectedPosition = SwingUtilities.isLeftMouseButton(e) ? toPosition(e.getX()) : -1;
		// Without a controller, only the listeners learn the position.
		if (controller != null && selectedPosition >= 0) {
			controller.gotoBase(selectedPosition);
		}
		// Each listener receives this graph and can read getSelectedPosition.
		for (ChangeListener<OverviewGraph> listener : listeners) {
			listener.changed(this);
		}
	}

	@Override
	public String getGraphName() {
		return "Overview";
	}

	/** The overview always spans the whole gene. */
	@Override
	protected int getRegionLength() {
		if (gene == null) {
			return 0;
		}
		// Stop minus start, so a gene whose stop equals its start gives 0, which disables both
		// painting and clicks.
		return gene.getStop() - gene.getStart();
	}

	@Override
	public boolean isVisibleByDefault() {
		return true;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getUniqueGraphId() {
		return "Overview";
	}
}
