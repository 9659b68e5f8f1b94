/*
 * Opens a browser on a public variant count search covering five positions centred on the variant.
 * The plugin reports itself as not available yet always ready, and it accepts every variant, so
 * actions built from it start enabled. checkAvailability does nothing, and no network check is
 * made before the browser opens.
 */
package genetics.lib.plugins.variants.cafeVariome;

import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;

import javax.swing.ImageIcon;

public class CafeVariomePlugin extends AbstractVariantsPlugin
{

	private final ImageIcon icon = Icons.getCafeVariome();
	private final String searchURLstart = "http://www.cafevariome.org/discover/variantcount/";
	private final String searchURLend = "/all/html";
	private final Chromosome chromosome;
	private final Species SUPPORTED_SPECIES = Species.getSpecies("Human");

	public CafeVariomePlugin(Chromosome chromosome)
	{
		this.chromosome = chromosome;
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}

	@Override
	public boolean isReady()
	{
		return true;
	}

	@Override
	public void checkAvailability()
	{

	}

	/**
	 * Every variant is accepted, whatever its type or chromosome.
	 */
	@Override
	public boolean opensVariant(VariantGensearch variant)
	{
		return true;
	}

	@Override
	public void openVariant(VariantGensearch variant, Transcript transcript)
	{
		int position = variant.getPosition() + 1;
		// The window spans two positions either side. For example, getPosition 99 on chromosome
		// "1" gives position 100 and the range "chr1:98..102". The species field is not consulted
		// here.
		String searchUrl = searchURLstart + "chr" + chromosome.getName() + ":" + (position - 2) + ".." + (position + 2) + searchURLend;

		SwingTools.openBrowser(searchUrl);
	}

	@Override
	public String getGuiName()
	{
		return "CafeVariome";
	}

	@Override
	public ImageIcon getGuiIcon()
	{
		return icon;
	}

}
