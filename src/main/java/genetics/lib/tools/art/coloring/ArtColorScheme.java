/*
 * Maps each variant to a point color and names the canvas background color.
 */
package genetics.lib.tools.art.coloring;

import genetics.lib.resources.variants.data.VariantGensearch;

import java.awt.Color;

public interface ArtColorScheme {
    Color getVariantColor(VariantGensearch var);
    Color getBackground();
}
