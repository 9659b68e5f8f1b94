/*
 * Colors variants for a black canvas by worst consequence type, with the same branch structure as
 * InvertedColors but a fainter pure blue for low-impact types and white instead of black for
 * frameshift and in-frame indels.
 */
package genetics.lib.tools.art.coloring;

import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.art.ArtUtils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;

public class VizbiColorScheme implements ArtColorScheme {

    @Override
    public Color getVariantColor(VariantGensearch var) {
        Consequence c = var.getWorstConsequence();
        VariantTools.ConsequenceType typeId = c.getType();

        // Low-impact types return blue at alpha 9 of 255, so each such point adds only a faint
        // tint.
        if (typeId.type >= VariantTools.ConsequenceType.SYNONYMOUS.type)
            return new Color(0, 0, 255, 9);

        // Only types below SYNONYMOUS get here; alpha places the type value between 0 and
        // NO_CONSEQUENCE with 255 and 90 as end values.
        int alpha = ArtUtils.getLinearValue(0, VariantTools.ConsequenceType.NO_CONSEQUENCE.type, typeId.type, 255, 90);
        Color outerPointColor;

        switch (typeId)
        {
            case ESSENTIAL_SPLICE_SITE: outerPointColor = new Color(255, 0, 0, alpha); break;
            case STOP_GAINED:
            case STOP_LOST:
                outerPointColor = new Color(255, 150, 0, alpha); break;
            case FRAMESHIFT:
            case INFRAME_DELETION:
            case INFRAME_INSERTION:
                outerPointColor = new Color(255, 255, 255, alpha); break;
            case MISSENSE:
                // A reference whose complement equals the alternate allele gets opaque yellow
                // regardless of alpha; an empty reference takes the 'C' shade.
                if (Utils.complement(var.getReference()).equals(var.getReality()))
                    outerPointColor = Color.yellow;
                else if (var.getReference().length() >= 1)
                {
                    // 'A', 'T' and 'C' each have their own shade; 'G' and any other character
                    // share the default darker green.
                    switch (var.getReference().charAt(0))
                    {
                        case 'A': outerPointColor = new Color(132, 255, 0, alpha); break;
                        case 'T': outerPointColor = new Color(200, 215, 0, alpha); break;
                        case 'C': outerPointColor = new Color(71, 224, 107, alpha); break;
                        default:  outerPointColor = new Color(0, 183, 28, alpha); break;
                    }
                }
                else outerPointColor = new Color(71, 224, 107, alpha);
                break;
            // Splice-site variants get opaque pink regardless of alpha; unlisted types blend
            // yellow to red by value relative to SYNONYMOUS.
            case SPLICE_SITE: outerPointColor = Color.pink; break;
            default: outerPointColor = Colors.getQualityColor(Color.yellow, Color.red, typeId.type, VariantTools.ConsequenceType.SYNONYMOUS.type, alpha);
        }
        return outerPointColor;
    }
    @Override
    public Color getBackground() {
        return Color.black;
    }
}
