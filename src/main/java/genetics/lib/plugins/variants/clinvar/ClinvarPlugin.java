/*
 * Opens a browser search on a public clinical variant database using the variant's ID. The plugin
 * is always available and ready, and applies only to IDs with an rs prefix.
 */
package genetics.lib.plugins.variants.clinvar;

import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.variants.data.VariantGensearch;

import javax.swing.ImageIcon;

public class ClinvarPlugin extends AbstractVariantsPlugin
{

	private static final String SEARCH_URL = "http://www.ncbi.nlm.nih.gov/clinvar/?term=";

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
		// The prefix test ignores case, so "RS123" and "rs123" both qualify. A null ID is
		// rejected.
		return (variant.getID() != null && variant.getID().toLowerCase().startsWith("rs"));
	}

	@Override
	public void openVariant(VariantGensearch variant, Transcript transcript)
	{
		// The ID is appended unchanged, with its original case and without URL encoding.
		SwingTools.openBrowser(SEARCH_URL + variant.getID());
	}

	@Override
	public String getGuiName()
	{
		return "Clinvar";
	}

	@Override
	public ImageIcon getGuiIcon()
	{
		return Icons.getSmallNCBI();
	}

}
