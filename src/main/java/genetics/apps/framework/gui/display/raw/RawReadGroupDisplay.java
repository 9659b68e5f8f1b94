/*
 * Summarises several raw read entries by showing the sum of their read counts. It holds no
 * editable state, so no save is ever needed and save does nothing.
 */
package genetics.apps.framework.gui.display.raw;

import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.gui.display.MainViewInterface;
import genetics.lib.gui.SwingTools;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Display for group of raw reads. Provides only overall statistics.
 */
public class RawReadGroupDisplay extends JPanel implements MainViewInterface<PatientRawData> {

    private JLabel totalSequencesCount;

    public RawReadGroupDisplay() {

        totalSequencesCount = new JLabel();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JLabel titelLabel = SwingTools.boldenJLabel(new JLabel("Total reads: "));

        add(SwingTools.createLeftAlignedLine(titelLabel, totalSequencesCount));

    }

    /**
     * A null list is treated as empty and shows a total of 0.
     */
    @Override
    public void setDataEntry(List<PatientRawData> entries) {
        if (entries == null) {
            entries = Collections.emptyList();
        }
        // The total is an int; each += narrows the long read count back to int.
        int total = 0;
        for (PatientRawData read : entries) {
            total += read.getReads();

        }

        totalSequencesCount.setText(NumberFormat.getInstance().format(total));
    }

    @Override
    public boolean isSaveNeeded() {
        return false;
    }

    @Override
    public void save() {

    }

}
