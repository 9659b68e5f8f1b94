/*
 * Variant plugin that opens a variant's description page in the system browser, with the link
 * supplied by the VariantInfoManager given at construction. It accepts any variant with a
 * non-empty ID, always reports itself available and ready, and loads its icon once in the
 * constructor.
 */
package genetics.lib.plugins.variants.ensembl;

import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;

import javax.swing.ImageIcon;

public class EnsemblSearchPlugin extends AbstractVariantsPlugin {

    private ImageIcon icon;
    private VariantInfoManager manager;

    public EnsemblSearchPlugin(VariantInfoManager manager) {
        this.manager = manager;
        icon = Icons.getEnsembl();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean opensVariant(VariantGensearch variant) {
        return variant != null && variant.getID() != null && !variant.getID().isEmpty();
    }

    @Override
    public void openVariant(VariantGensearch variant, Transcript transcript) {

        // The manager builds the link; a null or empty result means there is no page, so nothing
        // is opened.
        String searchUrl = manager.getVariantDescriptionUrl(variant);
        if (searchUrl == null || searchUrl.isEmpty()) {
            return;
        }
        SwingTools.openBrowser(searchUrl);
    }

    @Override
    public String getGuiName() {
        return "Ensembl";
    }

    @Override
    public ImageIcon getGuiIcon() {
        return icon;
    }

    @Override
    public void checkAvailability() {

    }
}
