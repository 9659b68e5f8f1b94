/*
 * Draws the controller's reference sequence on top of the SequenceViewer base. In detail view,
 * paintSequence re-measures charWidth from the monospaced font, reverse-complements the sequence
 * when reversed and maps the selected offset to its display column. Each column then gets an
 * optional CpG shade, followed by either a letter or bar in the base colour, or white on a red box
 * when selected. Zoomed out, paintComponent draws only a red line at the selected base.
 */
package genetics.apps.visualization.viewer.gui.widgets;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * The reference of the region, one coloured letter per base, reverse-complemented in reverse
 * view. In methylation mode the CpG sites are shaded. Zoomed out only the selected base is marked.
 */
public class ReferenceSequenceViewer extends SequenceViewer {

    private static final Color CPG_COLOR = new Color(0, 255, 0, 80);

    private boolean methylationMode = false;

    public ReferenceSequenceViewer(ViewerController controller) {
        super(controller);
        setBackground(Colors.BACKGROUND);
    }

    public void setMethylationMode(boolean methylationMode) {
        this.methylationMode = methylationMode;
        repaint();
    }

    /** A C followed by a G, read in display order, which is a CpG in either direction. */
    private static boolean isCpG(String reference, int index) {
        // Case-insensitive, so lower-case reference letters are shaded too.
        char base = Character.toUpperCase(reference.charAt(index));
        if (base == 'C') {
            return index + 1 < reference.length() && Character.toUpperCase(reference.charAt(index + 1)) == 'G';
        }
        // The G of a CG pair is shaded as well, so both columns of the site are marked.
        return base == 'G' && index > 0 && Character.toUpperCase(reference.charAt(index - 1)) == 'C';
    }

    private void paintSequence(Graphics2D g) {
        g.setFont(new Font("Monospaced", Font.PLAIN, getFontSize()));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        // Recomputed here, so select in SequenceViewer uses the width from the last paint.
        charWidth = g.getFont().getStringBounds("A", g.getFontRenderContext()).getWidth();

        String reference = controller.getReferenceSequence();
        int selectedColumn = selected;
        // Reversed, the first letter drawn is the complement of the last base.
        if (controller.isReverse()) {
            reference = Utils.reverseComplement(reference);
            if (selected != -1) {
                // For example, region length 100 with selected offset 0 puts the selection in the
                // last column, 99.
                selectedColumn = controller.getRegionLength() - selected - 1;
            }
        }

        for (int i = 0; i < reference.length(); i++) {
            // Starts 2 pixels in, matching the left margin SequenceViewer subtracts when it maps
            // clicks back.
            int x = 2 + (int) (i * charWidth);
            if (methylationMode && isCpG(reference, i)) {
                g.setColor(CPG_COLOR);
                g.fillRect(x, 0, (int) Math.ceil(charWidth), getHeight());
            }
            char base = reference.charAt(i);
            // The selection is drawn after the CpG shade, so it covers it.
            if (i == selectedColumn) {
                g.setColor(new Color(255, 0, 0, 150));
                g.fillRect(x - 1, 0, (int) charWidth + 1, getHeight() - 1);
                g.setColor(Color.white);
            } else {
                g.setColor(controller.getConfig().getColorBase(VariantTools.getBaseType(Character.toUpperCase(base))));
            }
            // Narrow columns get a bar instead of a letter.
            if (charWidth > 2) {
                // Centred vertically: a height of 22 and a font size of 12 put the baseline at 22
                // - 5 - 1 = 16.
                g.drawString("" + base, x, (int) (getHeight() - ((getHeight() - getFontSize()) / 2.0)) - 1);
            } else {
                g.fillRect(x, getHeight() / 2 - 2, (int) Math.ceil(charWidth), 4);
            }
        }
        // Turns text antialiasing back off for anything painted afterwards with this Graphics.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    @Override
    public void paintComponent(Graphics gT) {
        super.paintComponent(gT);
        Graphics2D g = (Graphics2D) gT;
        g.setColor(Color.black);
        // The frame is drawn before the sequence, so the letters paint over it.
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

        if (controller.drawDetails()) {
            paintSequence(g);
        } else if (selected > -1) {
            g.setColor(Color.red);
            // selected is relative to the region start, so the start is added back here and
            // getZoomedPosition subtracts it again.
            int x = getZoomedPosition(g, controller.getRegionStart() + selected);
            if (controller.isReverse()) {
                x = getWidth() - x;
            }
            g.drawLine(x, 0, x, getHeight());
        }
    }
}
