/*
 * Middle card of the read statistics dialog, shown while the checks run. The dialog feeds the bar
 * from the first checker's progressChanged calls. Cancel hands over to the dialog's cancel, which
 * stops the jobs, resets this bar and goes back to the options card.
 */
package genetics.apps.framework.gui.tools.statistics.raw;

import genetics.lib.gui.SwingTools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ReadStatisticsProgress extends JPanel {
    private final ReadStatistics dialog;
    /**
     * Progress values are shown against a range of 0 to 100.
     */
    private JProgressBar progressBar = new JProgressBar(0, 100);

    public ReadStatisticsProgress(final ReadStatistics dialog) {
        this.dialog = dialog;

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        this.add(Box.createVerticalGlue());
        this.add(new JLabel("Analysing reads"));
        this.add(this.progressBar);
        this.add(Box.createVerticalGlue());
        this.add(SwingTools.createRightAlignedLine(new JButton(this.cancel)));
    }

    private AbstractAction cancel = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            ReadStatisticsProgress.this.dialog.cancel();
        }
    };

    /**
     * Called by the dialog with each progress value from the first checker, and with 0 on cancel
     * so the next run starts empty.
     */
    public void setProgress(final int progress) {
        this.progressBar.setValue(progress);
    }
}
