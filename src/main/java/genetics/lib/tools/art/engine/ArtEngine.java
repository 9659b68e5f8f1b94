/*
 * Renders variants as points onto two same-sized transparent ARGB images, one for low-impact
 * consequence types and one for the rest. Each drawVariant call maps the variant's chromosome and
 * position through the species and layout to a pixel and asks the color scheme for a color;
 * drawPoint then picks the layer, the size and a gradient or solid fill. The two Graphics2D
 * contexts are created once in the constructor and reused for every point, and the getters hand
 * out the live images, so they reflect all points drawn so far.
 */
package genetics.lib.tools.art.engine;

import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.art.ArtUtils;
import genetics.lib.tools.art.coloring.ArtColorScheme;
import genetics.lib.tools.art.layouts.ArtLayout;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ArtEngine {
    private final ArtLayout layout;
    private final ArtColorScheme colors;
    /**
     * Draws into lowImportance, while gImportant draws into highImportance.
     */
    private final Graphics2D gUnimportant;
    private final Graphics2D gImportant;
    private final BufferedImage lowImportance;
    private final BufferedImage highImportance;
    private final Species species;
    private final int height;
    private final int width;

    public ArtEngine(Species species, ArtLayout layout, ArtColorScheme colors, int width, int height)
    {
        this.layout = layout;
        this.colors = colors;
        this.species = species;
        this.height = height;
        this.width = width;

        // TYPE_INT_ARGB keeps per-pixel alpha, so translucent scheme colors accumulate where
        // points overlap and unpainted areas stay transparent.
        lowImportance = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        highImportance = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        gUnimportant = lowImportance.createGraphics();
        gImportant = highImportance.createGraphics();

        gUnimportant.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gImportant.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    public void drawVariant(VariantGensearch varGensearch)
    {
        int chr = species.getChromosomeId(varGensearch.getChromosomeName());
        Point pos = layout.getVariantPosition(chr, varGensearch.getPosition());

        // The scheme is consulted before drawPoint's UNKNOWN/UNCHECKED check, so it is also called
        // for variants that end up not drawn.
        Color outerPointColor = colors.getVariantColor(varGensearch);
        drawPoint(gUnimportant, gImportant, varGensearch, pos, outerPointColor);
    }

    private void drawPoint(Graphics2D unimportant, Graphics2D important, VariantGensearch var, Point p, Color color)
    {
        if (var.getWorstConsequence().getType() == VariantTools.ConsequenceType.UNKNOWN ||
            var.getWorstConsequence().getType() == VariantTools.ConsequenceType.UNCHECKED) return;

        int vEffectId = var.getWorstConsequence().getType().type;
        // Type values at or above SYNONYMOUS go to the low-importance layer; every smaller value
        // goes to the high-importance one.
        Graphics2D g = vEffectId >= VariantTools.ConsequenceType.SYNONYMOUS.type ? unimportant : important;

        g.setColor(color);
        // This is read after setColor, so the restore below leaves color as the paint, not the
        // gradient.
        Paint oldPaint = g.getPaint();

        // effect id used only to pick the point size
        int sizeId = vEffectId;
        switch (var.getWorstConsequence().getType())
        {
            case FRAMESHIFT:
                sizeId = VariantTools.ConsequenceType.STOP_LOST.type; break;
            case STOP_GAINED:
            case STOP_LOST: sizeId = VariantTools.ConsequenceType.STOP_GAINED.type; break;
            case MISSENSE:
            case SPLICE_SITE: sizeId = VariantTools.ConsequenceType.REGULATORY_REGION.type; break;
        }
        // Same remapped id and range as VizbiDimensions, so both compute the same size before the
        // distance scaling and halving below.
        int size = ArtUtils.getLinearValue(VariantTools.ConsequenceType.ESSENTIAL_SPLICE_SITE.type, VariantTools.ConsequenceType.REGULATORY_REGION.type, sizeId, 110, 14);

        //center effects have smaller points
        if (vEffectId < VariantTools.ConsequenceType.MISSENSE.type)
        {
            // The point's distance from the image center, measured against half the height, is
            // mapped with 60 and 100 as end values and divided by 100; if the center maps to 60, a
            // size of 110 there becomes 66.
            double distalScale = ArtUtils.getLinearValue(0, height / 2, (int)p.distance(new Point(width /2, height /2)), 60, 100) / 100.0;
            size = (int)((double)size * distalScale);
        }

        if (vEffectId >= VariantTools.ConsequenceType.SYNONYMOUS.type)
            size = 8;

        size = Math.max(size, 8);

        // Halving turns the value into the oval's diameter: the minimum of 8 becomes a 4-pixel
        // point, and 110 becomes 55, drawn from p.x - 27 with gradient radius 27.
        size /= 2;

        // Types up to INFRAME_DELETION fade radially from color at the center to fully transparent at
        // the oval's own radius. Milder types are filled with solid color.
        if (vEffectId <= VariantTools.ConsequenceType.INFRAME_DELETION.type) {
            Color floor = Colors.createTransparentColor(color, 0);
             float[] dist = {0.05f, 0.95f};
             Color[] colors = {color, floor};
             // The local colors array shadows the colors field inside this block.
             g.setPaint(new RadialGradientPaint(p, size/2, dist, colors, MultipleGradientPaint.CycleMethod.REFLECT));
        }
        g.fillOval(p.x - size/2, p.y - size/2, size, size);

        g.setPaint(oldPaint);
    }

    /**
     * Both getters return the images themselves, so later drawVariant calls keep changing what
     * callers hold.
     */
    public BufferedImage getLowImportance() { return lowImportance; }
    public BufferedImage getHighImportance() { return highImportance; }
}
