/*
 * One page of settings, with its name, panel, description and save and reload hooks.
 */
package genetics.lib.gui.configuration;

import javax.swing.JPanel;

public interface AbstractConfig {
	
	public String getName();
	
	public JPanel getInterface();
	
	public void saveConfig();
	
	public void reloadConfig();
	
	public String getDescription();

}
