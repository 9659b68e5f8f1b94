/*
 * Opens a browser on a public cancer mutation page for variants whose ID carries a cosm prefix.
 * The plugin is always available and ready, so actions from it start enabled.
 */
package genetics.lib.plugins.variants.cosmic;

import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.variants.data.VariantGensearch;

import javax.swing.ImageIcon;

public class CosmicPlugin extends AbstractVariantsPlugin
{

	private static final String URL = "http://cancer.sanger.ac.uk/cosmic/mutation/overview?id=";

	@Override
	public boolean isAvailable()
	{
		return true;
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

	@Override
	public boolean opensVariant(VariantGensearch variant)
	{
		// The case-insensitive prefix test here guarantees that the four-character substring in
		// openVariant is safe to take.
		return (variant.getID() != null && variant.getID().toLowerCase().startsWith("cosm"));
	}

	@Override
	public void openVariant(VariantGensearch variant, Transcript transcript)
	{
		// Strips the four prefix characters; for example "COSM12345" opens id 12345.
		SwingTools.openBrowser(URL + variant.getID().substring(4));
	}

	@Override
	public String getGuiName()
	{
		return "Cosmic";
	}

	@Override
	public ImageIcon getGuiIcon()
	{
		return Icons.getCosmic();
	}

}
