/*
 * Shows a histogram of per-read methylation percentages, plus their average, over all reads
 * covering the selected base. It is shown only when a base is selected and no read is. It rebuilds
 * whenever the selection or the displayed region changes.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.RegionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.algos.methylation.MethylationTools;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.graphs.LineGraph;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the distribution of methylation percentages of the reads covering the selected base
 */
public class MethylationInfo extends JPanel implements SelectionChangeListener, InfoPanelElement, RegionChangeListener {
    
    private final JLabel        average = new JLabel();
    private final LineGraph     graph = new LineGraph();
    private final ViewerController controller;
            
    public MethylationInfo(ViewerController controller) {
        this.controller = controller;
        this.setAlignmentX(CENTER_ALIGNMENT);
        // The height is capped at 180 px so that the vertical BoxLayout in InfoPanel does not
        // stretch the graph.
        this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 180));
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(graph);
        
        graph.setAlignmentX(CENTER_ALIGNMENT);
        graph.setZeroBased(true);
        graph.setHorizontalMargin(15);
        graph.setVerticalMargin(15);
        
        add(SwingTools.createLine(new JLabel("Average: "), average));
        
        // Registers for both selection and region changes, because either can change the set of
        // reads covering the selected base.
        controller.addSelectionChangeListener(this);
        controller.addRegionChangeListener(this);
    }
    
    @Override
    public String getElementName() {
        return "Methylation";
    }

    @Override
    public void selectionUpdated(AlignedRead read, int selection) {
        updateGUI(read, selection);
    }
    
    @Override
    public void regionUpdated(){
	// A region change carries no selection, so the current selection is read back from the
	// controller.
	updateGUI(controller.getSelectedRead(), controller.getSelectedBase());
    }
    
    private void updateGUI(AlignedRead read, int selection) {
        // The graph is cleared first so data groups from earlier updates do not pile up.
        graph.clearGroups();
                
        // Hidden when no base is selected (negative selection) or when a single read is selected.
        if (selection < 0 || read != null) {
            setVisible(false);
        } else {
            // 101 bins, one per whole percent from 0 to 100 inclusive.
            double[] data = new double[101];
            double totalPercentage = 0.0;
            int totalCount = 0;
            for (int i = 0; i < controller.getSequence().getRegionReads(); i++) {
                AlignedRead temp = controller.getSequence().getRead(i);
                if (temp != null) {
                    // Only reads whose mapped span contains the selected base count. Both ends are
                    // inclusive.
                    if (temp.getMappedStart() <= selection && temp.getMappedStop() >= selection) {
                        MethylationTools.MethylationInfoBean info = MethylationTools.getMethylationStatus(controller.getReference(), 
                                                                                         temp, 
                                                                                         controller.isReverse());
                        double percentage = info.getMethylationPercentage();
                        // The bin is the truncated percentage. For example, 0.456 goes to bin 45,
                        // and 1.0 goes to bin 100.
                        data[(int)(100.0 * percentage)] += 1.0;
                        
                        totalPercentage += percentage;
                        totalCount++;
                    }
                }
            }
            this.graph.addDatagroup(data, "", Color.blue);
            average.setText(Utils.probabilityString(totalPercentage / (double) totalCount));
            setVisible(true);
        }
    }
}
