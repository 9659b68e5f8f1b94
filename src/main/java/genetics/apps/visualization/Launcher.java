/*
 * Starts the application: with any command-line argument it goes straight to the viewer through
 * Main.main, otherwise it opens the launcher window to build a configuration.
 */
package genetics.apps.visualization;

import genetics.apps.visualization.launcher.LauncherController;
import genetics.apps.visualization.launcher.LauncherGui;
import genetics.lib.gui.SwingTools;

public class Launcher
{
	public static void main(String[] args)
	{
		SwingTools.setLF();
		
		System.out.println("Arguments count: " +args.length);

		if (args.length > 0)
		{
			Main.main(args);
		}
		else
		{
			LauncherController controller = new LauncherController();
			new LauncherGui(controller);
		}
	}

}
