/*
 * For the position the user selects, shows a histogram of base qualities, the 1-based position,
 * the coverage and the average quality. The constructor registers the panel as a selection
 * listener. Each update is turned into an index into the current region's quality list. The panel
 * hides itself when that index falls outside the list or when a read, not a position, was
 * selected. The histogram is built from the sequence's direction flag and the viewer config.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.Quality;
import genetics.lib.tools.Utils;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Info panel element. It contains a histogram of the forward and backward
 * nucleotides reads on the selected position.   
 * 
 */
public class BaseInfo extends JPanel implements SelectionChangeListener,
		InfoPanelElement {

    /**
     * Viewer controller. 
     */
	private ViewerController controller;	
	/**
	 * Selected nucleotide position. -1 if no nucleotide is selected.  
	 */
	private int selected = -1;
	/**
	 * Histogram bar.  
	 */
	private Histogram histogram;
	/**
     * Start label. 
     */
    private JLabel labelStart = new JLabel();
    /**
     * Coverage label. 
     */
    private JLabel labelTotal = new JLabel();
    /**
     * Quality label. 
     */
    private JLabel labelQuality = new JLabel();
    /**
     * Genotype label. 
     */
    private JLabel labelGenotype = new JLabel();

    /**
     * Set/clear nucleotide of interest.
     *
     * @param start selected nucleotide position. 
     */
    private void setSelected(int start) {
        // Turns the absolute position into an index in the region's quality list; e.g. region
        // start 1000 and start 1005 give index 5.
        selected = start - controller.getRegionStart();
        
        // No selected nucleotides position
        if (selected <= -1 || controller.getSequence().getRegionQuality().size() <= selected) {
            // With no usable index, an empty Quality clears the histogram and the whole panel is
            // hidden.
            labelStart.setText("");
            histogram.setQuality(new Quality());
            setVisible(false);
        } else {
        	// There is selected position, update histogram
            Quality quality = controller.getSequence().getRegionQuality().get(selected);
            // The reference base for the one-base range start..start+1 is passed to the histogram
            // before the quality data.
            histogram.setReference(controller.getReference().getSequence(start, start + 1));
            histogram.setQuality(quality);
            // Positions are shown 1-based.
            labelStart.setText("" + (start + 1));
            int coverage = quality.getCoverage(0);
            labelTotal.setText("" + coverage);
            // Average quality is total quality divided by the coverage at index 0, formatted by
            // Utils as a probability string.
            labelQuality.setText(Utils.probabilityString(quality.getTotalQuality() / coverage));
            
            setVisible(true);
        }        
    }

    /**
     * Constructor.
     * 
     * @param cont viewer controller. 
     */
    public BaseInfo(ViewerController cont) {
        controller = cont;
        // From here on the panel receives selectionUpdated calls from the controller.
        controller.addSelectionChangeListener(this);
        setAlignmentX(0.5f);
        setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        histogram = new Histogram(controller, cont.getSequence().hasDirection(), cont.getConfig());
        // This replaces the maximum size set above, so the panel's height is capped at 200.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        histogram.setAlignmentX(0.5f);

        // Captions and values go in two vertical columns side by side. They are added in the same
        // order, so each value lines up with its caption.
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.X_AXIS));
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        contentPanel.add(labelPanel);
        contentPanel.add(infoPanel);
        
        labelPanel.add(new JLabel("Position: ", JLabel.LEFT));
        labelPanel.add(new JLabel("Coverage: ", JLabel.LEFT));
        labelPanel.add(new JLabel("Quality: ", JLabel.LEFT));
        
        infoPanel.add(labelStart);
        infoPanel.add(labelTotal);
        infoPanel.add(labelQuality);

        add(histogram);
        add(contentPanel);
        // Starts with nothing selected; -1 minus a non-negative region start falls before index 0,
        // which hides the panel.
        setSelected(-1);
    }

    @Override
    public void selectionUpdated(AlignedRead snippet, int selection) {
        // Selecting a read clears the base view by passing -1 in place of the position.
        if (snippet != null) {
            selection = -1;
        }
        setSelected(selection);
        repaint();
    }

    @Override
    public String getElementName() {
    	return "Base info";
    }
}
