package genetics.lib.plugins;

public interface GensearchPlugin
{
	/**
	 * @return true if plugin is possibly ready to be used (does not mean that there was a check if internet is accessible or that plugin works properly)
	 */
	public boolean isAvailable();
	
	/**
	 * Decides whether a variant action starts out enabled; see createVariantInfoAction.
	 */
	public boolean isReady();
	
	public void checkAvailability();
}
