/*
 * Base class for graphs that draw one bar per position from an int array, scaled to the panel
 * height. The vertical scale is either automatic, using the largest value, or a fixed maximum
 * typed into a number dialog that calls back through setValue. Bars can optionally be smoothed to
 * a sliding median. A right click opens a menu for scaling and smoothing. A left click shows the
 * exact value at that position in a popup, or selects the position in detail mode. Changes to
 * scaling or smoothing are passed to registered listeners, and changed() lets one graph copy
 * another's settings.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.dialog.NumberDialogCallback;
import genetics.lib.gui.dialog.NumberInputDialog;
import genetics.lib.tools.Colors;

import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public abstract class AmountGraph extends Graph implements MouseListener, FocusListener, NumberDialogCallback, ChangeListener<AmountGraph> {

	private boolean autoScaling = true;
	private int maxScale = 100;
	private JFrame root;
	private JDialog dialog;
	private Popup popup;
	/**
	 * Gives the anonymous action classes below a reference to the graph itself, because inside
	 * them this refers to the action.
	 */
	private AmountGraph me = this;

	private boolean logScale = false;
	
	private boolean smoothValues = false;
	/**
	 * Half-width of the smoothing window: position i is smoothed over [i-10, i+10), which is at
	 * most 20 values and fewer near the edges.
	 */
	private static final int MEDIAN_MARGIN = 10;
	
	/**
	 * -1 means no fixed median, so the median line is drawn only while smoothing, and then from
	 * the data.
	 */
	private int median = -1;
	
	private List<ChangeListener<AmountGraph>> listeners = new ArrayList<ChangeListener<AmountGraph>>();
	
	public void addDisplayChangeListener(ChangeListener<AmountGraph> listener) {
		listeners.add(listener);
	}

	private void informListeners() {
		for (ChangeListener<AmountGraph> listener: listeners)	{
			listener.changed(this);
		}
	}
	
	/**
	 * The number dialog calls this back. A non-null value switches to a fixed scale; a null value
	 * leaves the scale unchanged, but the graph still repaints and listeners are still told.
	 */
	@Override
	public void setValue(Object value) {
		if (value != null) {
			autoScaling = false;
			maxScale = (Integer)value;
		}
		repaint();

		informListeners();
	}

	public AmountGraph() {
		addFocusListener(this);
	}

	public AmountGraph(ViewerController controller, JFrame root) {
		super(controller);
		this.root = root;
		addFocusListener(this);
	}

	public AmountGraph(ViewerController controller, JDialog root) {
		super(controller);
		this.dialog = root;
		addFocusListener(this);
	}

	/**
	 * Returns 0 for null input. With auto scaling it returns the largest value, never less than 0,
	 * so {3, 9, 4} gives 9. Otherwise it returns the fixed scale.
	 */
	protected int getMaximumValue(int[] values) {
		if (values == null)
			return 0;
		if (isAutoScaling()) {
			int max = 0;
			for (int i=0;i<values.length;i++) {
				if (max < values[i])
					max = values[i];
			}
			return max;
		} else
			return getMaxScale();
	}

	/**
	 * Clamps the window to the array and sorts a copy, leaving the input untouched. It returns the
	 * upper middle element, so [1,3,5,7] gives index 2, which is 5, and an empty window gives 0.
	 */
	private int getMedian(int[] values, int start, int end) {
		start = Math.max(0, start);
		end = Math.min(values.length, end);
		if (end <= start)
			return 0;
		int[] temp = new int[end-start];
		System.arraycopy(values, start, temp, 0, temp.length);
		
		Arrays.sort(temp);
		int middle = temp.length/2;
		return temp[middle];
	}
	
	protected void paintValueGraph(Graphics2D g, int[] values, int maximum) {
		final int MARGIN = 2;
		int margin = MARGIN;
		// Bars narrower than 6 pixels per character are drawn without gaps.
		if (charWidth < 6)
			margin = 0;
		
		charWidth = Math.max( 1, charWidth);
		
		for (int index=0;index<values.length;index++) {
			int i = index;

			// in reverse mode the values are drawn from the end
			if (isReverse())
				i = values.length-1-index;

			int hMax = getHeight();

			// Bar height is proportional to value/maximum, so maximum must not be zero. For
			// example, height 100, value 30 and maximum 60 give 50 pixels.
			int heightA = getHeight() * (smoothValues ? getMedian(values, i-MEDIAN_MARGIN, i+MEDIAN_MARGIN) : values[i]) / maximum;

			// draw bars
			g.setColor(BAR_COLOR);
			int xStart = 0;
			int width = 0;
			// In detail mode, or when there is exactly one pixel per value, bars sit at character
			// positions. Otherwise they use zoomed positions with width getWidth()/values.length -
			// 2, at least 1, so 500 pixels and 100 values give 3.
			if ((controller != null && controller.drawDetails()) || getWidth() == values.length) {
				xStart = (int)(index * charWidth);
				width = (int)charWidth - margin;
			} else {
				xStart = getZoomedPosition(index);
				width = Math.max(1,  getWidth()/values.length - 2);
				margin = 0;
			}
			
			int x = xStart+margin/2;
			if (width != 1)
				x += 2;
			// Each bar fades from BAR_COLOR at the top of the panel to a lighter shade at the
			// bottom.
			GradientPaint painter = new GradientPaint(x, 0, BAR_COLOR, x, getHeight(), Colors.createLighterColor(BAR_COLOR));
			g.setPaint(painter);
			g.fillRect(x, hMax-heightA, width, heightA);
		}

		// A median set through setMedian takes priority; otherwise the median of all values is
		// used. The line is drawn at the same scale as the bars.
		if (smoothValues || this.median != -1) {
			int median = this.median;
			if (median == -1)
				median = getMedian(values, 0, values.length);
			g.setColor(Colors.LIGHT_RED);
			g.drawLine(0, getHeight()-getHeight()*median/maximum, getWidth(), getHeight()-getHeight()*median/maximum);
		}
	}

	public boolean isAutoScaling() {
		return autoScaling;
	}

	public int getMaxScale() {
		return maxScale;
	}
	
	public boolean isSmoothingValues() {
		return smoothValues;
	}

	protected abstract int getValueAt(int x);

	protected abstract int getMaxAutoValue();

	protected void hidePopup() {
		if (popup != null)
			popup.hide();
	}

	private AbstractAction setSmoothing = new AbstractAction("Smooth values") {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			smoothValues = !smoothValues;
			repaint();
			
			informListeners();
		}
	};
	
	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		hidePopup();
		
		// The scaling menu opens only when a frame or dialog is available, because the fixed-scale
		// dialog needs one as its owner.
		if (e.getButton() == MouseEvent.BUTTON3 && (root != null || dialog != null)) {
			JPopupMenu menu = new JPopupMenu();
			
			JRadioButtonMenuItem auto = new JRadioButtonMenuItem(setAutoScaling);
			JRadioButtonMenuItem fixed = new JRadioButtonMenuItem(setFixedScaling);
			
			auto.setSelected(isAutoScaling());
			fixed.setSelected(!isAutoScaling());
			
			ButtonGroup group = new ButtonGroup();
			group.add(auto);
			group.add(fixed);
			
			menu.add(auto);
			menu.add(fixed);
			
			menu.addSeparator();
			
			// Smoothing is offered only outside detail mode.
			if (controller == null || !controller.drawDetails()) {
				JCheckBox smooth = new JCheckBox(setSmoothing);
				smooth.setSelected(smoothValues);
				menu.add(smooth);
			}
			
			menu.show(this, e.getX(), e.getY());
		} else if (e.getButton() == MouseEvent.BUTTON1) {

			//display popup with the exact value at the clicked position
			int max = 0;
			if (isAutoScaling())
				max = getMaxAutoValue();
			else
				max = getMaxScale();

			// A maximum of zero means no bars are drawn, so there is no value to report.
			if (max == 0)
				return;

			// Converts the click x to a position by taking off the 2-pixel bar offset, so x=47
			// with charWidth 5 gives 9. In reverse mode the position is counted from the right
			// edge instead.
			int pos = (int)((e.getX()-2)/charWidth);

			if (isReverse()) {
				if (charWidth == 1 )
					pos = (int)((getWidth()-e.getX())/charWidth);
				else
					pos = (int)((realWidth()-e.getX())/charWidth);
			}

			int value = 0;
			if (smoothValues) {
				int start = Math.max(0, pos - MEDIAN_MARGIN);
				int stop = Math.min(getRegionLength(), pos + MEDIAN_MARGIN);
				// When start equals stop the window is empty and the median is 0; when stop is
				// below start, the raw value is used.
				if (start <= stop) {
					int[] values = new int[stop-start];
					for (int i=0;i<values.length;i++)
						values[i] = getValueAt(start+i);
					value = getMedian(values, 0, values.length);
				} else {
					value = getValueAt(pos);
				}
			} else {
				value = getValueAt(pos);
			}

			// A click above the top of the bar shows nothing. For example, y=30 on a panel 100
			// high is 0.7 of the height, which is above a bar at value/max = 0.5.
			if (((double)(getHeight()-e.getY())/getHeight()) > ((double)value/max))
				return;

			JPanel content = new JPanel();
			content.add(new JLabel("Value: "+value));
			popup = PopupFactory.getSharedInstance().getPopup(this, content,(int)getLocationOnScreen().getX()+e.getX(), (int)getLocationOnScreen().getY()+e.getY());

			// In detail mode the click selects the position in the controller instead, and the
			// popup is created but never shown.
			if (controller != null && controller.drawDetails())
				controller.setSelected(null, controller.getRegionStart()+pos);
			else
				popup.show();
		}
	}
		
	private AbstractAction setAutoScaling = new AbstractAction("Auto scaling") {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			autoScaling = true;
			repaint();
			
			informListeners();
		}
	};

	private AbstractAction setFixedScaling = new AbstractAction("Fixed scale") {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			NumberInputDialog input = null;

			if (root != null) {
				// The dialog is seeded with the current maxScale and accepts 0 to 10000 in steps
				// of 1. The result comes back through setValue.
				input = new NumberInputDialog(me, root, "Scaling dialog", AbstractDialog.DialogType.Viewer, maxScale, 0, 10000, 1, "Enter the maximum value for the scale");
			} else {
				input = new NumberInputDialog(me, dialog, "Scaling dialog", AbstractDialog.DialogType.Viewer, maxScale, 0, 10000, 1, "Enter the maximum value for the scale");
			}
			
			input.showDialog();
		}
	};
	
	@Override
	public void selectionUpdated(AlignedRead snippet, int selection) {
		super.selectionUpdated(snippet, selection);
		// Hides the popup whenever the selection or the region changes, so a value for an old
		// position is not left on screen.
		hidePopup();
	}

	@Override
	public void regionUpdated() {
		super.regionUpdated();
		hidePopup();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
	}

	@Override
	public void focusGained(FocusEvent e) {}

	@Override
	public void focusLost(FocusEvent e) {
		hidePopup();
	}

	/**
	 * logScale is only stored and read here; subclasses decide what to do with it.
	 */
	protected boolean useLogScale() {
		return logScale;
	}

	public void setLogScale(boolean log) {
		this.logScale = log;
	}

	/**
	 * Passing -1 removes the fixed median.
	 */
	public void setMedian(int median) {
		this.median = median;
	}

	@Override
	public void changed(AmountGraph obj) {
		this.autoScaling = obj.isAutoScaling();
		this.smoothValues = obj.isSmoothingValues();
		this.maxScale = obj.getMaxScale();
		this.repaint();
	}
	
}
