/*
 * Draws one strip of the read pileup for the current region, in one of two modes chosen on each
 * paint by controller.drawDetails. Detail mode draws, per position, the consensus base from the
 * quality data, picked by read support or by best quality. Each base is coloured by whether it
 * matches the reference and by its support or quality, over background fills for marked or known
 * variants and gradient marks for insertions. Overview mode draws one vertical line per variant
 * inside the region, coloured by consequence severity. Reverse mode mirrors positions and
 * complements bases so the strip reads on the other strand, and selectionAdjuster snaps a click to
 * a nearby variant.
 */
package genetics.apps.visualization.viewer.gui.widgets;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.variants.Variants;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

public class ReadSequenceViewer
        extends
            SequenceViewer {

    /**
     * Picks how each base is chosen and coloured: by read support when true, by best quality when
     * false.
     */
    private boolean useSupport = true;
    private static final Color INSERT_COLOR = Color.white;
    
    public ReadSequenceViewer(ViewerController c) {
        super(c);
        this.setBackground(Color.darkGray);
    }

    public void setUseSupport(boolean useSupport) {
        this.useSupport = useSupport;
        this.repaint();
    }
    
    /**
     * Marks an insertion after base pos: one gradient half a character wide from the background to
     * white, then a second half back to the background. With charWidth 8 both are 4 pixels wide,
     * so the peak falls on the border between pos and pos+1.
     */
    private void drawInserts(Graphics2D g2, int pos) {
        if (controller.isReverse()) {
            // Mirrors with -2 rather than -1 so the mark stays between the same two bases once the
            // strip is flipped; with length 100, pos 10 becomes 88.
            pos = controller.getRegionLength() - pos - 2;
        }

        int y = 1;
        int height = getHeight() - 2;
        
        // Draw an insert on the right side
        // Start position + charWidth/2
        int w = (int)(charWidth/2.0);
        int xInsert = 2 + (int)(pos*charWidth) + w;
        
        // Fade from the background into the insert colour
        GradientPaint startGrad = new GradientPaint(xInsert,y,getBackground(), xInsert+w, y, INSERT_COLOR);
        g2.setPaint(startGrad);
        g2.fillRect(xInsert, y, w, height);

        // Fade back from the insert colour into the background
        xInsert += w;
        GradientPaint endGrad = new GradientPaint(xInsert,y,INSERT_COLOR, xInsert+w, y, getBackground());
        g2.setPaint(endGrad);
        g2.fillRect(xInsert, y, w, height);
    }
    
    private void paintSequence(Graphics2D g) {
        g.setFont(new Font("Monospaced", Font.PLAIN, getFontSize()));


        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

        // charWidth is measured again on every paint so a change in font size is picked up; the
        // other drawing and hit tests here rely on it.
        charWidth = g.getFont().getStringBounds("A",
                g.getFontRenderContext()).getWidth();

        // selected is -1 when nothing is selected. The box starts one pixel left of the base's x
        // and is one pixel wider.
        if(selected != -1) {
            int temp = selected;
            if(controller.isReverse()) temp = controller.getRegionLength() - temp - 1;
            Color transparentRed = new Color(255, 0, 0, 150);
            g.setColor(transparentRed);
            g.fillRect((int)(temp*charWidth)+2-1, 0, (int)charWidth+1, getHeight()-1);
            g.setColor(Color.red);
            g.drawRect((int)(temp*charWidth)+2-1, 0, (int)charWidth+1, getHeight()-1);
        }

        g.setColor(Color.black);
        List<Quality> quality = controller.getSequence()
                .getRegionQuality();
        // The reference is reverse-complemented and later read at length-i-1. Since rc[length-1-i]
        // is the complement of ref[i], the complemented base is still compared with the same
        // reference base as in forward mode.
        String reference = controller.getReferenceSequence();
        if (controller.isReverse()) {
            reference = Utils.reverseComplement(reference);
        }

        // Draw all insert blocks below the sequence
        int end = Math.min(reference.length(), quality.size());
        // Insert marks are painted before the bases so the letters end up on top.
        for (int i = 0; i < end; i++) {
            Quality q = quality.get(i);
            if(q.hasInsert(0))
                drawInserts(g, i);
        }
        
        for (int i = 0; i < end; i++) {
            Quality q = quality.get(i);
            String base = "";
            if (useSupport) {
                base = "" + q.getBestCoveredBase();
            } else {
                base = q.getBestQualityBase();
            }

            int referenceIndex = i;
            if (controller.isReverse()) {
                base = Utils.complement(base);
                referenceIndex = reference.length() - i - 1;
            }

            if (this.selected == i) {
                g.setColor(Color.WHITE);
            } else {
                // A base counts as a mismatch only where coverage is above zero; uncovered
                // positions take the matching path.
                if (!base.equals(reference.charAt(referenceIndex) + "") && q.getCoverage(0) > 0) {
                    drawVariantBackground(g, i, true);

                    g.setColor(controller.getConfig().getColorBad());
                } else {
                    drawVariantBackground(g, i, false);
                    // Support colour uses the share of reads carrying the best base, for example
                    // 18 of 20 reads gives 0.9.
                    if(useSupport)
                        g.setColor(Colors.getQualityColor(
                                controller.getConfig().getColorGood(),
                                controller.getConfig().getColorBad(),
                                q.getBestCoverage(0) / (double) q.getCoverage(0),
                                255));
                    else
                        g.setColor(Colors.getQualityColor(
                                controller.getConfig().getColorGood(),
                                controller.getConfig().getColorBad(),
                                (int) (q.getBestQuality(0) * 255), 255, 255));
                }
            }

            // In reverse mode x mirrors across the drawn positions, end-i-1.
            int x = 2 + (int) (charWidth * i);
            if (controller.isReverse()) {
                x = 2 + (int) (charWidth * (end - i - 1));
            }

            // Letters are drawn only when a character is wider than 2 pixels. Below that, each
            // covered position gets a centred bar, 10 pixels tall for a mismatch and 4 otherwise.
            // With height 20 and font size 12, the text baseline is at 20-4-1=15.
            if (charWidth > 2) {
                g.drawString(base, x,
                        (int)(getHeight() - ((getHeight() - getFontSize()) / 2.0)) - 1);
            } else if (q.getCoverage(0) > 0) {
                int height = 4;
                if (!base.equals(reference.charAt(referenceIndex) + "")) {
                    height = 10;
                }
                g.fillRect(x, (int)(getHeight() - ((getHeight() + height) / 2.0)) - 1,
                        (int)charWidth, height);
            }
        }

        // Turns the hint off again so later drawing with this Graphics does not keep LCD
        // antialiasing.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Fills behind the first variant found at regionStart+pos, checking marked first, then locally
     * known, then red only for a matching base. A mismatch that is neither marked nor known gets
     * no fill. The position is taken before mirroring, and x is taken after.
     */
    private void drawVariantBackground(Graphics2D g, int pos, boolean isVar) {
        Variants variants = controller.getVariants();
        if (variants != null) {
            List <VariantGensearch> mutations = variants.getRegion(
                    controller.getRegionStart(), controller.getRegionStart()
                            + controller.getRegionLength());

            int realPos = controller.getRegionStart() + pos;
            if (controller.isReverse()) {
                pos = controller.getRegionLength() - pos - 1;
            }

            for (VariantGensearch variant : mutations) {
                if (variant.getPosition() == realPos) {
                    boolean draw = false;
                    if (variant.isMarked()) {
                        g.setColor(variant.getMarkedType().color);
                        draw = true;
                    } else if (variant.isLocalyKnown()) {
                        g.setColor(Colors.ORANGE);
                        draw = true;
                    } else if (!isVar) {
                        g.setColor(Color.red);
                        draw = true;
                    }

                    if (draw) {
                        int x = 2 + (int) (charWidth * pos);
                        g.fillRect(x, 0, (int) charWidth, this.getHeight());
                    }
                    // Stops after the first variant at this position, so later variants at the
                    // same position are ignored.
                    return;
                }
            }
        }
    }

    /**
     * Locally known variants are orange; any other variant is coloured from (1-severity)*100 on a
     * scale of 100, using UNCHECKED when there is no consequence, so severity 0.25 gives 75.
     */
    private void paintVariants(Graphics2D g) {
        List <VariantGensearch> mutations = controller.getVariants().getAll();

        for (VariantGensearch variant : mutations) {
            if (variant.isLocalyKnown()) {
                g.setColor(Colors.ORANGE);
            } else {
                Consequence cons = variant.getWorstConsequence();
                double consValue = VariantTools.ConsequenceType.UNCHECKED.severity;
                if (cons != null) {
                    consValue = cons.getType().severity;
                }

                g.setColor(Colors.getQualityColor(
                        controller.getConfig().getColorGood(),
                        controller.getConfig().getColorBad(),
                        (int) ((1 - consValue) * 100), 100, 255));
            }

            // A variant is drawn only if its position plus one lies within the region, including
            // both ends.
            if (variant.getPosition() + 1 >= controller.getRegionStart()
                    && variant.getPosition() + 1 <= controller.getRegionStart()
                            + controller.getRegionLength()) {
                int x = this.getZoomedPosition(g,
                        variant.getPosition() + 1);
                if (controller.isReverse()) {
                    // Mirrors the line across the strip's width in reverse mode.
                    x = this.getWidth() - x;
                }
                g.drawLine(x, 0, x, this.getHeight());
            }
        }

        if (selected > -1) {
            g.setColor(Color.red);
            int x = this.getZoomedPosition(g,
                    controller.getRegionStart() + selected);
            if (controller.isReverse()) {
                x = this.getWidth() - x;
            }
            g.drawLine(x, 0, x, this.getHeight());
        }
    }
    
    /**
     * Returns the offset of the first variant in the region list lying strictly less than
     * 2*baseMargin positions from the click, which is not always the nearest one. With regionStart
     * 1000, selection 10 and baseMargin 2, a variant at 1013 is 3 away, so 13 is returned; with no
     * variant in reach the selection is returned unchanged.
     */
    @Override
    protected int selectionAdjuster(int selection, int baseMargin) {
        List <VariantGensearch> mutations = controller.getVariants()
                .getRegion(controller.getRegionStart(),
                        controller.getRegionStart()
                                + controller.getRegionLength());
        int tempPos = selection + controller.getRegionStart();
        for (int i = 0; i < mutations.size(); i++) {
            if (Math.abs(mutations.get(i).getPosition()
                    - tempPos) < 2*baseMargin) {
                return mutations.get(i).getPosition()
                        - controller.getRegionStart();
            }
        }
        return selection;
    }
    
    @Override
    public void paintComponent(Graphics gT) {
        // Draws the border first, then the detail or the overview, depending on the controller's
        // setting at paint time.
        super.paintComponent(gT);
        Graphics2D g = (Graphics2D) gT;
        g.setColor(Color.black);
        g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);

        if(controller.drawDetails()) {
            this.paintSequence(g);
        } else {
            this.paintVariants(g);
        }
    }
}
