/*
 * Color scheme for variant art that sets a black canvas background through the ArtColorScheme
 * contract.
 */
package genetics.lib.tools.art.coloring;

import genetics.lib.resources.variants.data.VariantGensearch;

import java.awt.Color;

public class BlackAndWhite implements ArtColorScheme {

    @Override
    public Color getVariantColor(VariantGensearch var) {
        return null;
    }
    @Override
    public Color getBackground() {
        return Color.black;
    }
}
