/*
 * Stateless variant plugin that opens a browser search by appending the variant ID to a fixed
 * query URL, with no availability check of its own.
 */
package genetics.lib.plugins.variants.exac;

import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.variants.data.VariantGensearch;

import javax.swing.ImageIcon;

public class ExacPlugin extends AbstractVariantsPlugin {

    private static final String SEARCH_URL = "http://exac.broadinstitute.org/awesome?query=";

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void checkAvailability() {
    }

    @Override
    public boolean opensVariant(VariantGensearch variant) {
        // Only IDs beginning with rs in any case qualify, so RS123 passes through toLowerCase;
        // openVariant appends the raw ID to the query.
        return variant.getID() != null && variant.getID().toLowerCase().startsWith("rs");
    }

    @Override
    public void openVariant(VariantGensearch variant, Transcript transcript) {
        SwingTools.openBrowser(SEARCH_URL + variant.getID());
    }

    @Override
    public String getGuiName() {
        return "Exac";
    }

    @Override
    public ImageIcon getGuiIcon() {
        return Icons.getWeb();
    }
}
