/*
 * Shows details of the selected read in two side-by-side columns: captions on the left and values
 * on the right. The columns line up only because rows are added to both in the same order, with
 * the same optional rows. selectionUpdated fills or hides the values on each selection change. A
 * click on the mate-distance value moves the view to the mate's start.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.algos.methylation.MethylationTools;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This is the part of the Info panel that shows information on the currently selected
 * Sequence read
 */
public class SequenceInfo extends JPanel implements SelectionChangeListener, InfoPanelElement, MouseListener {

    private JLabel lengthValue = new JLabel("");
    private JLabel qualityValue = new JLabel("");
    private JLabel nameValue = new JLabel("");
    private JLabel insertsValue = new JLabel("");
    private JLabel deletionValue = new JLabel("");
    private JLabel directionValue = new JLabel("");
    private JLabel friendValue = new JLabel("");
    private JLabel methylationInfo = new JLabel("");
    private JLabel methylationNonCpGInfo = new JLabel("");

    private JLabel friend;
    private JLabel name;

    private ViewerController controller;

    public SequenceInfo(ViewerController controller) {
        this.controller = controller;
        controller.addSelectionChangeListener(this);

        // Decides once, at construction, whether the direction row exists. Data without direction
        // never gets this row.
        boolean direction = controller.getSequence().hasDirection();

        this.setAlignmentX(CENTER_ALIGNMENT);
        this.setMaximumSize(new Dimension(Short.MAX_VALUE, 160));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

        // Horizontal layout puts the caption column and the value column next to each other.
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        name = new JLabel("Name: ", SwingConstants.LEFT);
        labelPanel.add(name);

        JLabel length = new JLabel("Length: ", SwingConstants.LEFT);
        labelPanel.add(length);
        JLabel quality = new JLabel("Quality: ", SwingConstants.LEFT);
        labelPanel.add(quality);
        JLabel inserts = new JLabel("Inserts: ", SwingConstants.LEFT);
        labelPanel.add(inserts);
        JLabel deletions = new JLabel("Deletions: ", SwingConstants.LEFT);
        labelPanel.add(deletions);

        if (direction) {
            JLabel dir = new JLabel("Dir: ", SwingConstants.LEFT);
            labelPanel.add(dir);
        }

        friend = new JLabel("Mate dist. : ", SwingConstants.LEFT);
        labelPanel.add(friend);

        // Methylation rows are added only for methylation data, and the same check below adds the
        // matching value rows.
        if (controller.getMetaData().getDatatype() == SequencingType.DNA_Meth){
            JLabel methInfo = new JLabel("CpG meth.: ", SwingConstants.LEFT);
            labelPanel.add(methInfo);
            methInfo = new JLabel("Non CpG : ", SwingConstants.LEFT);
            labelPanel.add(methInfo);
        }

                

        // The order must match the captions above, or values will sit next to the wrong captions.
        infoPanel.add(nameValue);
        infoPanel.add(lengthValue);
        infoPanel.add(qualityValue);
        infoPanel.add(insertsValue);
        infoPanel.add(deletionValue);
        if (direction) {
            infoPanel.add(directionValue);
        }
        infoPanel.add(friendValue);
        if (controller.getMetaData().getDatatype() == SequencingType.DNA_Meth){
            infoPanel.add(methylationInfo);
            infoPanel.add(methylationNonCpGInfo);
        }


        // Only the mate-distance value is clickable. mouseClicked also checks the event source.
        friendValue.addMouseListener(this);


        add(labelPanel);
        add(infoPanel);
        // Starts hidden unless a read is already selected.
        setVisible(controller.getSelectedRead() != null);

    }

    @Override
    public void selectionUpdated(AlignedRead read, int selection) {


        // Without a read, the text values are cleared and the whole panel is hidden.
        if (read == null) {
            lengthValue.setText("");
            qualityValue.setText("");
            nameValue.setText("");
            insertsValue.setText("");
            deletionValue.setText("");
            directionValue.setText("");
            setVisible(false);
        } else {

            lengthValue.setText(read.getRawRead().length() + "");
            // The read's overall quality is shown as a Phred value with its probability.
            qualityValue.setText(read.getSequenceQuality() + " (" + Utils.probabilityString(Utils.phredProbability(read.getSequenceQuality())) + ")");

            String nameTemp = read.getName();

            // Names longer than 10 characters are cut to the first 10 plus "..". For example, a
            // 14-character name shows 12 characters, and the full name goes in the tooltip.
            if (nameTemp.length() > 10) {
                nameTemp = nameTemp.substring(0, 10) + "..";
            }
            nameValue.setText(nameTemp);
            nameValue.setToolTipText(read.getName());
            insertsValue.setText(read.getInserts() + "");
            deletionValue.setText(read.getDeletions() + "");
            // An empty name hides both its caption and its value instead of showing a blank row.
            nameValue.setVisible(!read.getName().isEmpty());
            name.setVisible(!read.getName().isEmpty());

            if (read.isForward()) {
                directionValue.setText("Forward +");
            } else {
                directionValue.setText("Reverse -");
            }
            // The mate row appears only when the mate's start is above 0.
            if (read.getFriendStart() > 0) {

                // If the mate starts within this read's start to stop range (both inclusive),
                // "Overlap" is shown instead of a distance.
                if (read.getStart() <= read.getFriendStart() && read.getStop() >= read.getFriendStart()) {

                    friendValue.setText("Overlap");

                } else {
                    friendValue.setText(read.getMateDistance() + "");

                }

                if (read.isPaired()) {
                    // The tooltip shows the mate start plus one. gotoBase is given the unshifted
                    // value.
                    friend.setToolTipText("Mate start: " + (read.getFriendStart() + 1));
                    friendValue.setToolTipText("Mate start: " + (read.getFriendStart() + 1));

                } else {
                    friend.setToolTipText(null);
                    friendValue.setToolTipText(null);
                }

                friend.setVisible(true);
                friendValue.setVisible(true);
            } else {
                friend.setVisible(false);
                friendValue.setVisible(false);
            }

            setVisible(true);
            
            // Methylation status is computed against the reference, taking the reverse-strand
            // setting into account. It is shown only for methylation data.
            if (controller.getMetaData().getDatatype() == SequencingType.DNA_Meth){
                MethylationTools.MethylationInfoBean methInfo = MethylationTools.getMethylationStatus(controller.getReference(), read, controller.isReverse());
                
                // Without CpG sites in the read, the CpG row is blank and no ratio is shown.
                if (methInfo.CpGPlaces > 0){
                    methylationInfo.setText(methInfo.methylated + " / " + methInfo.CpGPlaces + ", " + Utils.probabilityString(methInfo.getMethylationPercentage()));
                } else {
                    methylationInfo.setText("");
                }
                // The non-CpG row is blank when the read has no non-CpG reference C positions.
                if (methInfo.nonCpGRefC > 0){
                    methylationNonCpGInfo.setText(methInfo.nonCpGMethylated + " / " + methInfo.nonCpGRefC + ", " + Utils.probabilityString(methInfo.getWrongMethylationPercentage()));
                } else {
                    methylationNonCpGInfo.setText("");
                }

            }
        }

    }

    @Override
    public String getElementName() {
        return "Sequence info";
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == friendValue) {
            // Left click only, and only while a read is selected, because the jump target is that
            // read's mate start.
            if (e.getButton() == MouseEvent.BUTTON1 && controller.getSelectedRead() != null) {
                controller.gotoBase(controller.getSelectedRead().getFriendStart());
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
