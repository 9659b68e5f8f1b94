/*
 * Shows the base letter and its Phred quality, with the matching probability, at the selected
 * position of the selected read. The panel starts hidden and appears only when that position lies
 * inside the read.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Utils;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows information on the currently selected base
 */
public class ReadBaseInfo extends JPanel implements InfoPanelElement, SelectionChangeListener{

    private JLabel quality, base;

    public ReadBaseInfo(ViewerController controller) {
        controller.addSelectionChangeListener(this);
        setVisible(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        base = new JLabel();
        add(SwingTools.createLeftAlignedLine(new JLabel("Base: "), base));
        quality = new JLabel();
        add(SwingTools.createLeftAlignedLine(new JLabel("Quality: "), quality));

    }

    @Override
    public String getElementName() {
        return "Base info";
    }

    @Override
    public void selectionUpdated(AlignedRead snippet, int selection) {

        // Needs both a selected read and a selection above 0. Otherwise the panel hides.
        if (snippet != null && selection > 0) {
            // Position within the read. A selection outside the read hides the panel.
            int snippetIndex = selection - snippet.getStart();
            if (snippetIndex >= 0 && snippetIndex < snippet.getAlignedSequenceArray().length) {
                byte baseChar = snippet.getAlignedSequenceArray()[snippetIndex];
                int qualityValue = snippet.getQuality(snippetIndex);

                // The raw Phred value is followed by its probability. Utils.phredProbability
                // converts the value and probabilityString formats it.
                quality.setText(qualityValue + " (" + Utils.probabilityString(Utils.phredProbability(qualityValue)) + ")");
                base.setText("" + (char) baseChar);
                setVisible(true);

            } else {
                setVisible(false);
            }
        } else {
            setVisible(false);
        }

    }
}
