/*
 * Base for plugins that open a variant in an outside tool, and a source of ready-made Swing
 * actions for doing so.
 */
package genetics.lib.plugins.variants;

import genetics.lib.data.genes.Transcript;
import genetics.lib.plugins.GensearchPlugin;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public abstract class AbstractVariantsPlugin implements GensearchPlugin
{

	public abstract boolean opensVariant(VariantGensearch variant);

	public abstract void openVariant(VariantGensearch variant, Transcript transcript);

	public abstract String getGuiName();

	public abstract ImageIcon getGuiIcon();

	/**
	 * The action is labelled "Open in " plus the GUI name and uses the plugin icon. Its enabled
	 * state is read from isReady once, at creation, and is not refreshed later.
	 */
	public Action createVariantInfoAction(final VariantGensearch variant, final Transcript transcript)
	{
		AbstractAction info = new AbstractAction("Open in " + getGuiName(), getGuiIcon())
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The plugin is read back from the action's "Plugin" value, which is set just
				// below, rather than taken from the enclosing instance.
				AbstractVariantsPlugin plugin = (AbstractVariantsPlugin) getValue("Plugin");
				plugin.openVariant(variant, transcript);
			}
		};

		info.putValue("Plugin", this);
		info.setEnabled(isReady());

		return info;
	}
}
