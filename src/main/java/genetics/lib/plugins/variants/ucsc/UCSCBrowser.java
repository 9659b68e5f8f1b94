/*
 * Variant plugin that opens the UCSC genome browser on a small window around a variant's position.
 * Assembly and chromosome default to the default species' default version and no chromosome, and
 * both are taken from the Chromosome passed to the constructor when it is valid. A chromosome
 * named by the variant itself takes precedence over the constructor's.
 */
package genetics.lib.plugins.variants.ucsc;

import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;

import javax.swing.ImageIcon;

public class UCSCBrowser extends AbstractVariantsPlugin {

    private static final String REF_ID_PLACEHOLDER = "#REF#";
    private static final String CHROMOSOME_PLACEHOLDER = "#CHR#";
    /**
     * Number of bases shown on each side of the variant position.
     */
    private static final int margin = 5;
    private static final String SEARCH_URL = "https://genome-euro.ucsc.edu/cgi-bin/hgTracks?db=#REF#&position=#CHR#%3A";
    /**
     * Substituted for #REF#; replaced by the chromosome's version when the constructor gets a
     * valid chromosome.
     */
    private String version = Species.getDefaultSpecies().getVersionName(Species.getDefaultSpecies().getDefaultVersion());
    /**
     * Stays empty unless the constructor gets a valid chromosome; this emptiness drives
     * isAvailable and the fallback in openVariant.
     */
    private String chromosomeName = "";

    public UCSCBrowser(Chromosome chromosome) {
        if (chromosome != null && chromosome.isValid()) {
            version = chromosome.getVersionName();
            chromosomeName = "chr" + chromosome.getName();
        }
    }

    @Override
    public boolean isAvailable() {
        return !chromosomeName.isEmpty();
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
        // A variant can be shown when either this plugin or the variant supplies a chromosome.
        return !chromosomeName.isEmpty() || !variant.getChromosomeName().isEmpty();
    }

    @Override
    public void openVariant(VariantGensearch variant, Transcript transcript) {
        String url = SEARCH_URL.replace(REF_ID_PLACEHOLDER, version);
        String chromosome = variant.getChromosomeName();
        // The variant's own name lacks the chr prefix and gets it added, while the constructor's
        // fallback already carries it.
        if (chromosome.isEmpty()) {
            chromosome = chromosomeName;
        } else {
            chromosome = "chr" + chromosome;
        }
        url = url.replace(CHROMOSOME_PLACEHOLDER, chromosome);
        // Appends the window after the encoded colon in SEARCH_URL; position 1000 with margin 5
        // gives 995-1005.
        url += (variant.getPosition() - margin) + "-" + (variant.getPosition() + margin);
        SwingTools.openBrowser(url);
    }

    @Override
    public String getGuiName() {
        return "UCSC Genome browser";
    }

    @Override
    public ImageIcon getGuiIcon() {
        return Icons.getUCSC();
    }
}
