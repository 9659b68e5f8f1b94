/*
 * Draws a bar chart of read counts at one position for the seven columns A, C, T, G, deletion, N
 * and insertion, and opens a popup with details when a bar is clicked. The caller passes the
 * position's counts through setQuality and its reference base through setReference, and
 * paintComponent then reads them. paintComponent also stores the column width and the bottom of
 * the bar area in fields, and mouseClicked reads those fields back to map a click to a column.
 * Every column index goes through baseId, so on the reverse strand each label shows the
 * complementary base's counts.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.data.interfaces.ViewerConfiguration;
import genetics.lib.algos.statistics.Statistics;
import genetics.lib.data.alignments.Quality;
import genetics.lib.gui.PaintTools;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * This draws the histogram, and also handles mouse clicks and bring up a popup
 * describing the current base
 */
public class Histogram extends JPanel implements MouseListener {

    /**
     * Counts for the current position. Painting and clicks read it directly, so it must be set
     * before the panel is first shown.
     */
    private Quality q;
    /**
     * Column index of the reference base, already mapped through baseId. It stays 0 until
     * setReference gets a usable base.
     */
    private int referenceId;
    /**
     * When true, each bar is split into forward and backward reads, and bar clicks open the detail
     * popup.
     */
    private boolean direction;
    /**
     * The open detail popup, or null. mouseClicked uses it to tell whether a click should close a
     * popup or open one.
     */
    private Popup popup;
    /**
     * Y coordinate below which a click counts as a bar click. Each paint resets it, and it stays 0
     * when coverage is 0, so no click then opens a popup.
     */
    private int topArea = 0;
    /**
     * Column width from the last paint, kept so mouseClicked can turn a click's x into a column
     * index.
     */
    private int width = 0;
    private ViewerConfiguration config;
    private ViewerController controller;

    public Histogram(ViewerController controller, boolean direction, ViewerConfiguration config) {
        this.direction = direction;
        this.config = config;
        this.controller = controller;
        setBackground(Colors.BACKGROUND);
        // Clicks are handled by this panel itself, through the MouseListener methods below.
        addMouseListener(this);

    }

    public void setQuality(Quality q) {
        this.q = q;
        if (popup != null) {
            // The popup is hidden but its reference is kept, so the next click only clears it and
            // does not open a new one.
            popup.hide();
        }
    }

    public void setReference(String reference) {
        // Anything other than a single character is ignored, and the previous referenceId is kept.
        if (reference == null || reference.length() != 1) {
            return;
        } else {
            referenceId = baseId(VariantTools.getBaseType(reference.charAt(0)));
        }
    }

    // On the reverse strand A/T and C/G swap places
    private int baseId(int id) {

        // The swap 0↔2, 1↔3 is its own inverse, and ids 4–6 (deletion, N, insert) pass through
        // unchanged. For example, on the reverse strand the A column (0) reads the counts stored
        // under 2.
        if (controller.isReverse()) {
            switch (id) {
                case 0:
                    return 2;
                case 1:
                    return 3;
                case 2:
                    return 0;
                case 3:
                    return 1;
            }
        }

        return id;
    }
    /**
     * Get number of reads
     * @param q the quality object
     * @param base the base index
     * @param direction 0 for all reads, 1 for forward, 2 for backward
     * @return number of reads
     */
    private int getReads(Quality q, int base, int direction) {
        // Index 6 is the insert column. Its total comes from getInsertCount, and its per-strand
        // counts are summed over every distinct insert. All other indices are read straight from
        // the quality object.
        if (base == 6) {
            if (direction == 0) {
                return q.getInsertCount();
            } else {
                int value = 0;
                Map<String, Quality.Feature> inserts = q.getInserts();
                for (String key : inserts.keySet()) {
                    Quality.Feature insert = inserts.get(key);
                    if (direction == 1) {
                        value += insert.forward;
                    } else {
                        value += insert.backward;
                    }
                }
                return value;
            }
        } else {
            return q.getBase(base, direction);
        }

    }

