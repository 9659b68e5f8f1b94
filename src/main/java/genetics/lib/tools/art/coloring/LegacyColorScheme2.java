/*
 * Colors variants by allele shape alone, ignoring consequence: insertions, deletions and
 * substitutions each start from a fixed base color. Random generators seeded from the allele
 * strings then shift and lighten or darken that color, so identical alleles always get the same
 * color across runs.
 */
package genetics.lib.tools.art.coloring;

import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.util.Random;

public class LegacyColorScheme2 implements ArtColorScheme {

    @Override
    public Color getVariantColor(VariantGensearch var) {
        Color c;
        boolean isIndel = false;
        int refLen = var.getReference().length();
        int varLen = var.getReality().length();

        // Insertion is tested first, so an alternate allele longer than the reference counts as an
        // insertion even if it starts with '-'.
        if (varLen > refLen) {
            c = INS;
            isIndel = true;
        } else if (var.getReality().startsWith("-")) {
            c = DEL;
            isIndel = true;
        } else {
            c = SNP;
            // Seeding by the alternate allele's hash keeps the jitter repeatable; red and blue
            // rise by up to 119 and green falls by up to 79, drawn in that order.
            Random rand = new Random(var.getReality().hashCode());
            c = new Color( modifyColor(c.getRed(), rand, 120),  modifyColor(c.getGreen(), rand, -80),  modifyColor(c.getBlue(), rand, 120));
        }

        // The int sum may wrap on overflow and still gives a fixed seed; one draw picks darker or
        // lighter, a second a factor from 0.00 to 0.49.
        Random rand2 = new Random(var.getReference().hashCode() + var.getReality().hashCode() );
        if (rand2.nextInt(2) == 0)
            c = Colors.createDarkerColor(c, rand2.nextInt(50) / 100.0);
        else
            c = Colors.createLighterColor(c, rand2.nextInt(50) / 100.0);
        if (!isIndel)
            c = Colors.createTransparentColor(c, 80);
        return c;
    }
    @Override
    public Color getBackground() {
        return Color.black;
    }

    /**
     * Adds rand.nextInt(|range|) in the direction of range's sign, clamped to 0..255; for c = 200
     * and range = -80, a draw of 30 gives 170. A range of zero makes nextInt throw.
     */
    private static int modifyColor(int c, Random rand, int range)
    {
        int inv = range < 0 ? -1 : 1;
        range *= inv;
        return Math.max(0, Math.min(255, c + rand.nextInt(range) * inv));
    }

    /**
     * Packed RGB values without alpha bits, so these base colors are opaque.
     */
    private static final Color SNP = new Color(708352);
    private static final Color DEL = new Color(16747520);
    private static final Color INS = new Color(11206819);
}
