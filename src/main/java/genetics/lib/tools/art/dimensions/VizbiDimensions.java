/*
 * Sizes variant points from the worst consequence type, using the same type remapping, size range
 * and minimum of 8 as ArtEngine's point drawing, but without its distance-from-center scaling or
 * halving.
 */
package genetics.lib.tools.art.dimensions;

import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.art.ArtUtils;
import genetics.lib.tools.variants.VariantTools;

public class VizbiDimensions implements ArtDimensions {
    @Override
    public double getVariantSize(VariantGensearch var) {
        int vEffectId = var.getWorstConsequence().getType().type;
        double distalScale = 1.0;
        // Frameshift is sized as STOP_LOST, both stop types as STOP_GAINED, and missense and
        // splice-site as REGULATORY_REGION, the upper bound of the size range's input.
        switch (var.getWorstConsequence().getType())
        {
            case FRAMESHIFT:
                vEffectId = VariantTools.ConsequenceType.STOP_LOST.type;
                break;
            case STOP_GAINED:
            case STOP_LOST:
                vEffectId = VariantTools.ConsequenceType.STOP_GAINED.type;
                break;
            case MISSENSE:
            case SPLICE_SITE:
                vEffectId = VariantTools.ConsequenceType.REGULATORY_REGION.type;
                break;
            default:
                distalScale = 1.0;
                break;
        }

        int size = ArtUtils.getLinearValue(VariantTools.ConsequenceType.ESSENTIAL_SPLICE_SITE.type, VariantTools.ConsequenceType.REGULATORY_REGION.type, vEffectId, 110, 14);
        // Types at or above SYNONYMOUS are forced to 8, and the max below keeps every result at
        // least 8.
        if (vEffectId >= VariantTools.ConsequenceType.SYNONYMOUS.type)
            size = 8;

        size = Math.max(size, 8);
        // distalScale is 1.0 on every path, so the result equals size.
        return size * distalScale;
    }
}