    /**
     * This method draws each bar
     */
    private void paintBar(Graphics2D graphic, int x, int y, int dispHeight, int width, int base, Color color) {
        Color borderColor = Color.black;
        // The caller passes the display column, and this maps it to the stored base index.
        base = baseId(base);

        int totalHeight = 0;

        if (direction) {
            int coverage = q.getCoverage(0);
            int forwardReads = getReads(q, base, 1);
            int backwardReads = getReads(q, base, 2);

            // Each strand's height is its share of total coverage times the bar area. For example,
            // with dispHeight 100, coverage 40 and 10 forward reads, the height is (int)(100*0.25)
            // = 25 px.
            int heightForward = (int) (dispHeight * ((double) forwardReads / (double) coverage));
            int heightBackward = (int) (dispHeight * ((double) backwardReads / (double) coverage));

            PaintTools.paintLeftRightABAGradientRectangle(graphic, x, y + dispHeight - heightForward, width - 3, heightForward, Colors.createLighterColor(color), color);
            // The backward segment is stacked on top of the forward one, in a lighter shade of the
            // same colour.
            PaintTools.paintLeftRightABAGradientRectangle(graphic, x, y + dispHeight - (heightForward + heightBackward), width - 3, heightBackward, Colors.createLighterColor(Colors.createLighterColor(color)), Colors.createLighterColor(color));
            totalHeight = heightForward + heightBackward;
            // The dividing line is drawn only when both segments are taller than 4 px, so thin
            // segments are not covered by it.
            if (heightForward > 4 && heightBackward > 4) {
                graphic.setColor(borderColor);
                graphic.drawLine(x, y + dispHeight - heightForward, x + (width - 3), y + dispHeight - heightForward);
            }


        } else {
            int height = (int) (dispHeight * ((double) getReads(q, base, 0) / (double) q.getCoverage(0)));
            PaintTools.paintLeftRightABAGradientRectangle(graphic, x, y + dispHeight - height, width - 3, height, Colors.createLighterColor(color), color);
            totalHeight = height;

        }

        graphic.setColor(borderColor);
        // The outline covers both segments. Using width - 3 leaves a 3 px gap between neighbouring
        // columns.
        graphic.drawRect(x, y + dispHeight - totalHeight, width - 3, totalHeight);



    }

    /**
     * Calculate size of string
     */
    private double stringLength(String str, Graphics2D g) {

        return g.getFont().getStringBounds(str, g.getFontRenderContext()).getWidth();

    }

    @Override
    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D graphic = (Graphics2D) graphics;

        // Seven equal columns after a 3 px left margin. For example, a 213 px wide panel gives
        // (213-3)/7 = 30 px per column.
        int width = (getWidth() - 3) / 7;
        this.width = width;

        int height = getHeight();

        int charHeight = graphic.getFont().getSize();


        graphic.setColor(Color.black);
        graphic.drawRect(0, 0, getWidth() - 1, height - 1);

        // Baseline for the base letters, placed just above the bottom row of count text.
        int baseNameLine = height - (charHeight + 4) + 2;

        String[] names = {"A", "C", "T", "G", "-", "N", "I"};

        graphic.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

        // Text starts at the middle of the first column and moves one column per base, so each
        // label sits under its bar.
        int x = width / 2;

        for (int i = 0; i <= 6; i++) {
            int count = getReads(q, baseId(i), 0);
            String number = count + "";
            // Large counts are shortened to whole thousands. For example, 12345 is shown as "12k".
            if (count >= 10000) {
                number = count / 1000 + "k";
            }

            // The reference base's letter is drawn bold, with a gray copy one pixel down-right
            // behind it as a shadow.
            boolean isReference = VariantTools.getBaseType(names[i].charAt(0)) == referenceId;
            if (isReference) {
                graphic.setFont(new Font("Monospaced", Font.BOLD, 14));
            } else {
                graphic.setFont(new Font("Monospaced", Font.PLAIN, 14));
            }
            if (isReference) {
                graphic.setColor(Color.gray);
                graphic.drawString(names[i - 0], x - 1, baseNameLine + 1);
            }
            graphic.setColor(Color.black);
            graphic.drawString(names[i - 0], x - 2, baseNameLine);

            // The count under each letter uses a smaller font and is centred on x with the
            // measured string width.
            graphic.setFont(new Font("Monospaced", Font.PLAIN, 10));
            graphic.drawString(number, x - ((int) stringLength(number, graphic) / 2) + 2, height - 4);
            x += width;
        }

