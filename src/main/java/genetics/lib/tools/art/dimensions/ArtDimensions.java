/*
 * Supplies the size at which a single variant is drawn.
 */
package genetics.lib.tools.art.dimensions;

import genetics.lib.resources.variants.data.VariantGensearch;

public interface ArtDimensions {
    double getVariantSize(VariantGensearch var);
}
