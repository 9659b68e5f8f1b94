/*
 * Builds the fixed set of variant lookup plugins that the variant views use. Each call returns a
 * new mutable list of seven new instances, and nothing is cached or shared between calls.
 */
package genetics.lib.plugins;

import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.plugins.variants.alamut.AlamutSearchPlugin;
import genetics.lib.plugins.variants.cafeVariome.CafeVariomePlugin;
import genetics.lib.plugins.variants.clinvar.ClinvarPlugin;
import genetics.lib.plugins.variants.cosmic.CosmicPlugin;
import genetics.lib.plugins.variants.ensembl.EnsemblSearchPlugin;
import genetics.lib.plugins.variants.exac.ExacPlugin;
import genetics.lib.plugins.variants.ucsc.UCSCBrowser;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.store.VariantInfoManager;

import java.util.ArrayList;
import java.util.List;

public final class PluginFactory
{
	private PluginFactory()
	{
	}

	/**
	 * The manager goes only to the first plugin. The chromosome goes to the second, third and
	 * fourth. The other three need no arguments. The list keeps the order of the add calls below.
	 */
	public static List<AbstractVariantsPlugin> createExternalVariantInfoPlugins(VariantInfoManager manager, Chromosome chromosome)
	{
		List<AbstractVariantsPlugin> plugins = new ArrayList<AbstractVariantsPlugin>();

		plugins.add(new EnsemblSearchPlugin(manager));
		plugins.add(new UCSCBrowser(chromosome));
		plugins.add(new AlamutSearchPlugin(chromosome));
		plugins.add(new CafeVariomePlugin(chromosome));
		plugins.add(new ClinvarPlugin());
		plugins.add(new ExacPlugin());
		plugins.add(new CosmicPlugin());

		return plugins;
	}

}
