/*
 * Colors variants for a white canvas by their worst consequence type. Low-impact types all get one
 * faint blue, and more severe types get strong hues whose opacity is derived from the type value.
 * Missense variants are further split by base, and frameshift and in-frame indels are drawn black
 * so they stand out on the white background.
 */
package genetics.lib.tools.art.coloring;

import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.art.ArtUtils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;

public class InvertedColors implements ArtColorScheme {

    @Override
    public Color getVariantColor(VariantGensearch var) {
        Consequence c = var.getWorstConsequence();
        VariantTools.ConsequenceType typeId = c.getType();

        // Types whose value is at least SYNONYMOUS return early with a nearly transparent blue
        // (alpha 12), so only more severe types reach the alpha calculation and the switch below.
        if (typeId.type >= VariantTools.ConsequenceType.SYNONYMOUS.type)
            return new Color(0, 0, 200, 12);

        // Alpha places the type value within the range 0 to NO_CONSEQUENCE, with 255 and 90 as the
        // end values.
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
                outerPointColor = new Color(0, 0, 0, alpha); break;
            case MISSENSE:
                // A reference whose complement equals the alternate allele gets opaque yellow,
                // ignoring alpha; otherwise the reference's first base picks the green shade, and
                // an empty reference falls back to the 'C' shade.
                if (Utils.complement(var.getReference()).equals(var.getReality()))
                    outerPointColor = Color.yellow;
                else if (var.getReference().length() >= 1)
                {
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
            case SPLICE_SITE: outerPointColor = Color.pink; break;
            // Types without a case here are blended between yellow and red by their value relative
            // to SYNONYMOUS.
            default: outerPointColor = Colors.getQualityColor(Color.yellow, Color.red, typeId.type, VariantTools.ConsequenceType.SYNONYMOUS.type, alpha);
        }
        return outerPointColor;
    }
    @Override
    public Color getBackground() {
        return Color.white;
    }
}