        graphic.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);


        double total = q.getCoverage(0);

        topArea = 0;
        // Bars are drawn only when there is coverage, because each bar's height divides by it.
        if (total > 0) {
            // Leaves room below the bars for two text rows (letter and count) plus padding. The
            // bars start at y = 5.
            int dispHeight = height - ((2 * charHeight) + 8);
            topArea = dispHeight + 3;
            paintBar(graphic, 3, 5, dispHeight, width, 0, config.getColorA());
            paintBar(graphic, 3 + width, 5, dispHeight, width, 1, config.getColorC());
            paintBar(graphic, 3 + 2 * width, 5, dispHeight, width, 2, config.getColorT());
            paintBar(graphic, 3 + 3 * width, 5, dispHeight, width, 3, config.getColorG());
            paintBar(graphic, 3 + 4 * width, 5, dispHeight, width, 4, Colors.BASE_D);
            paintBar(graphic, 3 + 5 * width, 5, dispHeight, width, 5, Colors.BASE_N);
            paintBar(graphic, 3 + 6 * width, 5, dispHeight, width, 6, Colors.BASE_I);

        }




    }

    /** Mouse interface **/
    @Override
    public void mouseClicked(MouseEvent e) {

        // While a popup is open, any click only closes it.
        if (popup != null) {
            popup.hide();
            popup = null;
        } else {
            if (e.getButton() == MouseEvent.BUTTON1) {
                // Popups open only in split-strand mode and only for clicks above the text rows.
                if (direction && e.getY() < topArea) {
                    // Integer division by the stored column width gives the column under the
                    // cursor. It is then mapped like the painted bars are.
                    int id = e.getX() / width;

                    id = baseId(id);
                    int forward = getReads(q, id, 1);
                    int backward = getReads(q, id, 2);

                    double totalBase = forward + backward;
                    // Fraction of all reads at this position that carry this base.
                    double percentage = totalBase / q.getCoverage(0);

                    JPanel content = new JPanel();
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                    content.add(SwingTools.createLeftAlignedLine(new JLabel("Total:" + (forward + backward))));
                    content.add(SwingTools.createLeftAlignedLine(new JLabel("+:" + (forward) + " -:" + (backward))));

                    String percString = Utils.probabilityString(percentage);

                    content.add(SwingTools.createLeftAlignedLine(new JLabel(percString)));


                    // The quality line is skipped for a base with no reads, which avoids dividing
                    // by zero.
                    if (totalBase > 0) {
                        content.add(SwingTools.createLeftAlignedLine(new JLabel("Quality:" + Utils.probabilityString(q.getQuality(id, 0) / totalBase))));
                    }

                    DecimalFormat df = new DecimalFormat("#.####");

                    // Passes the position's coverage and this base's read count to
                    // Statistics.artefactProbabilityHomozygous, and formats the result with up to
                    // four decimals.
                    content.add(SwingTools.createLeftAlignedLine(new JLabel("P-value:" + df.format(Statistics.artefactProbabilityHomozygous(q.getCoverage(0), forward + backward)))));
                    // For the deletion column, one line is listed per deletion length with its
                    // total read count.
                    if (id == 4) {
                        for (int length : q.getDeletions().keySet()) {

                            Quality.Feature deletion = q.getDeletions().get(length);
                            content.add(SwingTools.createLeftAlignedLine(new JLabel("Length: " + length + " count: " + (deletion.forward + deletion.backward))));



                        }
                    }
                    // For the insert column, one line is listed per inserted sequence, showing its
                    // length, the sequence and its read count.
                    if (id == 6) {
                        for (String key : q.getInserts().keySet()) {
                            Quality.Feature insert = q.getInserts().get(key);
                            content.add(SwingTools.createLeftAlignedLine(
                                    new JLabel(key.length() + " " + key + " count: " + (insert.forward + insert.backward))));
                        }
                    }

                    // getLocationOnScreen turns the click's panel coordinates into screen
                    // coordinates, so the popup opens at the cursor.
                    popup = PopupFactory.getSharedInstance().getPopup(this, content, (int) getLocationOnScreen().getX() + e.getX(),
                            (int) getLocationOnScreen().getY() + e.getY());

                    popup.show();

                }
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
