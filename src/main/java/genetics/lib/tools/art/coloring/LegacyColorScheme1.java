/*
 * Colors variants for a black canvas by worst consequence type, with opacity derived from the type
 * value for every variant. Low-impact types shade from blue toward teal at a fifth of that
 * opacity, while severe types get fixed warm hues or a yellow-to-red blend.
 */
package genetics.lib.tools.art.coloring;

import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.art.ArtUtils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;

public class LegacyColorScheme1 implements ArtColorScheme {

    @Override
    public Color getVariantColor(VariantGensearch var) {
        Consequence c = var.getWorstConsequence();
        VariantTools.ConsequenceType typeId = c.getType();
        // Computed before the branch because both the low-impact blend and the severe hues use it.
        int alpha = ArtUtils.getLinearValue(0, VariantTools.ConsequenceType.NO_CONSEQUENCE.type, typeId.type, 255, 90);
        Color outerPointColor;

        // Low-impact types are placed by their offset from SYNONYMOUS within the span SYNONYMOUS
        // to NO_CONSEQUENCE; alpha / 5 is integer division, so an alpha of 90 becomes 18.
        if (typeId.type >= VariantTools.ConsequenceType.SYNONYMOUS.type)
            outerPointColor = Colors.getQualityColor(Color.blue, new Color(0, 200, 200), typeId.type - VariantTools.ConsequenceType.SYNONYMOUS.type,
                    VariantTools.ConsequenceType.NO_CONSEQUENCE.type - VariantTools.ConsequenceType.SYNONYMOUS.type, alpha / 5);
        else
        {
            switch (typeId)
            {
                case ESSENTIAL_SPLICE_SITE: outerPointColor = new Color(255, 125, 0, alpha); break;
                case STOP_GAINED:
                case STOP_LOST:
                    outerPointColor = new Color(255, 0, 0, alpha); break;
                case FRAMESHIFT:
                    outerPointColor = new Color(255, 73, 180, alpha); break;
                case MISSENSE:
                    // A reference whose complement equals the alternate allele gives full yellow,
                    // a single-base reference a pale yellow, and any other reference length, empty
                    // included, a darker yellow.
                    if (Utils.complement(var.getReference()).equals(var.getReality()))
                        outerPointColor = new Color(255, 255, 0, alpha);
                    else if (var.getReference().length() == 1)
                        outerPointColor = new Color(255, 255, 100, alpha);
                    else outerPointColor = new Color(160, 160, 0, alpha);
                    break;
                case SPLICE_SITE: outerPointColor = new Color(200, 215, 0, alpha); break;
                // In-frame insertions and deletions have no case here, so they land in this
                // yellow-to-red blend with the other unlisted types.
                default: outerPointColor = Colors.getQualityColor(Color.yellow, Color.red, typeId.type, VariantTools.ConsequenceType.SYNONYMOUS.type, alpha);
            }
        }
        return outerPointColor;
    }
    @Override
    public Color getBackground() {
        return Color.black;
    }
}
