/*
 * Builds the first card of the read statistics dialog. The "analyse all reads" box starts ticked,
 * which keeps the limit spinner and its label disabled. Unticking the box enables them. Calculate
 * passes -1 or the spinner value to the dialog's createAdvancedStats, and Cancel hides the dialog.
 */
package genetics.apps.framework.gui.tools.statistics.raw;

import genetics.lib.gui.SwingTools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReadStatisticsOptions extends JPanel implements ChangeListener {
    private JCheckBox                    limitReads  = new JCheckBox();
    private JLabel                       limitLabel  = new JLabel("Reads to analyse: ");
    private JSpinner                     limit;
    /**
     * Starts at 500000 with a minimum of 1 and a step of 1, so any limit passed on is at least 1.
     */
    private SpinnerNumberModel           numberModel = new SpinnerNumberModel(500000, 1, Integer.MAX_VALUE, 1);
    private final ReadStatistics dialog;

    public ReadStatisticsOptions(final ReadStatistics dialog) {
        this.dialog = dialog;

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        this.limitReads.setSelected(true);
        this.limitReads.addChangeListener(this);
        this.add(SwingTools.createLeftAlignedLine(new JLabel("Analyse all reads "), this.limitReads));
        this.limit = new JSpinner(this.numberModel);
        this.limit.setMaximumSize(new Dimension(200, 50));
        this.add(SwingTools.createLeftAlignedLine(this.limitLabel, this.limit));
        // Disabled at first to match the ticked box; stateChanged keeps them in step after that.
        this.limitLabel.setEnabled(false);
        this.limit.setEnabled(false);

        this.add(SwingTools.createRightAlignedLine(new JButton(this.calculate)));
        this.add(Box.createVerticalGlue());

        this.add(SwingTools.createRightAlignedLine(new JButton(this.close)));
    }

    private AbstractAction close = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            ReadStatisticsOptions.this.dialog.exit();
        }
    };

    private AbstractAction calculate = new AbstractAction("Calculate") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // With the box ticked, -1 is sent to mean every read. Unticked with the default value,
            // 500000 is sent.
            int reads = -1;
            if (!ReadStatisticsOptions.this.limitReads.isSelected()) {
                reads = (Integer) ReadStatisticsOptions.this.numberModel.getValue();
            }
            ReadStatisticsOptions.this.dialog.createAdvancedStats(reads);
        }
    };

    @Override
    public void stateChanged(final ChangeEvent e) {
        if (e.getSource() == this.limitReads) {
            this.limitLabel.setEnabled(!this.limitReads.isSelected());
            this.limit.setEnabled(!this.limitReads.isSelected());
        }
    }

}
